import java.lang.reflect.Field;
import org.microemu.MIDletBridge;

/**
 * Helpers of the play tests (PlayerTest, CombatTest, GameOverTest): a new game up to play (7/0),
 * a room entered through the game's own room loader (state 22), keys held for a given time, and
 * fields of the game's objects (the player GameState.hud, the enemies GameState.layers).
 */
final class Fight {
    private Fight() {
    }

    /** Starts the game and plays a new game through the sound prompt, main menu and intro to 7/0. */
    static GameHarness newGame() throws Exception {
        GameHarness game = GameHarness.start();
        if (!game.awaitState(4, 20, 20000)) {
            throw new AssertionError("no sound prompt");
        }
        game.press('5');
        game.awaitState(29, -1, 5000);
        game.press('5');
        game.awaitState(31, -1, 20000);
        game.press(GameHarness.RIGHT_SOFT);
        if (!game.awaitState(7, 0, 20000)) {
            throw new AssertionError("no play, state " + game.state() + "/" + game.subState());
        }
        return game;
    }

    /**
     * Stops the game. The emulator's teardown can wait for ever in serviceRepaints for a paint its
     * dispatcher lost (MainCanvas.hideNotify asks for one); that wait ends on an interrupt, so a
     * teardown still running after 5 s is interrupted.
     */
    static void stop(final GameHarness game) throws Exception {
        if (game == null) {
            return;
        }
        Thread teardown = new Thread() {
            public void run() {
                try {
                    game.stop();
                } catch (Exception e) {
                    // interrupted or already gone: the game is down either way
                }
            }
        };
        teardown.setDaemon(true);
        teardown.start();
        teardown.join(5000);
        for (int i = 0; i < 10 && teardown.isAlive(); i++) {
            teardown.interrupt();
            teardown.join(1000);
        }
    }

    /** Enters room `room` of level `level` the way a teleport does (slotIds[25] = 2, state 22). */
    static void enterRoom(GameHarness game, int level, int room) throws Exception {
        Object stage = game.get("GameState", "stage");
        game.call("Input", "setNextLevel", stage, level);
        game.call("Input", "setHitIndex", stage, room);
        ((short[]) game.get("GameState", "slotIds"))[25] = 2;
        game.call("GameScene", "changeState", 22, 0);
        if (!game.awaitState(7, 0, 10000)) {
            throw new AssertionError("room " + room + " not entered");
        }
        Thread.sleep(200);
    }

    static void press(GameHarness game, int keyCode) {
        MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess().keyPressed(keyCode);
    }

    static void release(GameHarness game, int keyCode) {
        MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess().keyReleased(keyCode);
    }

    /** Holds a key down for `millis` ms (one 80 ms tick of play reads it about millis / 80 times). */
    static void hold(GameHarness game, int keyCode, long millis) throws InterruptedException {
        press(game, keyCode);
        try {
            Thread.sleep(millis);
        } finally {
            release(game, keyCode);
        }
    }

    /** Waits until the actor runs one of the given scripts (states); false after timeoutMillis. */
    static boolean awaitScript(GameHarness game, final Object actor, final int[] scripts, long timeoutMillis) throws Exception {
        return game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                for (int s : scripts) {
                    if (script(actor) == s) {
                        return true;
                    }
                }
                return false;
            }
        }, timeoutMillis);
    }

    /** A short press, read by one tick: a single attack, not a held charge. */
    static void tap(GameHarness game, int keyCode) throws InterruptedException {
        hold(game, keyCode, 100);
        Thread.sleep(150);
    }

    static Object player(GameHarness game) throws Exception {
        return game.get("GameState", "hud");
    }

    static Object enemy(GameHarness game, int index) throws Exception {
        return ((Object[]) game.get("GameState", "layers"))[index];
    }

    /** Field `name` of a game object, looked up through its superclasses. */
    static Object field(Object o, String name) throws Exception {
        return find(o, name).get(o);
    }

    static void setField(Object o, String name, Object value) throws Exception {
        find(o, name).set(o, value);
    }

    static int x(Object sprite) throws Exception {
        return (Integer) field(sprite, "x");
    }

    static int y(Object sprite) throws Exception {
        return (Integer) field(sprite, "y");
    }

    /** The running script (state) of an actor, scriptIds[0]. */
    static int script(Object actor) throws Exception {
        return ((byte[]) field(actor, "scriptIds"))[0];
    }

    private static Field find(Object o, String name) throws NoSuchFieldException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
