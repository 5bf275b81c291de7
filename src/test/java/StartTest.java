/*
 * Follows startup from launch to the main menu by polling the state on every check and appending
 * each new value, so the order 33, 0, 1, 4 can be compared as one string. While the state is 1, it
 * also samples the canvas timer through its public field. At the prompt, the tip index and the
 * stopped timer are checked; after '5', the main menu and its music are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    @Test
    public void startsThroughLogoSplashAndLoadingToTheSoundPromptThenTheMainMenu() throws Exception {
        game = GameHarness.start();
        final StringBuilder states = new StringBuilder();
        final boolean[] timerWhileLoading = {false};
        assertTrue("sound prompt 4/20", game.await(new GameHarness.Condition() {
            // Starting at -1 makes sure the first state seen is recorded.
            int last = -1;

            public boolean holds() throws Exception {
                int state = game.state();
                if (state != last) {
                    states.append(state).append(' ');
                    last = state;
                }
                // The OR keeps the flag true once the timer has been seen running during state 1,
                // even if it stops later.
                timerWhileLoading[0] |= state == 1 && timerRunning();
                return state == 4 && game.subState() == 20;
            }
        }, 20000));
        assertEquals("operator logo, publisher splash, loading steps, prompt", "33 0 1 4 ", states.toString());
        assertTrue("the loading screen is repainted by its timer", timerWhileLoading[0]);
        assertFalse("the timer stops when the loading ends", timerRunning());
        assertEquals("the loading screen moved on to the next tip", 1, ((Number) game.get("MainCanvas", "tipIndex")).intValue());
        game.press('5');
        assertTrue("main menu 29", game.awaitState(29, -1, 5000));
        assertEquals("the menu music plays", 0, ((Number) game.get("GameState", "currentTrack")).intValue());
    }

    private boolean timerRunning() throws Exception {
        Object canvas = game.get("GameScene", "canvas");
        // getField reaches only public fields, so timerRunning must be public on the canvas class.
        return canvas.getClass().getField("timerRunning").getBoolean(canvas);
    }
}
