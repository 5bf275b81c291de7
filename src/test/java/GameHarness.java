import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, as the README's start command does (the
 * MIDlet and its classes loaded by the emulator's MIDlet class loader from target/classes), then
 * presses the phone's keys and reads the game's statics. Each start loads the game's classes
 * afresh, so every game starts from its first state.
 */
final class GameHarness {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final MIDlet midlet;

    private GameHarness(MIDlet midlet) {
        this.midlet = midlet;
    }

    static GameHarness start() throws Exception {
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320",
                "--appclasspath", "target/classes", "GameMIDlet", "--propertiesjad", "target/game.jad"});
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        return new GameHarness(MIDletBridge.getCurrentMIDlet());
    }

    void stop() throws Exception {
        // destroyApp can wait in serviceRepaints (MainCanvas.hideNotify) for a paint that does
        // not come: it runs on its own thread, woken after a while.
        Thread destroyer = new Thread() {
            public void run() {
                try {
                    MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        destroyer.start();
        destroyer.join(5000);
        destroyer.interrupt();
        destroyer.join(2000);
        awaitLoopEnd();
    }

    /**
     * The game's loop thread ends its last tick and then destroys the emulator's current MIDlet:
     * let it end now (it may wait in serviceRepaints for a display that is gone), so that it
     * cannot destroy the game started next.
     */
    static void awaitLoopEnd() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MIDletThread) {
                thread.join(1000);
                thread.interrupt();
                thread.join(2000);
            }
        }
    }

    /**
     * Stops the game and starts it again on the same record stores, as a phone keeps them (the
     * emulator's memory store would otherwise start empty). The game opens no store before its
     * main menu, so the stores are handed over before it can read them.
     */
    GameHarness restart() throws Exception {
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        stop();
        GameHarness game = start();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        return game;
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int get(String className, String field, int index) throws Exception {
        return ((Number) Array.get(get(className, field), index)).intValue();
    }

    void set(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    Object call(String className, String method, Object... args) throws Exception {
        for (Method m : type(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** GameState.states[0], the game's state. */
    int state() throws Exception {
        return get("GameState", "states", 0);
    }

    /** GameState.subStates[0], the sub-state. */
    int subState() throws Exception {
        return get("GameState", "subStates", 0);
    }

    /** Presses a key and holds it long enough for a menu tick to read it. */
    void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(400);
        display.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /**
     * Presses a key for about two game ticks: a menu reads a held key again every third tick, so
     * a tap moves a menu cursor one step.
     */
    void tap(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(150);
        display.keyReleased(keyCode);
        Thread.sleep(200);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds; false after timeoutMillis. */
    boolean await(Condition condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(40);
        }
        return condition.holds();
    }

    boolean awaitState(final int state, final int subState, long timeoutMillis) throws Exception {
        return await(new Condition() {
            public boolean holds() throws Exception {
                return state() == state && (subState < 0 || subState() == subState);
            }
        }, timeoutMillis);
    }

    /** Waits until the main menu (29) takes keys (slotIds[60] is 1); false after 10 s. */
    boolean awaitMenu() throws Exception {
        return await(new Condition() {
            public boolean holds() throws Exception {
                return state() == 29 && get("GameState", "slotIds", 60) == 1;
            }
        }, 10000);
    }

    /** The phone pauses the MIDlet (an incoming call): the AMS calls pauseApp. */
    void pause() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    /** The phone gives the MIDlet back: the AMS calls startApp. */
    void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    /** True once the MIDlet has called notifyDestroyed (the emulator dropped its context). */
    boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** How many threads run a game loop (MainCanvas.run) in this JVM. */
    static int loopThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("MainCanvas") && frame.getMethodName().equals("run")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }
}
