/*
 * Reaches the purchase overlay (substate 25) from the system menu, a shop and the forge, and reads
 * its second line through page. Unpaid, the overlay shows a failure message and isLocked(0) is
 * true. Leaving it restores state and substate histories equal to a snapshot taken before the
 * overlay opened. With billing.Billing.setPaid(true), the purchase grants gold or the forge's
 * missing materials.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The purchase overlay (SceneManager, 4/25): with the billing stand-in unpaid it shows the refusal
 * and returns to the screen it came from; paid (set by the test) it grants what was bought.
 */
public class PurchaseTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    private String[] page() throws Exception {
        Object overlay = game.get("GameState", "overlay");
        return (String[]) Play.get(((Object[]) Play.get(overlay, "panels"))[0], "strings");
    }

    private byte[] history(String field) throws Exception {
        // A clone, so the snapshot keeps its values while the game changes its arrays.
        return ((byte[]) game.get("GameState", field)).clone();
    }

    private boolean locked(int code) throws Exception {
        return (Boolean) game.call("SceneManager", "isLocked", code);
    }

    @Test
    public void theFullGameCheckOfTheSystemMenusMallIsRefusedAndReturns() throws Exception {
        game = Play.newGame();
        Play.keys(game, "L");
        // The snapshot is taken on the system menu, before 5 opens the check overlay.
        byte[] states = history("states");
        byte[] subStates = history("subStates");
        Play.keys(game, "5");
        assertEquals(25, game.subState());
        assertEquals("\u6b63\u7248\u9a8c\u8bc1", page()[1]);
        Play.keys(game, "5");
        assertEquals("\u8d2d\u4e70\u5931\u8d25\uff01", page()[1]);
        assertTrue(locked(0));
        Play.keys(game, "R");
        assertArrayEquals(states, history("states"));
        assertArrayEquals(subStates, history("subStates"));
    }

    @Test
    public void theGoldShortcutOfAShopIsRefusedAndReturnsToTheShop() throws Exception {
        game = Play.newGame();
        Play.enterRoom(game, 0, 1);
        Play.setGold(game, 100);
        Play.talkTo(game, 1);
        Play.keys(game, "5");
        byte[] states = history("states");
        byte[] subStates = history("subStates");
        // 0 is the shop's gold shortcut into the overlay; after the refusal gold must still be
        // 100.
        Play.keys(game, "0");
        assertEquals(25, game.subState());
        Play.keys(game, "5");
        assertEquals("\u8d2d\u4e70\u5931\u8d25\uff01", page()[1]);
        Play.keys(game, "5");
        assertArrayEquals(states, history("states"));
        assertArrayEquals(subStates, history("subStates"));
        assertEquals(100, Play.gold(game));
        // the shop's list still takes keys
        Play.keys(game, "5");
        // The list still responds: one 5 reaches step 2.
        assertEquals(2, ((Number) game.get("Dialog", "currentIndex")).intValue());
    }

    @Test
    public void aPaidGoldPurchaseGrantsGold() throws Exception {
        game = Play.newGame();
        // The paid flag is set through the class loader of the game's MIDlet.
        billing.Billing.setPaid(game.midlet.getClass().getClassLoader(), true);
        Play.setGold(game, 100);
        Play.keys(game, "Rv>50");
        Play.keys(game, "5");
        assertEquals("\u8d2d\u4e70\u6210\u529f\uff01", page()[1]);
        // The purchase adds 10000: 100 + 10000 = 10100.
        assertEquals(10100, Play.gold(game));
        Play.keys(game, "5");
        assertEquals("back on the mall", 10, game.subState());
    }

    @Test
    public void aPaidMaterialsPurchaseGivesWhatTheForgeLacked() throws Exception {
        game = Play.newGame();
        billing.Billing.setPaid(game.midlet.getClass().getClassLoader(), true);
        Play.enterRoom(game, 0, 1);
        Play.setGold(game, 10000);
        short[] counts = Play.counts(game);
        counts[153] = 1; // blueprint of weapon 3: weapon 0, 10 of item 118, 1 of item 124
        game.call("GameLogic", "useSkill", 0, Play.player(game), 1);
        Play.talkTo(game, 0);
        // forge weapon 3: materials lacking; then the materials offer, bought
        Play.keys(game, "5v555");
        assertEquals(25, game.subState());
        Play.keys(game, "5");
        // The purchase gives exactly the blueprint's amounts, 10 of item 118 and 1 of item 124;
        // three more 5 presses then forge weapon 3.
        assertEquals(10, counts[118]);
        assertEquals(1, counts[124]);
        Play.keys(game, "555");
        assertEquals("forged", 1, counts[3]);
    }
}
