/*
 * A fresh game is started in the test and stopped afterwards; re-entering the room checks that the
 * taken chest stays taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.After;
import org.junit.Test;

/** Chests: a hit opens one, touching its item takes it, and the chest stays taken. */
public class ChestTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    @Test
    public void aHitOpensTheChestAndItsItemIsTaken() throws Exception {
        game = Play.newGame();
        // The game's chest table puts item 118 in level 1, room 2, at x 340.
        Play.enterRoom(game, 1, 2);
        final Object chest = ((Object[]) game.get("GameState", "pickups"))[0];
        assertEquals(118, Play.getInt(chest, "itemId"));
        // Slot 75 holds this chest's index into triggerFlags, which reads 0 while closed and 2
        // once opened and taken.
        final int flag = Play.slot(game, 75);
        final byte[] flags = (byte[]) game.get("GameLogic", "triggerFlags");
        assertEquals("closed", 0, flags[flag]);
        // x 326 is 14 px left of the chest at x 340, near enough for one press of 5 to hit it.
        Play.set(Play.player(game), "x", 326);
        game.press('5');
        assertTrue("opened and taken", game.await(new GameHarness.Condition() {
            public boolean holds() {
                return flags[flag] == 2;
            }
        }, 3000));
        assertFalse("gone from the room", (Boolean) Play.get(chest, "visible"));
        // The count is read through java.lang.reflect.Array, so the test need not know the array's
        // element type.
        assertEquals("item 118 in the bag", 1, ((Number) Array.get(game.get("GameLogic", "achievementCounts"), 118)).intValue());
        Play.enterRoom(game, 1, 2);
        assertFalse("still taken on the next visit", (Boolean) Play.get(((Object[]) game.get("GameState", "pickups"))[0], "visible"));
    }
}
