import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The four keepers of room 1 of level 0 (opened by talking to them, script opcode 74): the
 * grocer's buy and sell, the jeweller's gem synthesis, the smith's forge and gem setting.
 */
public class ShopTest {
    private static final int SMITH = 0, GROCER = 1, JEWELLER = 2;

    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    private void openShop(int keeper, int subState) throws Exception {
        game = Play.newGame();
        Play.enterRoom(game, 0, 1);
        Play.setGold(game, 10000);
        Play.talkTo(game, keeper);
        assertEquals(7, game.state());
        assertEquals(subState, game.subState());
    }

    private int[] sockets(int card) throws Exception {
        return (int[]) Play.get(((Object[]) game.get("GameLogic", "cardTable"))[card], "slots");
    }

    @Test
    public void theGrocerSellsAndBuysBack() throws Exception {
        openShop(GROCER, 14);
        // buy: potion 85, quantity 1, total, buy, at its price of 20
        Play.keys(game, "5555");
        assertEquals(9980, Play.gold(game));
        assertEquals(1, Play.counts(game)[85]);
        // sell it back for half
        Play.keys(game, "5Rv5555");
        assertEquals(9990, Play.gold(game));
        assertEquals(0, Play.counts(game)[85]);
    }

    @Test
    public void theJewellerMakesAGemOfFiveLowerOnesFor100Gold() throws Exception {
        openShop(JEWELLER, 16);
        Play.counts(game)[52] = 12;
        // synthesis, gem 62, quantity 2, confirm, make
        Play.keys(game, "v55>55");
        assertEquals(2, Play.counts(game)[62]);
        assertEquals(2, Play.counts(game)[52]);
        assertEquals(9800, Play.gold(game));
    }

    @Test
    public void theSmithForgesAWeaponFromItsBlueprint() throws Exception {
        openShop(SMITH, 17);
        short[] counts = Play.counts(game);
        counts[153] = 1; // blueprint of weapon 3
        counts[118] = 10;
        counts[124] = 1;
        game.call("GameLogic", "useSkill", 0, Play.player(game), 1); // weapon 0, the one it is forged from
        // forge, the map's cell of weapon 3 (below weapon 0), confirm
        Play.keys(game, "5v55");
        assertEquals(1, counts[3]);
        assertEquals(0, counts[0]);
        assertEquals(0, counts[118]);
        assertEquals(0, counts[124]);
        assertEquals(10000 - 1200, Play.gold(game));
    }

    @Test
    public void theSmithSetsAGemIntoAWeaponAndTakesItOut() throws Exception {
        openShop(SMITH, 17);
        Play.counts(game)[52] = 1;
        // gems, card 0 (weapon 2, one empty socket), its socket, gem 52, confirm
        Play.keys(game, "v5555");
        Play.keys(game, "5");
        assertArrayEquals(new int[]{52}, sockets(0));
        assertEquals(0, Play.counts(game)[52]);
        assertEquals(9900, Play.gold(game));
        // the same socket again: taking the gem out costs twice as much
        Play.keys(game, "5555");
        assertArrayEquals(new int[]{-1}, sockets(0));
        assertEquals(1, Play.counts(game)[52]);
        assertEquals(9700, Play.gold(game));
    }
}
