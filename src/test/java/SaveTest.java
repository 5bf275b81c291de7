/*
 * Checks saving end to end. The game is driven from the sound prompt through the main menu into
 * play, and player fields are set by reflection. A save is then made either at the save statue or
 * through a direct GameScene.saveGame call, and record 1 of the record store is read back.
 * game.restart() relaunches the game, so the test can check whether continue is offered and what
 * it restores. saveStatus 1 marks a game in progress and 2 a cleared one, which turns continue
 * into a difficulty choice for a replay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** Saving at the save statue, continuing after a restart, the new-game overwrite and the replay. */
public class SaveTest {
    /**
     * Rebound by restart(), so the teardown always stops the harness that is running at that
     * moment.
     */
    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    /** From the sound prompt to the main menu, ready for keys; true if "continue" is selected. */
    private boolean toMainMenu() throws Exception {
        // The 20 s covers the whole startup before the sound prompt, and '5' answers the prompt.
        assertTrue("sound prompt 4/20", game.awaitState(4, 20, 20000));
        game.press('5');
        return mainMenu();
    }

    private boolean mainMenu() throws Exception {
        assertTrue("main menu takes keys", game.awaitMenu());
        // Reads the option id of the row that menuSelection[0] points at. Option 1 counts as
        // continue, so the result is true when the menu opens with continue selected.
        return game.get("Dialog", "menuOptions", game.get("GameState", "menuSelection", 0)) == 1;
    }

    /** New game from the main menu, through the skipped intro into the first room. */
    private void newGame() throws Exception {
        game.press('5');
        // The intro is state 31 with any sub-state (-1); the right soft key skips it into play at
        // 7/0.
        assertTrue("intro 31", game.awaitState(31, -1, 20000));
        game.press(GameHarness.RIGHT_SOFT);
        assertTrue("playing 7/0", game.awaitState(7, 0, 20000));
    }

    /** Taps the key until the cursor entry reads the wanted value (a tap may be read twice). */
    private void moveTo(String className, String cursor, int index, int wanted, int key) throws Exception {
        // The check comes before each tap, so no tap is sent once the entry reads the wanted
        // value. The cap of 10 turns a cursor that never gets there into the assertEquals failure
        // below instead of an endless loop.
        for (int i = 0; i < 10 && game.get(className, cursor, index) != wanted; i++) {
            game.tap(key);
        }
        assertEquals(cursor, wanted, game.get(className, cursor, index));
    }

    private Object player() throws Exception {
        return game.get("GameState", "player");
    }

    private static Field field(Object o, String name) throws Exception {
        // Climbs from the runtime class through its superclasses, because the field may be
        // declared higher up. Once the superclass is null, the last NoSuchFieldException is
        // rethrown.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private int hudInt(String name, int index) throws Exception {
        // HUD values are int arrays: index 0 holds the current value, and for hp index 1 is the
        // maximum that a refill restores.
        return ((int[]) field(player(), name).get(player()))[index];
    }

