import java.lang.reflect.Field;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Helpers for the play tests: a new game reached by keys, the fields of game objects, held keys
 * and a room entered the way script opcode 39 enters one.
 */
final class Play {
    private Play() {
    }

    /**
     * Stops the game and waits until its loop thread has ended: that thread calls destroyApp once
     * more on its way out, which would otherwise end the next test's game.
     */
    static void stop(GameHarness game) throws Exception {
        game.stop();
        gameThreadsEnded();
    }

    private static void gameThreadsEnded() throws Exception {
        for (int i = 0; i < 200; i++) {
            boolean running = false;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    running |= frame.getClassName().equals("MainCanvas") && frame.getMethodName().equals("run");
                }
            }
            if (!running) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("a game loop still runs");
    }

    /** Starts the game and plays through the sound prompt, "new game" and the intro to 7/0. */
    static GameHarness newGame() throws Exception {
        gameThreadsEnded();
        GameHarness game = GameHarness.start();
        if (!game.awaitState(4, 20, 20000)) {
            throw new AssertionError("no sound prompt");
        }
        game.press('5');
        for (int i = 0; i < 20 && game.state() != 2 && game.state() != 31; i++) {
            game.press('5');
        }
        for (int i = 0; i < 40 && !(game.state() == 7 && game.subState() == 0); i++) {
            if (game.state() == 31) {
                game.press(GameHarness.RIGHT_SOFT);
            } else {
                Thread.sleep(250);
            }
        }
        if (!game.awaitState(7, 0, 5000)) {
            throw new AssertionError("no play after the intro: " + game.state() + "/" + game.subState());
        }
        standing(game);
        return game;
    }

    /** Enters level/room through the loader state 22, as opcode 39 does, and waits for 7/0. */
    static void enterRoom(GameHarness game, int level, int room) throws Exception {
        Object stage = game.get("GameState", "stage");
        game.call("Input", "setNextLevel", stage, level);
        game.call("Input", "setHitIndex", stage, room);
        ((short[]) game.get("GameState", "slotIds"))[25] = 2;
        game.call("GameScene", "changeState", 22, 0);
        if (!game.awaitState(7, 0, 10000) || level(game) != level || room(game) != room) {
            throw new AssertionError("not in level " + level + " room " + room);
        }
        standing(game);
    }

    /** Waits until the player stands (action 0), e.g. after landing where a loader put him. */
    static void standing(final GameHarness game) throws Exception {
        final Object player = player(game);
        if (!game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((byte[]) get(player, "scriptIds"))[0] == 0;
            }
        }, 5000)) {
            throw new AssertionError("the player does not stand");
        }
        ticks(game, 2);
    }

    /** Waits for n more game ticks (GameState.limits[1] counts them), so a tick in progress ends. */
    static void ticks(GameHarness game, int n) throws Exception {
        final int[] clock = (int[]) game.get("GameState", "limits");
        final int end = clock[1] + n;
        if (!game.await(new GameHarness.Condition() {
            public boolean holds() {
                return clock[1] >= end;
            }
        }, 5000)) {
            throw new AssertionError("the game does not tick");
        }
    }

    static int level(GameHarness game) throws Exception {
        return ((Number) game.get("Input", "currentLevel")).intValue();
    }

    static int room(GameHarness game) throws Exception {
        return ((Number) game.get("Input", "stageIndex")).intValue();
    }

    static Object player(GameHarness game) throws Exception {
        return game.get("GameState", "hud");
    }

    static short slot(GameHarness game, int index) throws Exception {
        return ((short[]) game.get("GameState", "slotIds"))[index];
    }

    private static Field field(Object object, String name) throws NoSuchFieldException {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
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

    static Object get(Object object, String name) throws Exception {
        return field(object, name).get(object);
    }

    static int getInt(Object object, String name) throws Exception {
        return ((Number) get(object, name)).intValue();
    }

    static void set(Object object, String name, Object value) throws Exception {
        field(object, name).set(object, value);
    }

    private static DisplayAccess display(GameHarness game) {
        return MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess();
    }

    static void hold(GameHarness game, int keyCode) {
        display(game).keyPressed(keyCode);
    }

    static void release(GameHarness game, int keyCode) {
        display(game).keyReleased(keyCode);
    }
}
