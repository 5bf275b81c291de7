import java.lang.reflect.Field;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Helpers of the in-game menu tests: a new game up to play (7/0), key taps, the player's fields,
 * a room change by the return scroll and talking to an actor of the room.
 */
final class InGame {
    private InGame() {
    }

    /** Starts the game and plays a new game through the sound prompt, the main menu and the intro to 7/0. */
    static GameHarness startPlay() throws Exception {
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
     * Taps the keys of `keys` one after another, each for one menu read (menus read keys every
     * third 80 ms tick): R and L the soft keys, ^ v < > the arrows, any other character its key.
     */
    static void keys(GameHarness game, String keys) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess();
        for (char c : keys.toCharArray()) {
            int key = c == 'R' ? GameHarness.RIGHT_SOFT : c == 'L' ? GameHarness.LEFT_SOFT : c == '^' ? GameHarness.UP
                    : c == 'v' ? GameHarness.DOWN : c == '<' ? GameHarness.LEFT : c == '>' ? GameHarness.RIGHT : c;
            display.keyPressed(key);
            Thread.sleep(150);
            display.keyReleased(key);
            Thread.sleep(350);
        }
    }

    /** The player, GameState.hud. */
    static Object player(GameHarness game) throws Exception {
        return game.get("GameState", "hud");
    }

    /** Field `name` of a game object, looked up through its superclasses. */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The player's gold, exp[0]. */
    static int gold(GameHarness game) throws Exception {
        return ((int[]) field(player(game), "exp"))[0];
    }

    static void setGold(GameHarness game, int gold) throws Exception {
        ((int[]) field(player(game), "exp"))[0] = gold;
    }

    /** GameLogic.achievementCounts, the count owned of each item id. */
    static short[] counts(GameHarness game) throws Exception {
        return (short[]) game.get("GameLogic", "achievementCounts");
    }

    /**
     * Goes to room `room` of level `level` with a return scroll, used from the player menu's items
     * page (the scroll is the only item owned, so it is the first cell).
     */
    static void toRoom(GameHarness game, int level, int room) throws Exception {
        int[] pageData = (int[]) game.get("GameState", "pageData");
        pageData[58] = level;
        pageData[59] = room;
        counts(game)[97] = 1;
        keys(game, "R>>555");
        if (!game.awaitState(7, 0, 10000) || (Integer) game.get("Input", "currentLevel") != level) {
            throw new AssertionError("not in level " + level + ", state " + game.state() + "/" + game.subState());
        }
    }

    /** Puts the player beside actor `index` of the room (GameState.particles) and presses 5 to talk. */
    static void talkTo(GameHarness game, int index) throws Exception {
        Object actor = ((Object[]) game.get("GameState", "particles"))[index];
        Field x = game.type("Sprite").getDeclaredField("x");
        x.setAccessible(true);
        x.setInt(player(game), x.getInt(actor) - 10);
        Thread.sleep(300);
        keys(game, "5");
    }
}