    private static byte[] record() throws Exception {
        // Opens the store without creating it, so a game that never saved makes the test fail
        // here; the store is closed even if reading fails.
        RecordStore store = RecordStore.openRecordStore("qishenqi_chs", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void theSaveStatueSavesAndContinueRestoresRoomStatsAndItemsAfterARestart() throws Exception {
        game = GameHarness.start();
        toMainMenu();
        newGame();
        // The hp, gold, level and item 120 values are distinct, so each one can be recognised
        // after the restart, and hp 5 sits below the maximum so that the refill shows.
        field(player(), "x").setInt(player(), 440);                      // on the save statue
        ((int[]) field(player(), "hp").get(player()))[0] = 5;
        ((int[]) field(player(), "gold").get(player()))[0] = 321;
        ((int[]) field(player(), "level").get(player()))[0] = 5;
        ((short[]) game.get("GameLogic", "achievementCounts"))[120] = 7;
        game.press('5');
        // '5' on the statue opens the save page 7/12, which returns to 7/0 by itself.
        assertTrue("save page 7/12", game.awaitState(7, 12, 3000));
        assertTrue("back to play", game.awaitState(7, 0, 5000));
        assertEquals("HP refilled", hudInt("hp", 1), hudInt("hp", 0));
        // The save is written as one fixed record of 4000 bytes.
        assertEquals(4000, record().length);

        // The relaunched game reads the same storage, so continue must now be offered and must
        // restore room 0 of level 0, x 440 and every value set above.
        game = game.restart();
        assertTrue("continue offered", toMainMenu());
        game.press('5');
        assertTrue("playing 7/0", game.awaitState(7, 0, 20000));
        assertEquals(1, ((Number) game.get("GameState", "saveStatus")).intValue());
        Object stage = game.get("GameState", "stage");
        assertEquals("level", 0, ((Number) game.call("Input", "getCurrentLevel", stage)).intValue());
        assertEquals("room", 0, ((Number) game.call("Input", "getStageIndex", stage)).intValue());
        assertEquals("x", 440, field(player(), "x").getInt(player()));
        assertEquals("HP", hudInt("hp", 1), hudInt("hp", 0));
        assertEquals("gold", 321, hudInt("gold", 0));
        assertEquals("player level", 5, hudInt("level", 0));
        assertEquals("item 120", 7, game.get("GameLogic", "achievementCounts", 120));
    }

    @Test
    public void newGameOverASaveAsksFirstThenStartsFresh() throws Exception {
        game = GameHarness.start();
        toMainMenu();
        newGame();
        ((int[]) field(player(), "gold").get(player()))[0] = 321;
        // With saveStatus 1, saveGame writes a record whose byte 0 reads 1, just as a statue save
        // would.
        game.set("GameState", "saveStatus", (byte) 1);          // as the save statue does
        game.call("GameScene", "saveGame");

        game = game.restart();
        assertTrue("continue offered", toMainMenu());
        moveTo("GameState", "menuSelection", 0, 0, GameHarness.UP); // to "new game"
        game.press('5');
        // slotIds[60] reads 2 while the overwrite question is open. The right soft key cancels it
        // (1) and keeps the record; '5' then the left soft key confirms, which writes -1 into byte
        // 0 and starts fresh with 0 gold.
        assertEquals("asks first", 2, game.get("GameState", "slotIds", 60));
        game.press(GameHarness.RIGHT_SOFT);
        assertEquals("cancelled", 1, game.get("GameState", "slotIds", 60));
        assertEquals("save kept", 1, record()[0]);
        game.press('5');
        game.press(GameHarness.LEFT_SOFT);
        assertTrue("new game starts with the intro", game.awaitState(31, -1, 20000));
        assertEquals("save cleared", -1, record()[0]);
        assertEquals("fresh gold", 0, hudInt("gold", 0));
    }

    @Test
    public void afterTheEndingContinueOffersTheDifficultyAndReplaysWithTheCharacterKept() throws Exception {
        game = GameHarness.start();
        toMainMenu();
        newGame();
        ((int[]) field(player(), "gold").get(player()))[0] = 321;
        game.set("GameState", "saveStatus", (byte) 2);          // as the ending tally does
        game.call("GameScene", "saveGame");
        // With saveStatus 2 in both memory and record, the main menu's continue leads to the
        // difficulty choice 4/24 instead of resuming.
        game.call("GameScene", "changeState", 30, 0);              // the tally's way back to the menu

        assertTrue("continue offered", mainMenu());
        game.press('5');
        assertTrue("difficulty choice 4/24", game.awaitState(4, 24, 3000));
        // argBytes[0] is the difficulty cursor. Value 2 is refused and the sub-state stays 24;
        // value 1 is accepted and starts play.
        moveTo("Dialog", "argBytes", 0, 2, GameHarness.DOWN);       // crazy: not yet unlocked
        game.press('5');
        assertEquals("refused", 24, game.subState());
        moveTo("Dialog", "argBytes", 0, 1, GameHarness.UP);         // hard: one above the cleared one
        game.press('5');
        assertTrue("playing 7/0", game.awaitState(7, 0, 20000));
        assertEquals("difficulty", 1, ((Number) game.get("GameState", "difficulty")).intValue());
        assertEquals("in progress", 1, ((Number) game.get("GameState", "saveStatus")).intValue());
        assertEquals("gold kept", 321, hudInt("gold", 0));
        // The replay resets task tracking to -1, keeps the gold, and re-saves at once with byte 0
        // as 1 (in progress) and byte 1 as the difficulty.
        assertEquals("no task tracked after the reset", -1, ((Number) game.get("Dialog", "activeIndex")).intValue());
        byte[] saved = record();
        assertEquals("re-saved in progress", 1, saved[0]);
        assertEquals("with the difficulty", 1, saved[1]);
    }
}
