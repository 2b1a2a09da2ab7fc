/*
 * Drives the merchant's shop in one shared game, reading selection, gold and lists by reflection
 * and prices from painted pixels. The class set-up walks the hero next to the merchant, and each
 * test calls openShop, which presses OK through his talk until state 23 appears. Tests set gold to
 * a fixed amount, so each price check is an exact subtraction. Most tests end with dismissMessages
 * so that queued message boxes do not swallow the next test's key presses. The back test leaves
 * the shop and lets the merchant's script go on to storage.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 13: the merchant's script (talk, opcode 32 shop 0, opcode 33 storage) opens the shop (state 23) stocked from
 * stage 0 of the shop tables: consumables 0 (price 3), 3 (5), 6 (10); equipment 0 (8), 1 (20), 2 (32), 24 (6), 25 (17),
 * 26 (28); materials 0 (2), 3 (2), 6 (2), 9 (2); prices are shown and charged ×10. One game serves all tests: each
 * starts from the shop, opening it through the merchant when it is closed.
 */
public class ShopTest {
    @BeforeClass
    public static void walkToMerchant() throws Exception {
        GameDriver.newGameToMap();
        // From (240,240) up to the merchant's row, then left until his talk box (±24 around (160,144)) reaches.
        GameDriver.walk(GameDriver.UP, new GameDriver.Check() { public boolean ok() throws Exception { return player("groundY") <= 150; } });
        GameDriver.walk(GameDriver.LEFT, new GameDriver.Check() { public boolean ok() throws Exception { return player("posX") <= 182; } });
    }

    @Test
    public void browseTabsRowsPricesAndDescription() throws Exception {
        openShop();
        tab(1);
        // Switching tabs resets the row to 0.
        assertEquals(0, GameDriver.getInt("selectedRow"));
        assertArrayEquals("equipment 0, 1, 2, 24 at 80, 200, 320, 60", new int[] {2, 3, 3, 2}, priceDigits());
        // Equipment has six rows but only four show, so selecting row 5 scrolls the view to rows 2
        // to 5.
        row(5);
        assertArrayEquals("scrolled: 2, 24, 25, 26 at 320, 60, 170, 280", new int[] {3, 2, 3, 3}, priceDigits());
        assertEquals("the description is the selected row's", 26, ((Number) GameDriver.fieldOf(GameDriver.get("selectedEquipment"), "itemId")).intValue());
        GameDriver.press(GameDriver.DOWN);
        assertEquals("down wraps to the top", 0, GameDriver.getInt("selectedRow"));
        GameDriver.press(GameDriver.UP);
        assertEquals("up wraps to the bottom", 5, GameDriver.getInt("selectedRow"));
        tab(0);
        assertEquals("a new tab starts at its first row", 0, GameDriver.getInt("selectedRow"));
        assertArrayEquals("consumables 0, 3, 6 at 30, 50, 100 and an empty fourth row", new int[] {2, 2, 3, 0}, priceDigits());
        tab(2);
        row(3);
        // The materials tab's row 3 holds material 9.
        assertEquals(9, selectedItemId());
        assertArrayEquals("materials 0, 3, 6, 9 at 20 each", new int[] {2, 2, 2, 2}, priceDigits());
    }

