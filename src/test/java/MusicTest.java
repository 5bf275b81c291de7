/*
 * Checks the game's music by driving a running game with GameHarness and reading its state by
 * reflection. The start-up answer sets the MusicPlayer level: 3 for '5' and 0 for the right soft
 * key. The volume page moves that level in single steps and shows it as lit bars. Each level
 * change loads a zone whose track must become both the queue head and currentTrack. Each test
 * builds its own game, and stop ends it after the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.After;
import org.junit.Test;

/** Music on and off at the start-up prompt, the volume page, and the track of the menu and of each zone (issue 8). */
public class MusicTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        // Runs after every test, even a failed one; Play.stop returns at once when game is still
        // null.
        Play.stop(game);
    }

    private int level() throws Exception {
        // Calls MusicPlayer.activeCount with the byte 1; the boxed result is read through Number.
        return ((Number) game.call("MusicPlayer", "activeCount", (byte) 1)).intValue();
    }

    /** Waits for the game to have started this track, looping as the current track. */
    private boolean playing(final int track) throws Exception {
        return game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                int[][] queue = (int[][]) game.get("GameState", "musicQueue");
                // Both must match: the head of musicQueue is the requested track and currentTrack
                // the looping one; after 3000 ms without both, await gives false.
                return queue[0][0] == track && ((Number) game.get("GameState", "currentTrack")).intValue() == track;
            }
        }, 3000);
    }

    /** Lit volume bars: rows 7 to 10 of the volume page that are not hidden. */
    private int barsShown() throws Exception {
        Object page = game.get("GameState", "backLayer");
        Object panel = Array.get(page.getClass().getField("panels").get(page), 0);
        int[][] rows = (int[][]) panel.getClass().getField("frames").get(panel);
        int lit = 0;
        // Counts the first panel's frame rows 7 to 10, a row lit when its second value is 0, so
        // the result runs from 0 to 4.
        for (int row = 7; row <= 10; row++) {
            lit += rows[row][1] == 0 ? 1 : 0;
        }
        return lit;
    }

    @Test
    public void thePromptsYesTurnsMusicOnForTheMenuTrackAndNoTurnsItOff() throws Exception {
        game = Play.toMenu('5');
        // '5' at the prompt gives level 3 and the menu track 0.
        assertEquals(3, level());
        assertTrue("menu track", playing(0));
        // Ends this game before starting a second one answered with the right soft key, which
        // gives level 0.
        game.stop();
        game = Play.toMenu(GameHarness.RIGHT_SOFT);
        assertEquals(0, level());
    }

    @Test
    public void theVolumePageStepsTheLevelWithLeftAndRightAndShowsIt() throws Exception {
        game = Play.toMenu(GameHarness.RIGHT_SOFT);
        // Moves down until menuSelection[0] is 1, at most 9 taps, so a menu that never reaches it
        // cannot loop forever.
        for (int i = 0; i < 9 && game.get("GameState", "menuSelection", 0) != 1; i++) {
            game.tap(GameHarness.DOWN);
        }
        game.press('5');
        assertTrue("volume page 4/3", game.awaitState(4, 3, 2000));
        // Music was turned off at the prompt, so no bar is lit; two RIGHT presses raise 0 to 2 and
        // restart the menu track.
        assertEquals(0, barsShown());
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        assertEquals(2, level());
        assertEquals(2, barsShown());
        assertTrue("menu track restarted", playing(0));
        // Three more RIGHT presses would reach 5, but the level stops at 4; one LEFT then gives 3.
        for (int i = 0; i < 3; i++) {
            game.press(GameHarness.RIGHT);
        }
        assertEquals("at most 4", 4, level());
        assertEquals(4, barsShown());
        game.press(GameHarness.LEFT);
        assertEquals(3, level());
        assertEquals(3, barsShown());
    }

    @Test
    public void eachZoneStartsItsTrack() throws Exception {
        game = Play.toMenu('5');
        game.press('5');
        // Yes to music, then '5' for a new game; the intro (state 31) is skipped with the right
        // soft key into play 7/0, where track 1 plays.
        assertTrue("intro 31", game.awaitState(31, -1, 15000));
        game.press(GameHarness.RIGHT_SOFT);
        assertTrue("play 7/0", game.awaitState(7, 0, 5000));
        assertTrue("level 0, zone 0", playing(1));
        // Levels 1 and 2 must start tracks 2 and 4.
        enterLevel(1);
        assertTrue("level 1, zone 3", playing(2));
        enterLevel(2);
        assertTrue("level 2, zone 8", playing(4));
    }

    /** Changes level as a script's level change does (opcode 39: slotIds[25] = 2, then state 22). */
    private void enterLevel(int level) throws Exception {
        Object stage = game.get("GameState", "stage");
        game.call("Input", "setNextLevel", stage, level);
        game.call("Input", "setHitIndex", stage, 0);
        ((short[]) game.get("GameState", "slotIds"))[25] = 2;
        // The stage's next level and hit index and slotIds[25] = 2 must be set before state 22 is
        // entered; the test then waits for 22 and allows up to 10 s for play 7/0.
        game.call("GameScene", "changeState", 22, 0);
        assertTrue("level loaded", game.awaitState(22, -1, 1000));
        assertTrue("play 7/0", game.awaitState(7, 0, 10000));
    }
}
