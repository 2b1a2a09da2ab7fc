package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Purchases (confirmPurchase, onMenuAction). The game runs with the test classes ahead of its own on the emulator's
 * class path, so the test-only unnamed.Network (src/test/java) stands in for the billing stand-in: it answers unpaid
 * as the stand-in does and counts the asks; only the last test sets it to paid. The jobs run one after another in
 * one game, in name order, each ending on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    @BeforeClass
    public static void startToTitle() throws Exception {
        String res = ClassLoader.getSystemResource("unnamed/Network.class").toString();
        final String testClasses = new File(new URL(res.substring(0, res.length() - "unnamed/Network.class".length())).toURI()).getPath();
        Thread launcher = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--quiet", "--rms", "memory", "--resizableDevice", "320", "240",
                        "--appclasspath", testClasses, "game.Main"});
            }
        };
        launcher.setDaemon(true);
        launcher.start();
        for (int i = 0; i < 300 && GameDriver.canvas == null; i++) {
            Thread.sleep(50);
            GameDriver.midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
            if (GameDriver.midlet != null) {
                GameDriver.canvas = GameDriver.midlet.getClass().getField("canvas").get(null);
            }
        }
        asks(); // fails unless the game's billing is the test-only one
        GameDriver.waitState(2, 10000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        titleToMap();
    }

    /** From the title into a new game; nothing asks on the way. */
    static void titleToMap() throws Exception {
        int asks = asks();
        GameDriver.waitUntil("title input", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.state() == 4 && GameDriver.getInt("introTick") >= 22; }
        }, 10000);
        GameDriver.chooseTitleEntry(0);
        GameDriver.waitState(100, 10000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 20000);
        GameDriver.finishScript();
        Thread.sleep(300);
        assertEquals("no ask at the title nor before the story point", asks, asks());
    }

    static Field billing(String name) throws Exception {
        return GameDriver.canvas.getClass().getClassLoader().loadClass("unnamed.Network").getField(name);
    }

    static int asks() throws Exception {
        return billing("asks").getInt(null);
    }

    static String lastPoint() throws Exception {
        return (String) billing("lastPoint").get(null);
    }

    static short[] story() throws Exception {
        return (short[]) GameDriver.get("eventValues");
    }

    static int[] bought() throws Exception {
        return (int[]) GameDriver.get("flags2");
    }

    static int gold() throws Exception {
        return GameDriver.getInt("gold");
    }

    static void openSuperShop() throws Exception {
        GameDriver.chooseSystemMenuRow(1);
        GameDriver.waitState(26, 5000);
    }

    static void leaveSuperShop() throws Exception {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(21, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 5000);
    }

    /** Job 2: at the story point the trial check asks once for the full game, is refused and sets the story back. */
    @Test
    public void a_trialCheckAsksOnlyAtItsStoryPoint() throws Exception {
        story()[2] = 5;
        story()[3] = story()[1];
        GameDriver.waitUntil("the trial check", new GameDriver.Check() { public boolean ok() throws Exception { return asks() > 0; } }, 5000);
        Thread.sleep(300);
        assertEquals("asked once", 1, asks());
        assertEquals("01", lastPoint());
        assertEquals("refused: the story is set back to variable 2", 5, story()[3]);
        assertEquals(0, bought()[1]);
        assertFalse(GameDriver.getBool("paused2"));

        // Back to the title and into a new game: quiet again.
        GameDriver.chooseSystemMenuRow(4);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(4, 10000);
        titleToMap();
        assertEquals(1, asks());
    }

    /** Job 1: each of the five offers asks for its own code and is refused; gold, items and flags stay. */
    @Test
    public void b_superShopOffersAreRefused() throws Exception {
        openSuperShop();
        String[] points = {"02", "05", "08", "07", "04"};
        int gold = gold(), items = GameDriver.listSize("consumableList"), asks = asks();
        String flags = Arrays.toString(bought());
        for (int i = 0; i < points.length; i++) {
            assertEquals(i, GameDriver.getInt("menuIndexB"));
            GameDriver.press(GameDriver.OK);
            assertEquals(asks + i + 1, asks());
            assertEquals(points[i], lastPoint());
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(26, GameDriver.state());
        assertEquals(gold, gold());
        assertEquals(items, GameDriver.listSize("consumableList"));
        assertEquals(flags, Arrays.toString(bought()));
        leaveSuperShop();
    }

    /** Job 4: "金钱不足" at the merchant is only a message while the game is not bought. */
    @Test
    public void c_notEnoughGoldOffersNoGold() throws Exception {
        final Object player = GameDriver.get("player");
        GameDriver.walk(GameDriver.UP, new GameDriver.Check() { public boolean ok() throws Exception { return ((Number) GameDriver.fieldOf(player, "groundY")).intValue() <= 150; } });
        GameDriver.walk(GameDriver.LEFT, new GameDriver.Check() { public boolean ok() throws Exception { return ((Number) GameDriver.fieldOf(player, "posX")).intValue() <= 182; } });
        for (int i = 0; i < 8 && GameDriver.state() != 23; i++) {
            GameDriver.press(GameDriver.OK);
        }
        GameDriver.waitState(23, 5000);
        GameDriver.press(GameDriver.RIGHT);
        int asks = asks();
        GameDriver.press(GameDriver.OK);
        assertEquals("金钱不足", GameDriver.closeMessages());
        assertEquals("no gold offered", asks, asks());
        assertEquals(0, gold());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.finishScript();
        GameDriver.waitState(10, 5000);
    }

    /** Job 3: 秒杀 is not open yet; the golden egg's hammer offer asks for code 8 and is refused. (Revive: BattleDefeatTest.) */
    @Test
    public void d_battlePurchasesWhileNotBought() throws Exception {
        GameDriver.fightFighter();
        int asks = asks();
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameDriver.battleInt("commandIndex"));
        GameDriver.press(GameDriver.OK);
        assertEquals("此功能稍后开启", GameDriver.closeMessages());
        assertEquals(asks, asks());

        GameDriver.winBattle();
        while (GameDriver.battleInt("resultStage") != 2) {
            GameDriver.press(GameDriver.OK);
        }
        GameDriver.closeMessages();
        int golden = GameDriver.battleInt("eggSlot");
        while (GameDriver.battleInt("eggCursor") != golden) {
            GameDriver.press(GameDriver.RIGHT);
        }
        int gold = gold(), hammers = GameDriver.listSize("consumableList");
        GameDriver.press(GameDriver.OK);
        assertTrue("the hammer offer", GameDriver.getBool("inOptions"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(asks + 1, asks());
        assertEquals("08", lastPoint());
        assertFalse(GameDriver.getBool("inOptions"));
        assertEquals(gold, gold());
        assertEquals(hammers, GameDriver.listSize("consumableList"));
        GameDriver.leaveVictory();
    }

    /** Job 5, with a paid answer: 双倍金钱 grants once, is written to the purchase store and read back as at start. */
    @Test
    public void e_purchaseRecordIsWrittenAndRead() throws Exception {
        openSuperShop();
        while (GameDriver.getInt("menuIndexB") != 4) {
            GameDriver.press(GameDriver.DOWN);
        }
        int gold = gold(), asks = asks();
        billing("paid").setBoolean(null, true);
        try {
            GameDriver.press(GameDriver.OK);
        } finally {
            billing("paid").setBoolean(null, false);
        }
        assertEquals(asks + 1, asks());
        assertEquals(gold + 1000, gold());
        assertEquals("购买成功！请注意存盘。", GameDriver.closeMessages());

        RecordStore store = RecordStore.openRecordStore("StoneAgeRPG2_SMS", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] saved = new int[8];
        for (int i = 0; i < 8; i++) {
            saved[i] = in.readInt();
        }
        store.closeRecordStore();
        assertEquals("written after the purchase", 1, saved[4]);

        bought()[4] = 0;
        GameDriver.call("loadRecords"); // as the constructor does at start
        assertEquals("read back", 1, bought()[4]);
        GameDriver.press(GameDriver.OK);
        assertEquals("此功能已购买。", GameDriver.closeMessages());
        assertEquals("granted once only", asks + 1, asks());
        assertEquals(gold + 1000, gold());
        leaveSuperShop();
    }
}
