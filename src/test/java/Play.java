import java.lang.reflect.Field;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Helpers of the play and in-game menu tests: a new game reached by keys, a room entered the way
 * script opcode 39 enters one, the fields of game objects, held and tapped keys, talking to an
 * actor of the room.
 */
final class Play {
    private Play() {
    }

    /**
     * Stops the game and waits until its loop thread has ended: that thread calls destroyApp once
     * more on its way out, which would otherwise end the next test's game.
     */
    static void stop(GameHarness game) throws Exception {
        if (game == null) {
            return;
        }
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

    /** Starts the game, answers the sound prompt with `answer` and waits until the main menu takes keys. */
    static GameHarness toMenu(int answer) throws Exception {
        GameHarness game = GameHarness.start();
        if (!game.awaitState(4, 20, 20000)) {
            throw new AssertionError("no sound prompt");
        }
        game.press(answer);
        if (!game.awaitMenu()) {
            throw new AssertionError("the main menu takes no keys");
        }
        return game;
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

    /** Waits for n more game ticks (GameState.playClock[1] counts them), so a tick in progress ends. */
    static void ticks(GameHarness game, int n) throws Exception {
        final int[] clock = (int[]) game.get("GameState", "playClock");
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
        return game.get("GameState", "player");
    }

    static Object enemy(GameHarness game, int index) throws Exception {
        return ((Object[]) game.get("GameState", "enemies"))[index];
    }

    /** The running script (state) of an actor, scriptIds[0]. */
    static int script(Object actor) throws Exception {
        return ((byte[]) get(actor, "scriptIds"))[0];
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

    /** The player's gold, exp[0]. */
    static int gold(GameHarness game) throws Exception {
        return ((int[]) get(player(game), "gold"))[0];
    }

    static void setGold(GameHarness game, int gold) throws Exception {
        ((int[]) get(player(game), "gold"))[0] = gold;
    }

    /** GameLogic.achievementCounts, the count owned of each item id. */
    static short[] counts(GameHarness game) throws Exception {
        return (short[]) game.get("GameLogic", "achievementCounts");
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

    /** Holds a key down for `millis` ms (one 80 ms tick of play reads it about millis / 80 times). */
    static void hold(GameHarness game, int keyCode, long millis) throws InterruptedException {
        hold(game, keyCode);
        try {
            Thread.sleep(millis);
        } finally {
            release(game, keyCode);
        }
    }

    /** A short press, read by one tick: a single attack, not a held charge. */
    static void tap(GameHarness game, int keyCode) throws InterruptedException {
        hold(game, keyCode, 100);
        Thread.sleep(150);
    }

    /**
     * Taps the keys of `keys` one after another, each for one menu read (menus read keys every
     * third 80 ms tick): R and L the soft keys, ^ v < > the arrows, any other character its key.
     */
    static void keys(GameHarness game, String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) {
            int key = c == 'R' ? GameHarness.RIGHT_SOFT : c == 'L' ? GameHarness.LEFT_SOFT : c == '^' ? GameHarness.UP
                    : c == 'v' ? GameHarness.DOWN : c == '<' ? GameHarness.LEFT : c == '>' ? GameHarness.RIGHT : c;
            hold(game, key, 150);
            Thread.sleep(350);
        }
    }

    /** Puts the player beside actor `index` of the room (GameState.particles) and presses 5 to talk. */
    static void talkTo(GameHarness game, int index) throws Exception {
        Object actor = ((Object[]) game.get("GameState", "particles"))[index];
        set(player(game), "x", getInt(actor, "x") - 10);
        Thread.sleep(300);
        keys(game, "5");
    }
}
