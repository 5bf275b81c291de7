/*
 * Walks the main menu's entries with taps of DOWN and presses of 5, following each entry into the
 * state it reaches and back to the menu. A save is made by setting GameState's save fields and
 * calling GameScene.saveGame before returning to the menu, so that continue, overwrite and the
 * difficulty choice can be tested. The game's calls to the outside are seen in two ways:
 * platformRequest through emulator messages that a listener records, and the ranking platform
 * through MBoxClient's score vector and the canvas's notify method.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Every main-menu entry, chosen with the keypad from the main menu (issue 13). */
public class MainMenuTest {
    private GameHarness game;
    // What the emulator was asked to open through platformRequest (the headless emulator reports it).
    private final List<String> requests = new Vector<String>();

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    private void awaitMenu() throws Exception {
        assertTrue("main menu takes keys", game.awaitMenu());
    }

    /** Moves the menu cursor down to the entry with this code and picks it. */
    private void choose(int code) throws Exception {
        // At most nine taps are made, then the assertion shows whether the code was reached; when
        // the cursor already rests on the entry, no key is tapped.
        for (int i = 0; i < 9 && entry() != code; i++) {
            game.tap(GameHarness.DOWN);
        }
        assertEquals("menu entry", code, entry());
        game.press('5');
    }

    private int number(String className, String field) throws Exception {
        return ((Number) game.get(className, field)).intValue();
    }

    private int entry() throws Exception {
        // menuOptions maps each cursor position to an entry code, so the code found under
        // menuSelection[0] names the chosen entry whatever its place in the list.
        Object options = game.get("Dialog", "menuOptions");
        return ((Number) Array.get(options, game.get("GameState", "menuSelection", 0))).intValue();
    }

    /** New game, intro skipped, then a save as the game writes it, and back to the main menu. */
    private void savedGameAtMenu(int scene, int reached) throws Exception {
        game = Play.toMenu('5');
        choose(0);
        assertTrue("intro 31", game.awaitState(31, -1, 15000));
        game.press(GameHarness.RIGHT_SOFT);
        assertTrue("play 7/0", game.awaitState(7, 0, 5000));
        // Both fields are set before saveGame, so the record it writes carries this scene and
        // highest difficulty; changeState 30 then leads back to the main menu.
        game.set("GameState", "saveStatus", (byte) scene);
        game.set("GameState", "maxDifficulty", (byte) reached);
        game.call("GameScene", "saveGame");
        game.call("GameScene", "changeState", 30, 0);
        awaitMenu();
    }

