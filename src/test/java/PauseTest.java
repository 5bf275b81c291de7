/*
 * Checks pausing on the main menu (state 29): pause shows screen 32 and sets currentTrack to -1.
 * After resume the loop ticks again, but only the right soft key leaves 32, which brings back the
 * menu and track 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PauseTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    @Test
    public void pauseStopsTheMusicAndTheRightSoftKeyResumes() throws Exception {
        game = GameHarness.start();
        assertTrue(game.awaitState(4, 20, 20000));
        game.press('5');
        assertTrue(game.awaitState(29, -1, 5000));
        assertEquals(0, track());
        game.pause();
        assertEquals("pause screen", 32, game.state());
        assertEquals("the music stops", -1, track());
        Thread.sleep(1000); // the phone keeps the screen a while
        game.resume();
        // playClock[1] counts ticks; more than 2 past this snapshot shows the loop runs again
        // before keys are sent.
        final int ticks = game.get("GameState", "playClock", 1);
        assertTrue("the game loop runs again", game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.get("GameState", "playClock", 1) > ticks + 2;
            }
        }, 2000));
        game.press('5');
        assertEquals("only the right soft key resumes", 32, game.state());
        game.press(GameHarness.RIGHT_SOFT);
        assertTrue("back to the main menu", game.awaitState(29, -1, 2000));
        assertEquals("its music again", 0, track());
    }

    private int track() throws Exception {
        // -1 here means no track plays.
        return ((Number) game.get("GameState", "currentTrack")).intValue();
    }
}
