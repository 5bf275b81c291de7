import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play in room 0 of a new game (J18): walking, jumping, guarding and dodging by the phone keys, and
 * the room's tiles (TileCollision) holding the player. The floor's top is y 40 (y counts up) and
 * room 0's left wall ends at x 20, the player's body being 20 px wide.
 */
public class PlayerTest {
    private static GameHarness game;
    private Object player;

    @BeforeClass
    public static void start() throws Exception {
        game = Play.newGame();
    }

    @AfterClass
    public static void stop() throws Exception {
        Play.stop(game);
    }

    @Before
    public void standInRoomZero() throws Exception {
        player = Play.player(game);
        Play.set(player, "x", 200);
        Thread.sleep(800);
        assertEquals("standing on the floor", 40, Play.getInt(player, "y"));
    }

    @Test
    public void walkingRightMovesThePlayerRight() throws Exception {
        Play.hold(game, GameHarness.RIGHT, 600);
        assertTrue("x " + Play.getInt(player, "x"), Play.getInt(player, "x") > 230);
        assertEquals("faces right", (byte) 1, Play.get(player, "direction"));
        // each tick looks the player's effect ids up (effect 34) with this DrawUtils.indexOfShort
        Method lookup = game.type("DrawUtils").getMethod("indexOfShort", int.class, short[].class);
        assertEquals(1, lookup.invoke(null, 9, new short[]{34, 9}));
    }

    @Test
    public void theRoomCatchesTheFallAndStopsTheWalkAtTheWall() throws Exception {
        Play.set(player, "y", 200);
        assertTrue("lands on the floor", game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return Play.getInt(player, "y") == 40;
            }
        }, 3000));
        Play.hold(game, GameHarness.LEFT, 3500);
        int x = Play.getInt(player, "x");
        assertTrue("stopped by the wall, x " + x, x >= 30 && x < 36);
    }

    @Test
    public void jumpRaisesThePlayerThenLandsOnTheFloorAndThreeJumpsRight() throws Exception {
        assertTrue("2 jumps up", jumpPeak('2') > 80);
        assertEquals(200, Play.getInt(player, "x"));
        assertTrue("3 jumps up", jumpPeak('3') > 80);
        assertTrue("and to the right, x " + Play.getInt(player, "x"), Play.getInt(player, "x") > 240);
    }

    @Test
    public void eightGuardsWhileHeld() throws Exception {
        Play.hold(game, '8');
        try {
            assertTrue("guarding (state 15) while 8 is held", Play.awaitScript(game, player, new int[]{15}, 1500));
            Thread.sleep(400);
            assertEquals("still guarding", 15, Play.script(player));
        } finally {
            Play.release(game, '8');
        }
        assertTrue("back to standing", Play.awaitScript(game, player, new int[]{0}, 1000));
    }

    @Test
    public void sevenAndNineDodgeTowardTheirSide() throws Exception {
        Play.hold(game, '9');
        try {
            assertTrue("dodge state", Play.awaitScript(game, player, new int[]{19}, 1000));
        } finally {
            Play.release(game, '9');
        }
        Thread.sleep(800);
        assertTrue("9 rolls right, x " + Play.getInt(player, "x"), Play.getInt(player, "x") > 220);
        int x = Play.getInt(player, "x");
        Play.tap(game, '7');
        Thread.sleep(800);
        assertTrue("7 rolls left, x " + Play.getInt(player, "x"), Play.getInt(player, "x") < x - 20);
    }

    /** Presses a jump key; returns the highest y seen, after the player has landed again. */
    private int jumpPeak(int key) throws Exception {
        Play.tap(game, key);
        int peak = 0;
        for (int i = 0; i < 40; i++) {
            peak = Math.max(peak, Play.getInt(player, "y"));
            Thread.sleep(40);
        }
        assertEquals("landed", 40, Play.getInt(player, "y"));
        return peak;
    }
}
