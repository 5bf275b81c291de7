/*
 * Feeds the emulator's key events straight into the game and checks what the game makes of them.
 * One test holds each phone key on the pause screen and compares the key groups that
 * GameScene.isKeyHeld reports with a table. The other taps arrows and digits in the main menu,
 * checks the cursor after each tap, then holds a key to see it repeat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class KeysTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, LSK = GameHarness.LEFT_SOFT, FIRE = GameHarness.FIRE;

    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    /** Each phone key, held on the pause screen, is seen in exactly its key groups. */
    @Test
    public void everyKeyReachesItsKeyGroups() throws Throwable {
        // The groups in each row are written in ascending order, because groups() and heldGroups()
        // build space-separated strings that must match exactly.
        int[][] keys = { // key code, then every group it belongs to
                {'0', 14}, {'1', 10}, {'2', 3, 17}, {'3', 11}, {'4', 5, 18}, {'5', 0, 2, 7}, {'6', 6, 19},
                {'7', 12}, {'8', 4, 20}, {'9', 13}, {UP, 3}, {DOWN, 4}, {LEFT, 5}, {RIGHT, 6},
                {LSK, 0, 2, 8}, {FIRE, 0, 2, 7, 21}, {'#', 16}, {'*', 15}};
        game = GameHarness.start();
        // Waits for state 4/20; a pause and resume then bring up the pause screen, state 32, where
        // the keys are tried.
        assertTrue(game.awaitState(4, 20, 20000));
        game.pause();
        game.resume();
        assertEquals(32, game.state());
        DisplayAccess display = MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess();
        for (int[] key : keys) {
            display.keyPressed(key[0]);
            // The 250 ms hold is long enough for a tick to read the key; after release, the 150 ms
            // wait lets every group clear, which is checked as an empty string.
            Thread.sleep(250);
            assertEquals("key " + key[0], groups(key), heldGroups());
            display.keyReleased(key[0]);
            Thread.sleep(150);
            assertEquals("key " + key[0] + " released", "", heldGroups());
        }
        game.press(-11);
        assertTrue("the clear key resumes like the right soft key", game.awaitState(4, 20, 1000));
    }

    /** Arrows and 2/4/6/8 step the main menu cursor; a held key repeats. */
    @Test
    public void arrowsAndDigitsMoveTheMenuCursorAndAHeldKeyRepeats() throws Exception {
        game = Play.toMenu(FIRE);
        int[] taps = {DOWN, '8', RIGHT, '6', UP, '2', LEFT, '4'};
        // The cursor after each tap, starting from entry 0: DOWN, 8, RIGHT and 6 each step forward
        // up to 4, then UP, 2, LEFT and 4 each step back down to 0.
        int[] cursor = {1, 2, 3, 4, 3, 2, 1, 0};
        for (int i = 0; i < taps.length; i++) {
            game.tap(taps[i]);
            assertEquals("after key " + taps[i], cursor[i], selection());
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess();
        // Starting from entry 0, a one-second hold must move the cursor at least three entries,
        // which a single read of the key would not.
        display.keyPressed(DOWN);
        Thread.sleep(1000);
        display.keyReleased(DOWN);
        assertTrue("held DOWN steps on every third tick: " + selection(), selection() >= 3);
    }

    private int selection() throws Exception {
        return game.get("GameState", "menuSelection", 0);
    }

    private static String groups(int[] key) {
        StringBuilder s = new StringBuilder();
        for (int i = 1; i < key.length; i++) {
            s.append(key[i]).append(' ');
        }
        return s.toString();
    }

    private String heldGroups() throws Throwable {
        // a method handle: Method.invoke, after 15 calls, makes an accessor class that the
        // emulator's MIDlet class loader cannot load
        MethodHandle isKeyHeld = MethodHandles.publicLookup().findStatic(game.type("GameScene"), "isKeyHeld",
                MethodType.methodType(boolean.class, int.class));
        StringBuilder s = new StringBuilder();
        // Asks about groups 0 to 21, the range the key table uses, and lists each held group
        // followed by a space.
        for (int group = 0; group <= 21; group++) {
            if ((boolean) isKeyHeld.invoke(group)) {
                s.append(group).append(' ');
            }
        }
        return s.toString();
    }
}
