import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null && !game.destroyed()) {
            game.stop();
        }
    }

    @Test
    public void theMainMenusExitEntryEndsTheLoopAndClosesTheMidlet() throws Exception {
        game = Play.toMenu('5');
        int loops = GameHarness.loopThreads();
        game.tap(GameHarness.UP);
        short[] entries = (short[]) game.get("Dialog", "menuOptions");
        assertEquals("the cursor wraps to the exit entry", 7, entries[game.get("GameState", "menuSelection", 0)]);
        game.press('5');
        assertClosed(loops);
    }

    @Test
    public void destroyAppEndsTheLoopAndClosesTheMidlet() throws Exception {
        game = Play.toMenu('5');
        int loops = GameHarness.loopThreads();
        // from a thread of its own, as the phone's AMS calls it: the emulator's display cleanup
        // may call hideNotify, whose serviceRepaints the emulator can leave waiting for a paint
        // of a canvas no longer shown (MIDP says it returns at once), which would hold this test
        Thread ams = new Thread() {
            public void run() {
                try {
                    MIDletBridge.getMIDletAccess(game.midlet).destroyApp(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ams.setDaemon(true);
        ams.start();
        assertClosed(loops);
    }

    @Test
    public void requestExitEndsTheLoopAndClosesTheMidlet() throws Exception {
        game = Play.toMenu('5');
        int loops = GameHarness.loopThreads();
        game.call("MainCanvas", "requestExit");
        assertClosed(loops);
    }

    private void assertClosed(final int loops) throws Exception {
        assertTrue("notifyDestroyed", game.await(new GameHarness.Condition() {
            public boolean holds() {
                return game.destroyed();
            }
        }, 3000));
        assertTrue("the game loop has ended", game.await(new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.loopThreads() == loops - 1;
            }
        }, 10000));
    }
}
