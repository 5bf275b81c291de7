import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The statues: teleport (4/19, the area graph) and save (7/12); the task card (7/18). */
public class StatueTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void theSaveStatueSavesAndRefillsHp() throws Exception {
        game = InGame.startPlay();
        int[] hp = (int[]) InGame.field(InGame.player(game), "hp");
        hp[0] = 30;
        InGame.talkTo(game, 2);
        assertEquals(12, game.subState());
        assertTrue("back in play", game.awaitState(7, 0, 5000));
        assertEquals(hp[1], hp[0]);
        assertEquals("saved as a game to continue", (byte) 1, game.get("GameState", "currentScene"));
    }

    @Test
    public void theTaskCardGivesATaskAndTakesItBackWithItsRewards() throws Exception {
        game = InGame.startPlay();
        byte[] tasks = (byte[]) game.get("Dialog", "kinds");
        InGame.talkTo(game, 1);
        assertEquals("the card of task 0", 18, game.subState());
        InGame.keys(game, "5");
        assertEquals("taken, and done at once", 2, tasks[0]);
        int gold = InGame.gold(game);
        int score = (Integer) game.get("Dialog", "score");
        InGame.talkTo(game, 1);
        assertEquals(18, game.subState());
        InGame.keys(game, "5");
        assertEquals("handed in", 3, tasks[0]);
        assertEquals(gold + 500, InGame.gold(game));
        assertEquals("300 EXP: level 2", 2, ((int[]) InGame.field(InGame.player(game), "level"))[0]);
        assertEquals("item 32", 1, InGame.counts(game)[32]);
        // 100 points for the task and 100 for the new accessory 32
        assertEquals(score + 200, game.get("Dialog", "score"));
    }
}