    private void listenForRequests() {
        // Each message the emulator shows is stored as its title and text together, so requested()
        // can match a URL at the end of the stored string.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.add(title + " " + text);
            }
        });
    }

    private boolean requested(final String url) throws Exception {
        return game.await(new GameHarness.Condition() {
            public boolean holds() {
                for (String request : requests) {
                    if (request.endsWith(url)) {
                        return true;
                    }
                }
                return false;
            }
        }, 3000);
    }

    /** The game loop has stopped and the MIDlet told the emulator it is destroyed. */
    private void assertExited() throws Exception {
        assertTrue("game exits", game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // Both conditions must hold: the canvas's exitRequested flag is set, and the
                // emulator has dropped the MIDlet's context.
                return (Boolean) game.get("MainCanvas", "exitRequested")
                        && MIDletBridge.getMIDletContext(game.midlet) == null;
            }
        }, 5000));
        // Waits for the loop thread to end so that it cannot destroy the next test's MIDlet; game
        // is then null, so the @After step is not handed the destroyed game.
        GameHarness.awaitLoopEnd();
        game = null;
    }

    @Test
    public void newGameLoadsThenShowsTheIntroThatTheRightSoftKeySkipsIntoPlay() throws Exception {
        game = Play.toMenu('5');
        choose(0);
        assertTrue("loading 2", game.awaitState(2, -1, 2000));
        assertTrue("intro 31", game.awaitState(31, -1, 15000));
        game.press(GameHarness.RIGHT_SOFT);
        assertTrue("play 7/0", game.awaitState(7, 0, 5000));
    }

    @Test
    public void newGameOverASaveAsksFirstAndOnlyTheLeftSoftKeyOverwrites() throws Exception {
        savedGameAtMenu(1, 0);
        // With a save present, the cursor starts on continue, code 1; UP moves it before choose(0)
        // looks for new game.
        assertEquals("continue is offered and chosen first", 1, entry());
        game.tap(GameHarness.UP);
        choose(0);
        // slotIds[60] is 2 while the overwrite question is up, and 1 once the menu takes keys
        // again.
        assertEquals("overwrite question", 2, game.get("GameState", "slotIds", 60));
        game.press(GameHarness.RIGHT_SOFT);
        assertEquals("cancelled", 1, game.get("GameState", "slotIds", 60));
        // The first 5 picks new game again and brings the question back; the second 5, pressed on
        // the question, leaves it open.
        game.press('5');
        game.press('5');
        assertEquals("5 does not overwrite", 2, game.get("GameState", "slotIds", 60));
        game.press(GameHarness.LEFT_SOFT);
        assertTrue("new game", game.awaitState(31, -1, 15000));
        // Opens the game's own SaveStore class on the same store name and reads record 1; its
        // first byte of -1 shows that the new game replaced the save.
        Object store = game.type("SaveStore").getConstructor(String.class).newInstance("qishenqi_chs");
        byte[] record = (byte[]) store.getClass().getMethod("getRecord", int.class).invoke(store, 1);
        assertEquals("save overwritten", -1, record[0]);
    }

    @Test
    public void continueLoadsTheSavedGameIntoPlay() throws Exception {
        savedGameAtMenu(1, 0);
        choose(1);
        assertTrue("loading 2", game.awaitState(2, -1, 2000));
        assertTrue("play 7/0 without the intro", game.awaitState(7, 0, 10000));
        assertEquals(1, number("GameState", "saveStatus"));
    }

    @Test
    public void continueAfterAClearedGameOffersTheDifficultiesUpToOneAboveTheHighestPlayed() throws Exception {
        // Saves with saveStatus 2 and maxDifficulty 0, the cleared game named in the test.
        savedGameAtMenu(2, 0);
        choose(1);
        assertTrue("difficulty choice 4/24", game.awaitState(4, 24, 2000));
        game.press(GameHarness.RIGHT_SOFT);
        awaitMenu();
        choose(1);
        assertTrue("difficulty choice 4/24", game.awaitState(4, 24, 2000));
        assertEquals("hard offered first", 1, game.get("Dialog", "argBytes", 0));
        // DOWN moves past hard; 5 pressed there keeps state 4, because only one difficulty above
        // the highest played, 0, is open.
        game.tap(GameHarness.DOWN);
        game.press('5');
        assertEquals("crazy not reached yet", 4, game.state());
        game.tap(GameHarness.UP);
        game.press('5');
        assertTrue("loading 2", game.awaitState(2, -1, 2000));
        assertEquals("hard", 1, number("GameState", "difficulty"));
        assertTrue("play 7/0", game.awaitState(7, 0, 10000));
    }

    @Test
    public void soundHelpAndAboutOpenTheirPagesAndTheRightSoftKeyReturns() throws Exception {
        game = Play.toMenu('5');
        choose(6);
        assertTrue("sound page 4/3", game.awaitState(4, 3, 2000));
        game.press(GameHarness.RIGHT_SOFT);
        awaitMenu();
        choose(2);
        assertTrue("help page 4/4", game.awaitState(4, 4, 2000));
        // argBytes[0] holds the help page counted from 0: two RIGHTs from the first page reach 2,
        // and one LEFT goes back to 1.
        game.tap(GameHarness.RIGHT);
        game.tap(GameHarness.RIGHT);
        assertEquals("help page 3", 2, game.get("Dialog", "argBytes", 0));
        game.tap(GameHarness.LEFT);
        assertEquals("help page 2", 1, game.get("Dialog", "argBytes", 0));
        game.press(GameHarness.RIGHT_SOFT);
        awaitMenu();
        choose(3);
        assertTrue("about page 4/5", game.awaitState(4, 5, 2000));
        game.press(GameHarness.RIGHT_SOFT);
        awaitMenu();
    }

    @Test
    public void moreGamesOpensTheGameCenterUrlAndLeavesTheGame() throws Exception {
        listenForRequests();
        game = Play.toMenu('5');
        choose(58);
        // Matched by the end of the emulator's message, which carries the requested URL after its
        // title.
        assertTrue("game center requested", requested("http://localhost:8080/gamecenter"));
        assertExited();
    }

    @Test
    public void recommendationsPickAGameWithTheKeysAndTheLeftSoftKeyOpensIt() throws Exception {
        listenForRequests();
        game = Play.toMenu('5');
        game.press(GameHarness.RIGHT_SOFT);
        assertTrue("recommendations 4/6", game.awaitState(4, 6, 2000));
        // Digit 3 picks index 2; RIGHT from there wraps to 0, and LEFT from 0 wraps back to 2.
        game.tap('3');
        assertEquals(2, number("GameScene", "tjUrlIndex"));
        game.tap(GameHarness.RIGHT);
        assertEquals(0, number("GameScene", "tjUrlIndex"));
        game.tap(GameHarness.LEFT);
        assertEquals(2, number("GameScene", "tjUrlIndex"));
        game.press(GameHarness.RIGHT_SOFT);
        awaitMenu();
        game.press(GameHarness.RIGHT_SOFT);
        assertTrue("recommendations 4/6", game.awaitState(4, 6, 2000));
        // Digit 2 picks the second game, which the left soft key then requests before the game
        // exits.
        game.tap('2');
        game.press(GameHarness.LEFT_SOFT);
        assertTrue("second game requested", requested("http://localhost:8080/recommend/2"));
        assertExited();
    }

    @Test
    public void gameHallOpensThroughThePlatformAndTheMenuStaysShown() throws Exception {
        game = Play.toMenu('5');
        choose(57);
        assertNotNull("platform client", game.get("MainCanvas", "platform"));
        // After the platform client is made, the game's own canvas is still the display's current
        // screen.
        assertSame(game.get("GameScene", "canvas"), Display.getDisplay(game.midlet).getCurrent());
        awaitMenu();
    }

    @Test
    public void rankingsShowTheScoresThePlatformHoldsAndZeroRefreshes() throws Exception {
        game = Play.toMenu('5');
        // Added before the rankings open, so the first fetch finds one row; the second row shows
        // only after 0 refreshes the list.
        addScore("rival", 500);
        choose(60);
        assertTrue("rankings 4/38", game.awaitState(4, 38, 2000));
        assertEquals(1, Array.getLength(game.get("GameScene", "playerInfos")));
        addScore("second", 300);
        game.press('0');
        assertEquals(2, Array.getLength(game.get("GameScene", "playerInfos")));
        game.press(GameHarness.RIGHT_SOFT);
        awaitMenu();
    }

    @SuppressWarnings("unchecked")
    private void addScore(String nick, int score) throws Exception {
        // Built through the game's class loader, since a PlayerInfo loaded from the test's own
        // class path would be a different class to the game.
        Object row = game.type("com.tencent.mbox.cp.PlayerInfo").getConstructor(String.class, int.class)
                .newInstance(nick, score);
        ((Vector<Object>) game.get("com.tencent.mbox.MBoxClient", "scores")).addElement(row);
    }

    @Test
    public void aRankingFailureLeavesTheFetchingScreenForTheMenu() throws Exception {
        game = Play.toMenu('5');
        choose(60);
        assertTrue("fetching 4/38", game.awaitState(4, 38, 2000));
        Object failure = game.type("com.tencent.mbox.cp.ResponseInfo").getConstructor(int.class, String.class)
                .newInstance(-1, "network error");
        Object canvas = game.get("GameScene", "canvas");
        // getMethod with int and ResponseInfo finds the canvas's own notify overload, not
        // Object.notify; the failure is delivered as event 9, and the fetching screen must then
        // give way to the menu.
        canvas.getClass().getMethod("notify", int.class, failure.getClass()).invoke(canvas, 9, failure);
        awaitMenu();
    }

    @Test
    public void exitEndsTheGame() throws Exception {
        game = Play.toMenu('5');
        choose(7);
        assertExited();
    }
}
