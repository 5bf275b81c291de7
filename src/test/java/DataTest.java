import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game reads its data files from start-up through a new game into the first room and on. */
public class DataTest {
    private GameHarness game;
    private PrintStream err;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture() {
        err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
                err.write(b);
            }
        }, true));
    }

    @After
    public void stop() throws Exception {
        System.setErr(err);
        Play.stop(game);
    }

    @Test
    public void aNewGameReadsItsDataIntoTheFirstRoom() throws Exception {
        game = Play.newGame();
        assertNotNull("the room", game.get("GameState", "stage"));
        assertNotNull("the player", game.get("GameState", "player"));
        assertEquals("level 0", 0, ((Number) game.get("Input", "currentLevel")).intValue());
        assertEquals("room 0", 0, ((Number) game.get("Input", "stageIndex")).intValue());
        assertEquals("", readerExceptions());
        // the room reader's little-endian numbers, up to the 8-byte form
        assertEquals(1L << 32, game.call("DrawUtils", "bytesToInt", new byte[]{0, 0, 0, 0, 1, 0, 0, 0}));
    }

    @Test
    public void aLevelChangeLoadsTheNewModulesTilesAndReleasesTheOld() throws Exception {
        game = Play.newGame();
        assertNotNull("module 0 (level 0)", modules()[0]);
        assertNotNull(tiles()[100]);
        // the way script opcodes 39/56 change level: target level and room, mode 2, loader 22
        Object stage = game.get("GameState", "stage");
        game.call("Input", "setNextLevel", stage, 1);
        game.call("Input", "setHitIndex", stage, 0);
        Array.setShort(game.get("GameState", "slotIds"), 25, (short) 2);
        game.call("GameScene", "changeState", 22, 0);
        assertTrue(game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.state() == 7 && ((Number) game.get("Input", "currentLevel")).intValue() == 1;
            }
        }, 10000));
        assertNotNull("module 3 (level 1)", modules()[3]);
        assertNotNull(tiles()[103]);
        assertNull("module 0 released", modules()[0]);
        assertNull(tiles()[100]);
        assertEquals("", readerExceptions());
    }

    private short[][] modules() throws Exception {
        return (short[][]) game.get("Sound", "frames");
    }

    private Image[] tiles() throws Exception {
        return (Image[]) game.get("Sound", "sheet");
    }

    /**
     * The stack traces printed so far that pass through a method of the game that reads its
     * resources or parses what it read. A MIDI player that cannot open a sound line (no audio
     * device on a test machine) is left out.
     */
    private String readerExceptions() {
        String text;
        synchronized (printed) {
            text = printed.toString();
        }
        StringBuilder found = new StringBuilder();
        for (String trace : text.split("\n(?=[^\\s])(?!Caused by)")) {
            if (!trace.startsWith("javax.sound.midi.MidiUnavailableException")
                    && trace.matches("(?s).*\\n\\s+at \\w+\\.(load\\w*|read\\w*|enterLevel|<init>)\\(.*")) {
                found.append(trace).append('\n');
            }
        }
        return found.toString();
    }
}
