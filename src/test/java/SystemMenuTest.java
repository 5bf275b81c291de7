/*
 * Drives the system menu with Play.keys sequences and checks which page shows through
 * Dialog.currentIndex, Dialog.argBytes, MusicPlayer levels and GameScene.menuState. It covers
 * resume, sound, help, about, best score, the confirmation before returning to the main menu, and
 * the score upload with both its answer and failure pages. The upload stage is read from
 * menuState[0]: 54 is the upload page, 55 the platform's answer and 56 the failure.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import org.junit.After;
import org.junit.Test;

/** The system menu (left soft key, 7/2) and its score upload (4/39). */
public class SystemMenuTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    private int step() throws Exception {
        // The page index inside the item that is open; 0 is the item's list, 1 its first page.
        return ((Number) game.get("Dialog", "currentIndex")).intValue();
    }

    private byte[] selections() throws Exception {
        return (byte[]) game.get("Dialog", "argBytes");
    }

    private int volume() throws Exception {
        // Index 1 of MusicPlayer.levels is the volume that the sound page changes.
        return ((int[]) game.get("MusicPlayer", "levels"))[1];
    }

    @Test
    public void resumeSoundHelpAboutAndBestScoreOpenAndComeBack() throws Exception {
        game = Play.newGame();
        Play.keys(game, "Lv5");
        assertTrue("resume", game.awaitState(7, 0, 1000));
        int volume = volume();
        Play.keys(game, "Lvv5<");
        assertEquals("sound: the volume page", 1, step());
        // A single step on the sound page lowers the volume by exactly 1.
        assertEquals(volume - 1, volume());
        Play.keys(game, "R");
        assertEquals(0, step());
        Play.keys(game, "v5>>");
        assertEquals("help: the third page", 2, selections()[1]);
        Play.keys(game, "Rv5");
        assertEquals("about", 1, step());
        // best score: the record of a finished game, its total in row 18
        int[] counters = (int[]) game.get("GameState", "counters");
        // counters[17] holds the best finished total, which the best-score page shows in row 18
        // followed by a unit character.
        counters[17] = 43210;
        Play.keys(game, "Rv5");
        assertEquals("best score", 1, step());
        Object dialog = game.get("GameState", "backLayer");
        String[] rows = (String[]) Play.get(((Object[]) Play.get(dialog, "panels"))[0], "strings");
        assertEquals("43210\u5206", rows[18]);
        Play.keys(game, "RR");
        assertTrue(game.awaitState(7, 0, 1000));
    }

    @Test
    public void backToTheMainMenuAsksFirst() throws Exception {
        game = Play.newGame();
        Play.keys(game, "L^5");
        // Returning to the main menu first asks at sub-state 40; the right soft key goes back to
        // the system menu, 2.
        assertEquals("asks", 40, game.subState());
        Play.keys(game, "R");
        assertEquals("no: the system menu", 2, game.subState());
        assertEquals(7, game.state());
        Play.keys(game, "^55");
        assertTrue("yes: the main menu", game.awaitState(29, -1, 10000));
    }

    @Test
    public void theScoreUploadSendsTheBestScoreAndShowsThePlatformsAnswer() throws Exception {
        game = Play.newGame();
        game.set("Dialog", "score", 700);
        game.set("Dialog", "bestScore", 900);
        Play.keys(game, "L^^5");
        assertEquals(39, game.subState());
        assertEquals(54, game.get("GameScene", "menuState", 0));
        Play.keys(game, "L");
        assertEquals("the platform's answer", 55, game.get("GameScene", "menuState", 0));
        // The upload sends bestScore (900), not the current score of 700.
        assertEquals(900, game.get("GameScene", "pendingScore"));
        Object scene = Play.get(game.get("GameScene", "canvas"), "gameScene");
        String answer = (String) Play.get(scene, "userInfo");
        assertTrue(answer, answer.startsWith("Score 900 uploaded."));
        // the answer page (drawTextPage) wraps it into lines of at most 190 px
        Font font = ((Font[]) game.get("DrawUtils", "fonts"))[0];
        // Wrapping the answer twice over forces several lines. Each line must fit in 190 px, and
        // joining them must give back the input exactly, so nothing is dropped or added.
        String[] lines = (String[]) game.call("DrawUtils", "wrapText", answer + answer, 190, font);
        StringBuffer joined = new StringBuffer();
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= 190);
            joined.append(line);
        }
        assertEquals(answer + answer, joined.toString());
        Object platform = game.get("MainCanvas", "platform");
        // The platform's getUserInfo must report the same score that was sent.
        assertEquals("player: 900", platform.getClass().getMethod("getUserInfo").invoke(platform));
        Play.keys(game, "RR");
        assertEquals("back on the system menu", 2, game.subState());
    }

    @Test
    public void aFailedScoreUploadShowsTheFailurePage() throws Exception {
        game = Play.newGame();
        // a score the platform refuses
        game.set("Dialog", "score", -5);
        game.set("Dialog", "bestScore", -5);
        Play.keys(game, "L^^5L");
        assertEquals(56, game.get("GameScene", "menuState", 0));
        Play.keys(game, "R");
        // The right soft key on the failure page returns to the upload page 54.
        assertEquals("the upload page again", 54, game.get("GameScene", "menuState", 0));
    }
}
