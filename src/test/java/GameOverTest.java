import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The player's death (J32): with 1 HP left, an enemy of room 2 next to the player takes the rest;
 * then game over (4/13) and its choices, unless a revive item (91) is carried. Level 0 is the
 * tutorial (pageData[63] = 1), where a hit leaves at least a fifth of the HP, so the deaths are set
 * up with the tutorial flag off, as in level 1 on.
 */
public class GameOverTest {
    private GameHarness game;
    private Object player;
    private int[] hp;

    @Before
    public void standNextToAnEnemyWithOneHp() throws Exception {
        game = Play.newGame();
        Play.enterRoom(game, 0, 2);
        player = Play.player(game);
        hp = (int[]) Play.get(player, "hp");
        Object enemy = Play.enemy(game, 1);
        Play.set(enemy, "visible", true);
        Play.set(player, "x", Play.getInt(enemy, "x") - 15);
    }

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    @Test
    public void noHpLeftEndsInGameOverWhereFiveReloads() throws Exception {
        tutorialOff();
        hp[0] = 1;
        assertTrue("game over 4/13", game.awaitState(4, 13, 10000));
        assertEquals(0, hp[0]);
        // the hit's spark sits at the hit body's edge that the side picks: side 1, x + width
        int[] spark = new int[2];
        game.call("DrawUtils", "computeAlignedOrigin", spark, new int[]{100, 200, 40, 0}, 1);
        assertEquals(140, spark[0]);
        Thread.sleep(3000); // the page takes keys after 8 reads, one each third tick
        Play.tap(game, '5');
        assertTrue("reload, state 2", game.awaitState(2, -1, 2000));
    }

    @Test
    public void theReviveStaysUnboughtWhileTheChargeIsUnpaid() throws Exception {
        // the full game bought: the page then offers reload and revive
        ((boolean[]) game.get("SceneManager", "owned"))[0] = true;
        tutorialOff();
        hp[0] = 1;
        assertTrue("game over 4/13", game.awaitState(4, 13, 10000));
        Play.tap(game, GameHarness.DOWN);
        Play.tap(game, '5');
        assertTrue("revive purchase page", game.awaitState(4, 25, 2000));
        Play.tap(game, '5');
        Play.tap(game, '5');
        assertTrue("back to game over", game.awaitState(4, 13, 2000));
        assertEquals("no revive item", 0, ((short[]) game.get("GameLogic", "achievementCounts"))[91]);
        assertEquals("still dead", 0, hp[0]);
    }

    @Test
    public void aReviveItemRevivesInsteadOfGameOver() throws Exception {
        final short[] items = (short[]) game.get("GameLogic", "achievementCounts");
        items[91] = 1;
        tutorialOff();
        hp[0] = 1;
        assertTrue("the revive item is used", game.await(new GameHarness.Condition() {
            public boolean holds() {
                return items[91] == 0;
            }
        }, 10000));
        assertTrue("HP refilled, " + hp[0], hp[0] > hp[1] / 2);
        assertEquals("alive", false, ((boolean[]) Play.get(player, "flags"))[0]);
        Thread.sleep(500);
        assertEquals("still playing", 7, game.state());
    }

    @Test
    public void theTutorialLeavesAFifthOfTheHp() throws Exception {
        hp[0] = 1;
        final int fifth = hp[1] / 5;
        assertTrue("hit up to a fifth", game.await(new GameHarness.Condition() {
            public boolean holds() {
                return hp[0] == fifth;
            }
        }, 8000));
        Thread.sleep(1500);
        assertEquals("alive", false, ((boolean[]) Play.get(player, "flags"))[0]);
        assertEquals(7, game.state());
    }

    private void tutorialOff() throws Exception {
        ((int[]) game.get("GameState", "pageData"))[63] = 0;
    }
}
