package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet under MicroEmulator's headless launcher (in-memory record stores) and drives it
 * through GameCanvas.keyPressed/keyReleased. The MIDlet's classes come from the emulator's class loader,
 * so the canvas is reached by reflection.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MIDlet midlet;
    static Object canvas;

    static void start() throws Exception {
        Thread launcher = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--quiet", "--rms", "memory", "--resizableDevice", "320", "240", "game.Main"});
            }
        };
        launcher.setDaemon(true);
        launcher.start();
        for (int i = 0; i < 300 && canvas == null; i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                canvas = midlet.getClass().getField("canvas").get(null);
            }
        }
        if (canvas == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    /** Starts the game and answers the sound question with the given soft key; returns at the title menu. */
    static void startToTitle(int soundKey) throws Exception {
        start();
        waitState(2, 10000);
        press(soundKey);
        waitState(4, 10000);
        // The title ignores keys until its opening animation has run for 22 ticks.
        waitUntil("title animation", new Check() { public boolean ok() throws Exception { return getInt("cameraOffsetY") >= 22; } }, 10000);
    }

    static Field field(String name) throws Exception {
        for (Class c = canvas.getClass(); c != null; c = c.getSuperclass()) {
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

    static Object get(String name) throws Exception {
        Field f = field(name);
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean getBool(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static int state() throws Exception {
        return getInt("detailMode");
    }

    static void key(String method, int code) throws Exception {
        Method m = canvas.getClass().getMethod(method, new Class[] {int.class});
        m.invoke(canvas, new Object[] {new Integer(code)});
    }

    /** A key press as a user makes it: held until the game's frame loop has read it, then released. */
    static void press(int code) throws Exception {
        key("keyPressed", code);
        waitUntil("key down", new Check() { public boolean ok() throws Exception { return getInt("keysHeld") != 0 || getInt("rawKeyState") == 0; } }, 5000);
        key("keyReleased", code);
        waitUntil("key up", new Check() { public boolean ok() throws Exception { return getInt("keysHeld") == 0; } }, 5000);
        Thread.sleep(100);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitUntil(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(30);
        }
    }

    static void waitState(final int s, long millis) throws Exception {
        waitUntil("state " + s, new Check() { public boolean ok() throws Exception { return state() == s; } }, millis);
    }

    /** Moves the title cursor to an entry and chooses it. */
    static void chooseTitleEntry(int entry) throws Exception {
        while (getInt("hasSave") != entry) {
            press(DOWN);
        }
        press(OK);
    }

    /** Reads a field (int, short, byte, boolean or object) of any object of the game, e.g. the player sprite. */
    static Object fieldOf(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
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

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** Title, New Game, skips the opening cutscene; returns on the map (state 10). */
    static void newGameToMap() throws Exception {
        startToTitle(RIGHT_SOFT);
        chooseTitleEntry(0);
        waitState(100, 10000);
        press(RIGHT_SOFT);
        waitState(10, 20000);
    }

    /** Holds a direction key, as a user walks, until the check holds. */
    static void walk(int code, Check arrived) throws Exception {
        key("keyPressed", code);
        try {
            waitUntil("walking to the place", arrived, 10000);
        } finally {
            key("keyReleased", code);
        }
        Thread.sleep(200);
    }

    /** Sets a field of any object of the game, e.g. a pet or the hero. */
    static void setOf(Object o, String name, Object value) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(o, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a static method of the canvas by name and argument count (int and boolean arguments). */
    static Object call(String name, Object... args) throws Exception {
        for (Class c = canvas.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Number of entries of one of the canvas's ItemList fields (bag, gemList, itemList, ...). */
    static int listSize(String name) throws Exception {
        return ((Number) fieldOf(get(name), "size")).intValue();
    }

    /** Opens the system menu from the map (right soft key) and chooses one of its rows. */
    static void chooseSystemMenuRow(int row) throws Exception {
        press(RIGHT_SOFT);
        waitState(21, 5000);
        while (getInt("menuCursor") != row) {
            press(DOWN);
        }
        press(OK);
    }
}
