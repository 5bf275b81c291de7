/*
 * Opens the player menu from play with key sequences from Play.keys. Before the keys, the test
 * sets values such as hp, item counts, gold or pageData directly. It then checks the page text and
 * the changed arrays. page reads the strings of one panel of backLayer, the dialog on screen. step
 * reads Dialog.currentIndex, which is 1 on a list and 2 on a detail or message page in these
 * tests. Each test starts a new game, and stop ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The player menu (right soft key, 7/10): status, items, tasks, mall and sell. */
public class PlayerMenuTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    private String[] page(int panel) throws Exception {
        Object dialog = game.get("GameState", "backLayer");
        return (String[]) Play.get(((Object[]) Play.get(dialog, "panels"))[panel], "strings");
    }

    private int step() throws Exception {
        return ((Number) game.get("Dialog", "currentIndex")).intValue();
    }

    @Test
    public void theStatusPageShowsLevelHpAndTheHandsAttack() throws Exception {
        game = Play.newGame();
        int[] hp = (int[]) Play.get(Play.player(game), "hp");
        // hp[0] is the current value and hp[1] the figure shown after the slash.
        hp[0] = 120;
        // R opens the menu and 5 its status page, state 4 with substate 10.
        Play.keys(game, "R5");
        assertEquals(4, game.state());
        assertEquals(10, game.subState());
        String[] status = page(0);
        assertEquals("\u7b49\u7ea7\uff1a1", status[2]);
        assertEquals("\u751f\u547d\uff1a120/" + hp[1], status[3]);
        // The attack is part of a longer line, so only containment is checked.
        assertTrue(status[17], status[17].contains("" + ((int[]) Play.get(Play.player(game), "attack"))[0]));
        Play.keys(game, "RR");
        assertTrue("back in play", game.awaitState(7, 0, 2000));
    }

    @Test
    public void theItemsPageUsesAPotionAndTheReturnScrollGoesToTheRecordedRoom() throws Exception {
        game = Play.newGame();
        int[] hp = (int[]) Play.get(Play.player(game), "hp");
        hp[0] = 50;
        Play.counts(game)[85] = 3;
        // The keys select and use potion 85: 50 + 100 = 150 hp and 3 - 1 = 2 left.
        Play.keys(game, "R>>55");
        assertEquals("potion 85 heals 100", 150, hp[0]);
        assertEquals(2, Play.counts(game)[85]);
        assertEquals("the message page", 2, step());
        Play.keys(game, "5");
        assertEquals(1, step());
        // the return scroll, in the next cell, to room 1 of level 0
        Play.counts(game)[97] = 1;
        int[] pageData = (int[]) game.get("GameState", "pageData");
        // pageData[58] and [59] give the scroll's level and room, here level 0 room 1; using it
        // loads that room and spends the one scroll.
        pageData[58] = 0;
        pageData[59] = 1;
        Play.keys(game, ">55");
        assertTrue(game.awaitState(7, 0, 10000));
        assertEquals(1, game.get("Input", "stageIndex"));
        assertEquals(0, Play.counts(game)[97]);
    }

    @Test
    public void theTasksPageTracksATakenTask() throws Exception {
        game = Play.newGame();
        ((byte[]) game.get("Dialog", "taskStates"))[0] = 1; // task 0 taken
        Play.keys(game, "Rv55");
        assertEquals("task 0's page", 2, step());
        assertEquals("Task 0(\u5df2\u9886)", page(0)[1]);
        Play.keys(game, "5");
        // Each 5 toggles tracking: activeIndex becomes 0, the task's index, then -1 again.
        assertEquals(0, ((Number) game.get("Dialog", "activeIndex")).intValue());
        Play.keys(game, "5");
        assertEquals(-1, ((Number) game.get("Dialog", "activeIndex")).intValue());
    }

    @Test
    public void anAccessoryNotYetOwnedShowsItsTasksProgress() throws Exception {
        game = Play.newGame();
        ((int[]) game.get("GameState", "pageData"))[55] = 40; // the accessory collection, in percent
        // accessory slot 29, then accessory 48 (task 28, a collection of 30 percent)
        Play.keys(game, "R>5v5^>>>>");
        assertEquals(2, step());
        assertEquals("\u5f53\u524d\u6536\u96c6\u5ea6:40%", page(0)[5]);
    }

    @Test
    public void theMallSellsForGoldAndOffersGoldWhenItIsShort() throws Exception {
        game = Play.newGame();
        Play.setGold(game, 1000);
        // mall, potion 85, quantity 2, total, buy: 40 each (twice its price of 20)
        Play.keys(game, "Rv>55>55");
        // 2 × 40 = 80 spent from 1000 leaves 920.
        assertEquals(920, Play.gold(game));
        assertEquals(2, Play.counts(game)[85]);
        Play.setGold(game, 10);
        // With 10 gold the same buy fails and the gold is unchanged; one more 5 opens the purchase
        // overlay, 4/25.
        Play.keys(game, "5555");
        assertEquals("not enough gold", 10, Play.gold(game));
        Play.keys(game, "5");
        assertEquals("the gold purchase", 25, game.subState());
        // 5 then R close the overlay back to the mall's list at 4/10, step 1, with nothing
        // charged.
        Play.keys(game, "5R");
        assertEquals("back on the mall's list", 10, game.subState());
        assertEquals(4, game.state());
        assertEquals(1, step());
        assertEquals(10, Play.gold(game));
    }

    @Test
    public void theSellPageSellsForHalfThePrice() throws Exception {
        game = Play.newGame();
        Play.setGold(game, 39960);
        Play.counts(game)[85] = 3;
        Play.keys(game, "Rv>>5555");
        // One potion sells for half its price of 20: 39960 + 10 = 39970.
        assertEquals(39970, Play.gold(game));
        assertEquals(2, Play.counts(game)[85]);
    }
}
