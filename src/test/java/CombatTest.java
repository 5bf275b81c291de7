import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fighting in room 2 of level 0 (J19, J31): its three enemies (type 4) walk to the player and hurt
 * it, 5 hits them, holding 5 charges the flurry, a kill gives EXP and drops loot, a critical hit
 * shakes the screen and a level-up opens its popup. Each test enters the room afresh and uses its
 * enemy 1 (spawned at x 360, walking within x 300 to 420), made visible where the room's own
 * random start left it hidden.
 */
public class CombatTest {
    private static GameHarness game;
    private Object player;
    private Object enemy;

    @BeforeClass
    public static void start() throws Exception {
        game = Play.newGame();
    }

    @AfterClass
    public static void stop() throws Exception {
        Play.stop(game);
    }

    @Before
    public void enterRoomTwo() throws Exception {
        Play.standing(game); // the test before's attack or flurry ends before it can reach the new room
        Play.enterRoom(game, 0, 2);
        player = Play.player(game);
        enemy = Play.enemy(game, 1);
        Play.set(enemy, "visible", true);
    }

    @Test
    public void anEnemyWalksToThePlayerAndHurtsIt() throws Exception {
        Play.set(enemy, "x", 410);
        Play.set(player, "x", 305);
        final int[] hp = (int[]) Play.get(player, "hp");
        final int full = hp[0];
        assertTrue("the player is hurt", game.await(new GameHarness.Condition() {
            public boolean holds() {
                return hp[0] < full;
            }
        }, 8000));
        assertTrue("the enemy came from 410 to x " + Play.getInt(enemy, "x"), Play.getInt(enemy, "x") < 340);
    }

    @Test
    public void fiveHitsTheEnemyInFront() throws Exception {
        int[] health = toughen(1000);
        strike(health);
        assertTrue("enemy HP " + health[0], health[0] < 1000);
    }

