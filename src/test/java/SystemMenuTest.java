import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The system menu (left soft key, 7/2) and its score upload (4/39). */
public class SystemMenuTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    private int step() throws Exception {
        return ((Number) game.get("Dialog", "currentIndex")).intValue();
    }

    private byte[] selections() throws Exception {
        return (byte[]) game.get("Dialog", "argBytes");
    }

    private int volume() throws Exception {
        return ((int[]) game.get("MusicPlayer", "levels"))[1];
    }

    @Test
    public void resumeSoundHelpAboutAndBestScoreOpenAndComeBack() throws Exception {
        game = InGame.startPlay();
        InGame.keys(game, "Lv5");
        assertTrue("resume", game.awaitState(7, 0, 1000));
        int volume = volume();
        InGame.keys(game, "Lvv5<");
        assertEquals("sound: the volume page", 1, step());
        assertEquals(volume - 1, volume());
        InGame.keys(game, "R");
        assertEquals(0, step());
        InGame.keys(game, "v5>>");
        assertEquals("help: the third page", 2, selections()[1]);
        InGame.keys(game, "Rv5");
        assertEquals("about", 1, step());
        // best score: the record of a finished game, its total in row 18
        int[] counters = (int[]) game.get("GameState", "counters");
        counters[17] = 43210;
        InGame.keys(game, "Rv5");
        assertEquals("best score", 1, step());
        Object dialog = game.get("GameState", "backLayer");
        String[] rows = (String[]) InGame.field(((Object[]) InGame.field(dialog, "panels"))[0], "strings");
        assertEquals("43210\u5206", rows[18]);
        InGame.keys(game, "RR");
        assertTrue(game.awaitState(7, 0, 1000));
    }

    @Test
    public void backToTheMainMenuAsksFirst() throws Exception {
        game = InGame.startPlay();
        InGame.keys(game, "L^5");
        assertEquals("asks", 40, game.subState());
        InGame.keys(game, "R");
        assertEquals("no: the system menu", 2, game.subState());
        assertEquals(7, game.state());
        InGame.keys(game, "^55");
        assertTrue("yes: the main menu", game.awaitState(29, -1, 10000));
    }

    @Test
    public void theScoreUploadSendsTheBestScoreAndShowsThePlatformsAnswer() throws Exception {
        game = InGame.startPlay();
        game.set("Dialog", "score", 700);
        game.set("Dialog", "bestScore", 900);
        InGame.keys(game, "L^^5");
        assertEquals(39, game.subState());
        assertEquals(54, game.get("GameScene", "menuState", 0));
        InGame.keys(game, "L");
        assertEquals("the platform's answer", 55, game.get("GameScene", "menuState", 0));
        assertEquals(900, game.get("GameScene", "pendingScore"));
        Object scene = InGame.field(game.get("GameScene", "canvas"), "gameScene");
        String answer = (String) InGame.field(scene, "userInfo");
        assertTrue(answer, answer.startsWith("Score 900 uploaded."));
        Object platform = game.get("MainCanvas", "platform");
        assertEquals("player: 900", platform.getClass().getMethod("getUserInfo").invoke(platform));
        InGame.keys(game, "RR");
        assertEquals("back on the system menu", 2, game.subState());
    }

    @Test
    public void aFailedScoreUploadShowsTheFailurePage() throws Exception {
        game = InGame.startPlay();
        // a score the platform refuses
        game.set("Dialog", "score", -5);
        game.set("Dialog", "bestScore", -5);
        InGame.keys(game, "L^^5L");
        assertEquals(56, game.get("GameScene", "menuState", 0));
        InGame.keys(game, "R");
        assertEquals("the upload page again", 54, game.get("GameScene", "menuState", 0));
    }
}
