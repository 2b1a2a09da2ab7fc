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
        waitUntil("title animation", new Check() { public boolean ok() throws Exception { return getInt("introTick") >= 22; } }, 10000);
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
        while (getInt("titleCursor") != entry) {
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

    /** Number of entries of one of the canvas's ItemList fields (bag, partyPets, mountList, ...). */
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

    /** The running BattleScreen (null outside battle). */
    static Object battle() throws Exception {
        return get("battleScreen");
    }

    static int battleInt(String name) throws Exception {
        return ((Number) fieldOf(battle(), name)).intValue();
    }

    /** Enemy i of the running battle (its record: hp, maxHp, monsterId, ...). */
    static Object enemy(int i) throws Exception {
        return ((Object[]) fieldOf(battle(), "fighters"))[i];
    }

    /** Replaces the battle step (opcode 23, step 1) of the fighter's script (id 2) in the loaded scene. */
    static void setFighterBattle(short[] command) throws Exception {
        short[] ids = (short[]) get("scriptIds");
        short[][][] scripts = (short[][][]) get("scripts");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == 2) {
                scripts[i][1] = command;
            }
        }
    }

    /** From the map: walks to the fighter (320,144), talks to him and waits for his battle's command menu. */
    static void fightFighter() throws Exception {
        final Object player = get("player");
        walk(UP, new Check() { public boolean ok() throws Exception { return ((Number) fieldOf(player, "groundY")).intValue() <= 150; } });
        walk(RIGHT, new Check() { public boolean ok() throws Exception { return ((Number) fieldOf(player, "posX")).intValue() >= 298; } });
        for (int i = 0; i < 10 && state() != 24; i++) {
            press(OK);
        }
        waitState(24, 5000);
        waitCommands();
    }

    /** Waits until the battle takes a command (menu open, no message, no one acting); closes messages with OK. */
    static void waitCommands() throws Exception {
        waitUntil("the battle commands", new Check() {
            public boolean ok() throws Exception {
                if (getBool("dialogActive") || listSize("messageQueue") > 0) {
                    press(OK);
                }
                return battleInt("state") == 0 && battleInt("menuOpenStep") == 5 && listSize("messageQueue") == 0
                        && !((Boolean) fieldOf(battle(), "actionLocked")).booleanValue()
                        && !((Boolean) fieldOf(battle(), "turnEndLocked")).booleanValue();
            }
        }, 20000);
    }

    /** Text of the first message waiting in the message queue, or null. */
    static String message() throws Exception {
        return listSize("messageQueue") == 0 ? null : (String) fieldOf(listGet("messageQueue", 0), "text");
    }

    static Object listGet(String name, int i) throws Exception {
        Object list = get(name);
        return list.getClass().getMethod("get", new Class[] {int.class}).invoke(list, new Object[] {new Integer(i)});
    }

    /** The hero attacks enemy 0 with his first skill (attack, skill list, skill, target). */
    static void attack() throws Exception {
        for (int c; (c = battleInt("commandIndex")) != 3; ) {
            press(c == 2 ? RIGHT : c == 4 ? LEFT : c < 2 ? DOWN : UP);
        }
        press(OK);
        press(OK);
        press(OK);
    }

    /** Kills the last enemy with an attack at 1 HP and waits for the victory panel (result stage 4). */
    static void winBattle() throws Exception {
        Object[] enemies = (Object[]) fieldOf(battle(), "fighters");
        for (int i = 0; i < enemies.length; i++) {
            if (((Number) fieldOf(enemies[i], "hp")).intValue() > 0) {
                setOf(enemies[i], "hp", new Integer(1));
            }
        }
        waitCommands();
        attack();
        waitUntil("the victory panel", new Check() { public boolean ok() throws Exception { return battleInt("state") == 8; } }, 10000);
    }

    /** From the victory panel to the map: OK through exp and levels, a plain egg, its rewards. */
    static void leaveVictory() throws Exception {
        while (battleInt("resultStage") == 4 || battleInt("resultStage") == 3) {
            press(OK);
        }
        waitUntil("the eggs", new Check() {
            public boolean ok() throws Exception {
                if (listSize("messageQueue") > 0) {
                    press(OK);
                }
                return state() == 10 || listSize("messageQueue") == 0 && battleInt("resultStage") == 2;
            }
        }, 10000);
        if (state() == 24) {
            while (battleInt("eggCursor") == battleInt("eggSlot")) {
                press(RIGHT);
            }
            press(OK);
            waitUntil("the egg's rewards", new Check() { public boolean ok() throws Exception { return battleInt("resultStage") == 5; } }, 10000);
            press(OK);
        }
        waitState(10, 10000);
    }

    /** From the map: opens the in-game menu (left soft key) and chooses one of its five entries. */
    static void chooseGameMenuEntry(int entry) throws Exception {
        press(LEFT_SOFT);
        waitState(15, 5000);
        for (int i = 0; i < 5 && getInt("mainMenuCursor") != entry; i++) {
            press(DOWN);
        }
        press(OK);
    }

    /** Closes the message boxes shown and queued with OK; returns the first line of the first one (null if none). */
    static String closeMessages() throws Exception {
        String first = null;
        Thread.sleep(200);
        while (getBool("inSettings") || listSize("messageQueue") > 0) {
            waitUntil("a message box", new Check() { public boolean ok() throws Exception { return getBool("inSettings"); } }, 3000);
            if (first == null) {
                first = ((String[]) get("textBoxLines"))[0];
            }
            press(OK);
            Thread.sleep(200);
        }
        return first;
    }

    /** Paints the screen once off-screen, as the game does (painting also records the entry under the cursor). */
    static void paintOnce() throws Exception {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(320, 240);
        canvas.getClass().getMethod("paint", new Class[] {javax.microedition.lcdui.Graphics.class}).invoke(canvas, new Object[] {img.getGraphics()});
    }

    /** Calls a method of any object of the game by name and argument count, e.g. a pet's getAttack(). */
    static Object callOf(Object o, String name, Object... args) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The scene object with this typeId (GameCanvas.findSprite), or null. */
    static Object sceneSprite(int typeId) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod("findSprite", new Class[] {int.class});
        m.setAccessible(true);
        try {
            return m.invoke(null, new Object[] {new Integer(typeId)});
        } catch (java.lang.reflect.InvocationTargetException e) {
            return null;   // the scene is being rebuilt
        }
    }

    /** Does what a touch or a talk does to a scene object: its activate() (a script runner starts its script). */
    static void activateSprite(int typeId) throws Exception {
        callOf(sceneSprite(typeId), "activate");
    }

    /** Current action of a scene object. */
    static int actionOf(Object sprite) throws Exception {
        return ((Number) callOf(sprite, "getAction")).intValue();
    }

    /** Warps as opcode 11 does (GameCanvas.warpTo) and waits until the scene holding typeId has loaded and its arrival script ended. */
    static void warpTo(final int map, int x, int y, int action, final int typeId) throws Exception {
        call("warpTo", new Integer(map), new Integer(x), new Integer(y), new Integer(action));
        waitUntil("map " + map, new Check() {
            public boolean ok() throws Exception {
                return getInt("mapIndex") == map && state() == 10 && !getBool("introActive") && sceneSprite(typeId) != null;
            }
        }, 20000);
        finishScript();
    }

    /** Presses OK through talks, choices, popups and notices until no script runs. */
    static void finishScript() throws Exception {
        waitUntil("the script to end", new Check() {
            public boolean ok() throws Exception {
                if (!getBool("autoPaging")) {
                    return true;
                }
                if (getBool("dialogActive") || getBool("bannerOpen") || getBool("scrollOpen") || getBool("inSettings") || listSize("messageQueue") > 0) {
                    press(OK);
                }
                return false;
            }
        }, 30000);
    }
}
