/*
 * Stand-in for the outside SMS billing SDK, which cannot be had. It always answers unpaid:
 * submit returns false at once and shows nothing; record does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class Network {

    public static boolean submit(MIDlet midlet, Canvas canvas, String text, String gameId, String channel,
            String point, String version, int amount) {
        return false;
    }

    public static void record(String point, int result) {
    }
}