    @Test
    public void killingAnEnemyGivesExpAndDropsLoot() throws Exception {
        ((short[][]) game.get("Enemy", "dropTable"))[0][5] = 100;
        int[] exp = (int[]) Play.get(player, "exp");
        int before = exp[0];
        int reward = (Integer) Play.get(enemy, "reward");
        ((short[]) Play.get(enemy, "respawnCounter"))[0] = 0;
        strike(toughen(1));
        assertEquals("dying", 14, Play.script(enemy));
        assertEquals("EXP", before + reward, exp[0]);
        final Object drop = ((Object[]) Play.get(enemy, "drops"))[0];
        assertTrue("loot dropped", game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return (Boolean) Play.get(drop, "visible");
            }
        }, 2000));
    }

    @Test
    public void holdingFiveChargesThenTheFlurryStrikesTheEnemy() throws Exception {
        final int[] health = toughen(1000);
        int[] beans = (int[]) Play.get(player, "combo");
        beans[0] = beans[1];
        // the flurry goes for the nearest enemy in view: only enemy 1 is left there, the others
        // hidden and not respawning
        for (int i = 0; i <= 2; i += 2) {
            Play.set(Play.enemy(game, i), "visible", false);
            ((short[]) Play.get(Play.enemy(game, i), "respawnCounter"))[0] = 0;
        }
        faceEnemy(120);
        Play.hold(game, '5');
        try {
            assertTrue("charging", Play.awaitScript(game, player, new int[]{33}, 2000));
        } finally {
            Play.release(game, '5');
        }
        assertTrue("flurry (a charge bean spent on the nearest enemy)", Play.awaitScript(game, player, new int[]{34, 35}, 2000));
        assertTrue("enemy HP " + health[0], game.await(new GameHarness.Condition() {
            public boolean holds() {
                return health[0] < 1000;
            }
        }, 3000));
    }

    @Test
    public void aCriticalHitShakesTheScreen() throws Exception {
        short[][] gems = (short[][]) Play.get(player, "cardBonus");
        gems[0][4] = 100;
        gems[1][4] = 100;
        strike(toughen(1000));
        final short[] slots = (short[]) game.get("GameState", "slotIds");
        assertTrue("shake offset", game.await(new GameHarness.Condition() {
            public boolean holds() {
                return slots[91] == 4;
            }
        }, 1000));
        gems[0][4] = 0;
        gems[1][4] = 0;
    }

    @Test
    public void aLevelUpOpensItsPopupAndFiveReturnsToPlay() throws Exception {
        int[] exp = (int[]) Play.get(player, "exp");
        exp[0] = exp[1] - 1;
        int[] level = (int[]) Play.get(player, "level");
        level[0] = 19; // level 20 also earns an achievement, whose popup is queued in the same tick
        strike(toughen(1));
        assertTrue("level-up popup 7/21", game.awaitState(7, 21, 2000));
        assertEquals(20, level[0]);
        closePopup();
        assertTrue("achievement popup 7/22", game.awaitState(7, 22, 2000));
        closePopup();
        assertTrue("play 7/0", game.awaitState(7, 0, 2000));
    }

    /** The popup takes keys after 8 reads of slotIds[97], one each third tick; then 5 closes it. */
    private void closePopup() throws Exception {
        game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return Play.slot(game, 97) == 0;
            }
        }, 3000);
        Play.tap(game, '5');
    }

    @Test
    public void anEnemyScriptWaitsOnItsMoveGateAndTakesTheOperandsOfItsRandomAndWaitOpcodes() throws Exception {
        Object actor = game.type("Enemy").getConstructor(int.class).newInstance(4);
        Object set = ((Object[]) game.get("Sprite", "spriteSets"))[4];
        byte[][] codes = (byte[][]) Play.get(set, "frameCodes");
        byte[][] more = Arrays.copyOf(codes, codes.length + 1);
        // wait while moving sideways, a random value in 3..3 to slotIds[17], wait time 9, end
        more[codes.length] = new byte[]{-25, -7, 3, 3, -36, 9, -2};
        Play.set(set, "frameCodes", more);
        ((byte[]) Play.get(actor, "scriptIds"))[0] = (byte) codes.length;
        Play.set(actor, "timers", new short[6]);
        Play.set(actor, "changed", true);
        Play.set(actor, "moveFlags", 1 | 8);
        game.call("Actor", "clearAttackState", actor, player);
        assertEquals("held at the gate", 0, Play.getInt(actor, "scriptPos"));
        assertEquals("the gate's test keeps the move bits", 1 | 8, Play.getInt(actor, "moveFlags"));
        Play.set(actor, "moveFlags", 1);
        game.call("Actor", "clearAttackState", actor, player);
        assertEquals(3, Play.slot(game, 17));
        assertEquals("wait time", 9, ((short[]) Play.get(actor, "timers"))[1]);
        assertEquals("script ended", -1, Play.getInt(actor, "scriptPos"));
    }

    /** Gives the enemy `hp` HP, full; returns its health array. */
    private int[] toughen(int hp) throws Exception {
        int[] health = (int[]) Play.get(enemy, "health");
        health[0] = hp;
        health[1] = hp;
        return health;
    }

    /**
     * Attacks the enemy from 40 px with single presses of 5 until its HP falls, at most three
     * times: a press made while the enemy's touch staggers the player starts no attack.
     */
    private void strike(int[] health) throws Exception {
        int before = health[0];
        for (int i = 0; i < 3 && health[0] == before; i++) {
            faceEnemy(40);
            Play.tap(game, '5');
            Thread.sleep(200);
        }
    }

    /** Stands the player on the floor `distance` px left of the enemy, facing it, and waits for it to stand. */
    private void faceEnemy(int distance) throws Exception {
        Play.set(player, "x", Play.getInt(enemy, "x") - distance);
        Play.set(player, "y", 40);
        Play.set(player, "direction", (byte) 1);
        Play.awaitScript(game, player, new int[]{0}, 2000);
    }
}
