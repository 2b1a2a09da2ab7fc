package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Test-only double of the billing stand-in in stubs/, seen by the game only when a test puts the test classes ahead
 * of the game's on the emulator's class path (PurchaseTest). Like the stand-in it answers unpaid, unless a test sets
 * {@code paid}; it counts the asks so that a test can see the program ask.
 */
public final class Network {
    public static boolean paid;
    public static int asks;
    public static String lastPoint;

    public static boolean submit(MIDlet midlet, Canvas canvas, String text, String gameId, String channel,
            String point, String version, int amount) {
        asks++;
        lastPoint = point;
        return paid;
    }

    public static void record(String point, int result) {
    }
}
