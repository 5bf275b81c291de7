import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The weapon cards (Tile): the starting weapons and the player menu's equipment page (issue 7). */
public class EquipmentTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    private int kind(int card) throws Exception {
        return ((Number) Play.get(((Object[]) game.get("GameLogic", "cardTable"))[card], "kind")).intValue();
    }

    @Test
    public void aNewGameGivesTheStartingWeaponsInBothHands() throws Exception {
        game = Play.newGame();
        Object player = Play.player(game);
        assertEquals("left hand: weapon 2", 2, kind(0));
        assertEquals("right hand: weapon 5", 5, kind(1));
        assertArrayEquals(new short[]{0, 1}, (short[]) Play.get(player, "equippedCards"));
        assertEquals(1, Play.counts(game)[2]);
        assertEquals(1, Play.counts(game)[5]);
        // a hand's attack is the level's base plus the current attack of its card (22 and 45)
        int[] attack = (int[]) Play.get(player, "attack");
        assertEquals(attack[2] + 22, attack[0]);
        assertEquals(attack[2] + 45, attack[1]);
    }

    @Test
    public void equippingACardFromTheEquipmentPageSetsThatHandsAttack() throws Exception {
        game = Play.newGame();
        Object player = Play.player(game);
        game.call("GameLogic", "useSkill", 10, player, 1); // weapon 10 joins the cards as card 2
        // player menu, equipment, left hand, the third card of the list
        Play.keys(game, "R>55>>5");
        assertEquals(4, game.state());
        assertArrayEquals(new short[]{2, 1}, (short[]) Play.get(player, "equippedCards"));
        int[] attack = (int[]) Play.get(player, "attack");
        assertEquals("weapon 10 attacks with 175", attack[2] + 175, attack[0]);
    }
}
