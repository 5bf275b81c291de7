/*
 * Exercises the event script player in a running game. Walking up to an NPC and pressing '5'
 * starts its script, and its text box is followed through Dialog.counters. A hand-written track
 * replaces the room's scripts to check opcodes without operands and a trigger that waits. Marking
 * the boss finished runs the ending script through letterbox, camera, text and the tally, back to
 * the main menu. EventScriptPlayer.activeIndex -1 is read as no script running, and
 * GameState.paused holds the room's tracks while they are swapped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Room scripts: talking to an NPC and paging its text; the boss room's ending script. */
public class ScriptTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    /** Dialog.counters[0], the text box's step: 3 is a page shown in full, 0 closed. */
    private boolean awaitTextStep(final int step) throws Exception {
        // The array is fetched once and read live inside holds(), which only tracks the box while
        // the game keeps that same array.
        final short[] box = (short[]) game.get("Dialog", "counters");
        return game.await(new GameHarness.Condition() {
            public boolean holds() {
                return box[0] == step;
            }
        }, 8000);
    }

    @Test
    public void talksToTheNpcInRoomZeroAndPagesItsText() throws Exception {
        game = Play.newGame();
        // At x 150 in room 0 the player stands by the NPC, and two ticks let slot 94 mark talker
        // 0.
        Play.set(Play.player(game), "x", 150);
        Play.ticks(game, 2);
        assertEquals("the talker is marked", 0, Play.slot(game, 94));
        game.press('5');
        assertTrue("first page typed out", awaitTextStep(3));
        short[] box = (short[]) game.get("Dialog", "counters");
        // box[4] above box[3] means the text has more lines than one page holds. box[5] is the
        // page's first line: 0, then box[3] after the next '5'.
        assertTrue("more lines than a page", box[4] > box[3]);
        assertEquals("first page", 0, box[5]);
        game.press('5');
        assertTrue("second page typed out", awaitTextStep(3));
        assertEquals("second page", box[3], box[5]);
        game.press('5');
        assertTrue("text closed", awaitTextStep(0));
        assertTrue("script ended", game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((Number) game.get("EventScriptPlayer", "activeIndex")).intValue() == -1;
            }
        }, 3000));
        // Once the script has ended, the game is no longer paused.
        assertEquals(Boolean.FALSE, game.get("GameState", "paused"));
    }

    @Test
    public void aTrackRunsOpcodesWithoutOperandsAndWaitsAtALaterTriggerWhileThePlayGoesOn() throws Exception {
        game = Play.newGame();
        Play.enterRoom(game, 0, 2);
        // Runs for i 0 and 2 only, leaving enemy 1 for the track to remove.
        for (int i = 0; i <= 2; i += 2) { // enemies 0 and 2 away, so that nothing knocks the player back
            Play.set(Play.enemy(game, i), "visible", false);
            ((short[]) Play.get(Play.enemy(game, i), "respawnCounter"))[0] = 0;
        }
        // once (slotIds[103] 0 -> 1): nine opcodes without operands, remove enemy 1, face left;
        // then the trigger "enemy 1 finished" (it is gone, so never) before facing right
        short[] track = {73, 103, 11, 12, 20, 21, 28, 29, 32, 54, 55, 35, 1, 10, 2, 82, 1, 10, 1};
        // The room's tracks are paused for two ticks before the single cursor and the track
        // replace them. Unpausing starts the new track at entry 0.
        game.set("GameState", "paused", true); // the room's own tracks stop while the test swaps them
        Play.ticks(game, 2);
        game.set("EventScriptPlayer", "cursors", new short[1]);
        game.set("EventScriptPlayer", "scripts", new short[][]{track});
        game.set("GameState", "paused", false);
        final Object player = Play.player(game);
        final short[] cursors = (short[]) game.get("EventScriptPlayer", "cursors");
        // Entry 15 of the track is opcode 82. Being parked there with activeIndex -1 shows the
        // track waits without holding up play.
        assertTrue("the track waits at its trigger 82", game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return cursors[0] == 15 && ((Number) game.get("EventScriptPlayer", "activeIndex")).intValue() == -1;
            }
        }, 5000));
        // Direction 2 is the left-facing value that the track's opcode 2 set.
        assertEquals("faces left", 2, Play.getInt(player, "direction"));
        assertEquals("enemy 1 removed", null, Play.enemy(game, 1));
        final int x = Play.getInt(player, "x");
        // The player moving right while the track waits shows that play goes on alongside it.
        Play.hold(game, GameHarness.RIGHT);
        try {
            assertTrue("the player walks on", game.await(new GameHarness.Condition() {
                public boolean holds() throws Exception {
                    return Play.getInt(player, "x") > x;
                }
            }, 3000));
        } finally {
            Play.release(game, GameHarness.RIGHT);
        }
    }

    @Test
    public void theBossDeathRunsLetterboxCameraTextAndTheEndingTallyBackToTheMainMenu() throws Exception {
        game = Play.newGame();
        Play.enterRoom(game, 0, 5);
        Object[] enemies = (Object[]) game.get("GameState", "enemies");
        // Difficulty 1 (hard) makes the tally scale its total by 3/2.
        game.set("GameState", "difficulty", (byte) 1); // hard: "x 1.5"
        // Marking enemy 0 finished is what starts the boss room's ending script.
        Play.set(enemies[0], "finished", true);
        final Object stage = game.get("GameState", "stage");
        assertTrue("letterbox closed in, camera at the room's right end", game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // Slot 34 is the letterbox height: 60 when closed in, 0 when open. The camera must
                // also have reached x 480.
                return Play.slot(game, 34) == 60 && ((int[]) Play.get(stage, "cameraPos"))[0] == 480;
            }
        }, 8000));
        assertTrue("text shown", awaitTextStep(3));
        game.press('5');
        assertTrue("letterbox opened", game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return Play.slot(game, 34) == 0;
            }
        }, 5000));
        assertTrue("ending tally 4/23", game.awaitState(4, 23, 5000));
        assertEquals("game cleared", 2, ((Number) game.get("GameState", "saveStatus")).intValue());
        int[] tally = (int[]) game.get("GameState", "counters");
        // Integer arithmetic: parts summing to 101 give a total of 151.
        assertEquals("total x 1.5", (tally[0] + tally[1] + tally[2] + tally[3]) * 3 / 2, tally[5]);
        // Pages through the tally with up to 60 presses while state 4 lasts; it should then end on
        // the main menu 29.
        for (int i = 0; i < 60 && game.state() == 4; i++) {
            game.press('5');
        }
        assertTrue("main menu", game.awaitState(29, -1, 10000));
    }
}
