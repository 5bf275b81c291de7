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
    public void theSmithForgesNothingFromTwoWeaponsWhoseGemsHaveNoRoomLeft() throws Exception {
        openShop(SMITH, 17);
        Play.setGold(game, 100000); // weapon 15 costs 20000
        short[] counts = Play.counts(game);
        counts[165] = 1; // blueprint of weapon 15, made of weapons 10 and 11 and 50 of item 119
        counts[119] = 50;
        Object player = Play.player(game);
        int card = (Integer) game.call("GameLogic", "useSkill", 10, player, 1);
        game.call("GameLogic", "useSkill", 11, player, 1);
        sockets(card)[0] = 52;
        // the gem bag full: 1 cell of gem 53 (room for 15 more), 31 cells of gems 54 to 81
        counts[53] = 5;
        counts[54] = 80;
        for (int gem = 55; gem <= 81; gem++) {
            counts[gem] = 20;
        }
        // forge, weapon 15's cell, confirm: gem 52 would have no cell to go back to
        Play.keys(game, "5vvvv55");
        assertEquals(100000, Play.gold(game));
        assertEquals(50, counts[119]);
        assertEquals(0, counts[52]);
        assertEquals(5, counts[53]);
        assertEquals(0, counts[15]);
        assertEquals(52, sockets(card)[0]);
        // gem 81 in 3 stacks from the last cell on: no room, counted without overrunning the cells
        counts[81] = 60;
        assertEquals(0, game.call("Dialog", "estimateCost", 52, player));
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