    @Test
    public void buyConsumablesAndMaterialsByQuantity() throws Exception {
        openShop();
        // A fixed 1000 gold makes each charge an exact subtraction.
        GameDriver.set("gold", new Integer(1000));
        tab(0);
        row(1);
        int had = count("consumableList", 3);
        GameDriver.press(GameDriver.OK);
        assertTrue("the quantity dialog opens", GameDriver.getBool("inBuyDialog"));
        // The quantity starts at 1 and each right press adds one, so two presses give 3.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(3, GameDriver.getInt("quantity"));
        GameDriver.press(GameDriver.OK);
        // Consumable 3 costs 5, times 3 bought, times 10: 150, and 1000 − 150 = 850.
        assertEquals("5 x 3 x 10", 850, GameDriver.getInt("gold"));
        assertEquals(had + 3, count("consumableList", 3));
        dismissMessages();

        tab(2);
        row(1);
        had = count("materialList", 3);
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.OK);
        // Material 3 costs 2, times 2 bought, times 10: 40, and 850 − 40 = 810.
        assertEquals("2 x 2 x 10", 810, GameDriver.getInt("gold"));
        assertEquals(had + 2, count("materialList", 3));
        dismissMessages();
        // Buying keeps the player in the shop, state 23.
        assertEquals(23, GameDriver.state());
    }

    @Test
    public void buyEquipmentAfterConfirmingItsPrice() throws Exception {
        openShop();
        GameDriver.set("gold", new Integer(1000));
        tab(1);
        row(1);
        // Equipment is bought one piece at a time: OK asks for confirmation at the price shown and
        // charged, 20 × 10 = 200.
        int bagSize = ((Number) GameDriver.fieldOf(GameDriver.get("bag"), "size")).intValue();
        GameDriver.press(GameDriver.OK);
        assertTrue(GameDriver.getBool("actionRequested"));
        assertArrayEquals(new String[] {"确认买入？", "买入价：200"}, (String[]) GameDriver.get("messageLines"));
        // The left soft key confirms; the new piece is appended at the old bag size.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertFalse(GameDriver.getBool("actionRequested"));
        assertEquals(800, GameDriver.getInt("gold"));
        Object bag = GameDriver.get("bag");
        assertEquals(bagSize + 1, ((Number) GameDriver.fieldOf(bag, "size")).intValue());
        Object bought = ((Object[]) GameDriver.fieldOf(bag, "elements"))[bagSize];
        assertEquals(1, ((Number) GameDriver.fieldOf(bought, "itemId")).intValue());
        dismissMessages();
    }

    @Test
    public void notEnoughGoldChangesNothing() throws Exception {
        openShop();
        // With 50 gold, two of consumable 0 at 30 each cost 60, more than the player has.
        GameDriver.set("gold", new Integer(50));
        tab(0);
        int had = count("consumableList", 0);
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.OK);
        assertEquals("金钱不足", message());
        assertEquals(50, GameDriver.getInt("gold"));
        assertEquals(had, count("consumableList", 0));
        dismissMessages();

        // Equipment 0 on row 0 costs 80, so the refusal comes before any confirmation.
        tab(1);
        int bagSize = ((Number) GameDriver.fieldOf(GameDriver.get("bag"), "size")).intValue();
        GameDriver.press(GameDriver.OK);
        assertEquals("金钱不足", message());
        assertFalse("no confirmation", GameDriver.getBool("actionRequested"));
        assertEquals(50, GameDriver.getInt("gold"));
        assertEquals(bagSize, ((Number) GameDriver.fieldOf(GameDriver.get("bag"), "size")).intValue());
        dismissMessages();
    }

    @Test
    public void backReturnsToTheMapAndTheScriptGoesOnToStorage() throws Exception {
        openShop();
        // The right soft key leaves the shop, and the merchant's script goes on to its storage
        // step.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 5000);
        assertEquals("the storage step follows (no pet stored)", "仓库无宠物.", message());
        dismissMessages();
        assertEquals(10, GameDriver.state());
    }

    // ── helpers ──

    static int player(String name) throws Exception {
        // Reads a numeric field of the player through Number.
        return ((Number) GameDriver.fieldOf(GameDriver.get("player"), name)).intValue();
    }

    /** Opens the shop through the merchant (the player stands by him) unless it is open. */
    static void openShop() throws Exception {
        // Pending message boxes are cleared first so that they do not consume the OK presses meant
        // for the merchant.
        dismissMessages();
        // At most 8 OK presses step through the merchant's talk, stopping as soon as the shop's
        // state 23 appears.
        for (int i = 0; i < 8 && GameDriver.state() != 23; i++) {
            GameDriver.press(GameDriver.OK);
        }
        GameDriver.waitState(23, 3000);
    }

    static void tab(int t) throws Exception {
        // Steps right or left one tab at a time until tabIndex equals t.
        while (GameDriver.getInt("tabIndex") != t) {
            GameDriver.press(GameDriver.getInt("tabIndex") < t ? GameDriver.RIGHT : GameDriver.LEFT);
        }
    }

    static void row(int r) throws Exception {
        // Rows wrap, so up to 10 down presses reach any of the six rows; the assert catches a row
        // the tab does not have.
        for (int i = 0; i < 10 && GameDriver.getInt("selectedRow") != r; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(r, GameDriver.getInt("selectedRow"));
    }

    static int selectedItemId() throws Exception {
        // A frame is painted before selectedEntry is read, so the value matches the current tab
        // and row.
        paint();
        return ((Number) GameDriver.fieldOf(GameDriver.get("selectedEntry"), "id")).intValue();
    }

    /**
     * Walks the backing array only up to size and sums the count of each entry with the given id.
     */
    static int count(String list, int id) throws Exception {
        Object l = GameDriver.get(list);
        Object[] e = (Object[]) GameDriver.fieldOf(l, "elements");
        int n = 0;
        for (int i = 0; i < ((Number) GameDriver.fieldOf(l, "size")).intValue(); i++) {
            if (((Number) GameDriver.fieldOf(e[i], "id")).intValue() == id) {
                n += ((Number) GameDriver.fieldOf(e[i], "count")).intValue();
            }
        }
        return n;
    }

    /** Waits for the queued message box and returns its first line. */
    static String message() throws Exception {
        // inSettings is true while a message box is on screen; the wait allows 3 seconds.
        GameDriver.waitUntil("a message box", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.getBool("inSettings"); } }, 3000);
        return ((String[]) GameDriver.get("textBoxLines"))[0];
    }

    static void dismissMessages() throws Exception {
        // The pauses give queued messages time to appear; the loop runs until no box shows and the
        // queue is empty.
        Thread.sleep(200);
        while (GameDriver.getBool("inSettings") || ((Number) GameDriver.fieldOf(GameDriver.get("messageQueue"), "size")).intValue() > 0) {
            message();
            GameDriver.press(GameDriver.OK);
            Thread.sleep(200);
        }
    }

    static int[] paint() throws Exception {
        // Paints the canvas into an offscreen 320×240 image by calling its paint reflectively and
        // returns the pixels row by row.
        Image img = Image.createImage(320, 240);
        GameDriver.canvas.getClass().getMethod("paint", new Class[] {Graphics.class}).invoke(GameDriver.canvas, new Object[] {img.getGraphics()});
        int[] rgb = new int[320 * 240];
        img.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        return rgb;
    }

    /**
     * Paints the screen and reads the four rows: each price ends at x 223, drawn in 6-pixel digits from image 31 (of
     * one colour); returns the digit count of each row (0 where the row shows no price).
     */
    static int[] priceDigits() throws Exception {
        int[] rgb = paint();
        int[] digits = new int[4];
        for (int r = 0; r < 4; r++) {
            // The four visible rows are read at y 57, 74, 91 and 108.
            int y = 57 + r * 17;
            int colour = rgb[y * 320 + 222];
            int x = 222;
            // Scans left from x 222 while pixels keep the price colour; for three digits, x stops
            // at 205.
            while (rgb[y * 320 + x - 1] == colour) {
                x--;
            }
            int rowBackground = rgb[y * 320 + 160];
            // A row whose pixel at x 222 matches its background at x 160 has no price; otherwise,
            // for example, (223 − 205) / 6 gives 3 digits.
            digits[r] = colour == rowBackground ? 0 : (223 - x) / 6;
        }
        return digits;
    }
}
