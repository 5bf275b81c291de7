/*
 * Works the statues through Play.talkTo, which sets the sub-state each one opens. The teleport
 * statue's map (19) starts its argBytes[0] cursor on the current level, and confirming moves the
 * player to another level's statue room. The save statue (12) refills hp and marks the game in
 * progress. The task card (18) gives task 0, which is done at once, and on a second talk takes it
 * back and pays gold, experience, an item and score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The statues: teleport (4/19, the area graph) and save (7/12); the task card (7/18). */
public class StatueTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    @Test
    public void theTeleportStatueTakesThePlayerToAnotherLevelsStatue() throws Exception {
        game = Play.newGame();
        // Entering level 1, room 8 first marks that statue as reached, so the map can offer it.
        Play.enterRoom(game, 1, 8); // level 1's statue is reached
        Play.enterRoom(game, 2, 0);
        Play.talkTo(game, 0);
        assertEquals(19, game.subState());
        assertEquals("the map opens on this level", 2, ((byte[]) game.get("Dialog", "argBytes"))[0]);
        // up to area 1, choose it, confirm the teleport
        Play.keys(game, "^5");
        // After the up key the cursor reads 1; '5' then chooses that area and confirms the
        // teleport.
        assertEquals(1, ((byte[]) game.get("Dialog", "argBytes"))[0]);
        Play.keys(game, "5");
        assertTrue(game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // The level load can take a while, hence the 15 s wait for state 7 with
                // currentLevel 1.
                return game.state() == 7 && (Integer) game.get("Input", "currentLevel") == 1;
            }
        }, 15000));
        assertEquals("the statue's room of level 1", 8, game.get("Input", "stageIndex"));
    }

    @Test
    public void theSaveStatueSavesAndRefillsHp() throws Exception {
        game = Play.newGame();
        int[] hp = (int[]) Play.get(Play.player(game), "hp");
        hp[0] = 30;
        Play.talkTo(game, 2);
        assertEquals(12, game.subState());
        assertTrue("back in play", game.awaitState(7, 0, 5000));
        // The save statue restores hp to its maximum in index 1.
        assertEquals(hp[1], hp[0]);
        assertEquals("saved as a game to continue", (byte) 1, game.get("GameState", "saveStatus"));
    }

    @Test
    public void theTaskCardGivesATaskAndTakesItBackWithItsRewards() throws Exception {
        game = Play.newGame();
        byte[] tasks = (byte[]) game.get("Dialog", "taskStates");
        Play.talkTo(game, 1);
        assertEquals("the card of task 0", 18, game.subState());
        Play.keys(game, "5");
        // tasks[0] reads 2 for taken and already done, and 3 once handed in.
        assertEquals("taken, and done at once", 2, tasks[0]);
        int gold = Play.gold(game);
        int score = (Integer) game.get("Dialog", "score");
        Play.talkTo(game, 1);
        assertEquals(18, game.subState());
        Play.keys(game, "5");
        assertEquals("handed in", 3, tasks[0]);
        assertEquals(gold + 500, Play.gold(game));
        assertEquals("300 EXP from level 1: level 3", 3, ((int[]) Play.get(Play.player(game), "level"))[0]);
        // 300 EXP minus 103 and 142 for the two level-ups leaves 55.
        assertEquals("the rest carried (300 - 103 - 142)", 55, ((int[]) Play.get(Play.player(game), "exp"))[0]);
        assertEquals("item 32", 1, Play.counts(game)[32]);
        // 100 points for the task and 100 for the new accessory 32
        assertEquals(score + 200, game.get("Dialog", "score"));
    }
}
