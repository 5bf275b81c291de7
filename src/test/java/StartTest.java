import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void startsThroughLogoAndLoadingToTheSoundPromptThenTheMainMenu() throws Exception {
        game = GameHarness.start();
        assertTrue("sound prompt 4/20", game.awaitState(4, 20, 20000));
        game.press('5');
        assertTrue("main menu 29", game.awaitState(29, -1, 5000));
    }
}
