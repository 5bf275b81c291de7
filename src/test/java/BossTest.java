/*
 * Each test starts a fresh game in room 5 of level 0 and stops it afterwards; fields are read and
 * set by name through Play and GameHarness, and keys are held while conditions are polled with
 * time limits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The boss of level 0 (J19): room 5 holds it (type 22, the game's own room table), its track 3
 * plays while it lives and the room's door on the left stays shut; its death flashes the screen
 * and brings the zone's track 1 back.
 */
public class BossTest {
    private GameHarness game;
    private Object player;
    private Object boss;

    @Before
    public void enterTheBossRoom() throws Exception {
        game = Play.newGame();
        Play.enterRoom(game, 0, 5);
        player = Play.player(game);
        boss = Play.enemy(game, 0);
    }

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    @Test
    public void theBossPlaysItsTrackAndHoldsTheDoorShut() throws Exception {
        assertEquals("boss kind", (byte) 22, Play.get(boss, "kind"));
        assertEquals("boss track", 3, track());
        // With the boss alive, 1.5 s of walking left from x 60 must leave the stage index at 5 and
        // the game in play state 7.
        Play.set(player, "x", 60);
        Play.hold(game, GameHarness.LEFT, 1500);
        assertEquals("still in room 5", 5, stage());
        assertEquals(7, game.state());
        // Hiding the boss is enough to open the door; the wait polls the stage index for up to 8 s
        // while left stays held.
        Play.set(boss, "visible", false);
        Play.hold(game, GameHarness.LEFT);
        boolean left = game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return stage() == 4;
            }
        }, 8000);
        Play.release(game, GameHarness.LEFT);
        assertTrue("without the boss the door leads to room 4", left);
    }

    @Test
    public void killingTheBossFlashesTheScreenAndBringsTheZoneTrackBack() throws Exception {
        ((int[]) game.get("GameState", "pageData"))[63] = 0;
        int[] health = (int[]) Play.get(boss, "health");
        // One HP and a full charge meter (combo[0] set to its maximum combo[1]) let a single
        // charged attack from 100 px away finish the boss.
        health[0] = 1;
        int[] beans = (int[]) Play.get(player, "combo");
        beans[0] = beans[1];
        Play.set(player, "x", Play.getInt(boss, "x") - 100);
        // Releasing in finally keeps 5 from staying held when the wait for charging script 33
        // fails.
        Play.hold(game, '5');
        try {
            assertTrue("charging", Play.awaitScript(game, player, new int[]{33}, 2000));
        } finally {
            Play.release(game, '5');
        }
        final short[] slots = (short[]) game.get("GameState", "slotIds");
        assertTrue("hit-stop and white flash", game.await(new GameHarness.Condition() {
            public boolean holds() {
                return slots[81] > 0 && slots[5] > 0;
            }
        }, 3000));
        assertTrue("zone track 1 again", game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return track() == 1;
            }
        }, 8000));
        assertEquals("boss gone", false, Play.get(boss, "visible"));
    }

    private int track() throws Exception {
        // Entry [0][0] of the music queue is the track number the tests compare.
        return ((int[][]) game.get("GameState", "musicQueue"))[0][0];
    }

    private int stage() throws Exception {
        return (Integer) game.get("Input", "stageIndex");
    }
}
