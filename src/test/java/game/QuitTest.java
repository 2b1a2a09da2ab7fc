package game;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 5: quit asks for confirmation; back keeps the game, the left soft key ends the MIDlet. */
public class QuitTest {
    @Test
    public void confirmationThenMidletEnds() throws Exception {
        GameDriver.startToTitle(GameDriver.RIGHT_SOFT);
        GameDriver.chooseTitleEntry(5);
        GameDriver.waitState(9, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(4, 5000);
        GameDriver.waitUntil("title input", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getInt("introTick") >= 22; }
        }, 5000);
        GameDriver.chooseTitleEntry(5);
        GameDriver.waitState(9, 5000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        // Main.quit() drops the canvas and tells the emulator the MIDlet is destroyed.
        GameDriver.waitUntil("quit", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.midlet.getClass().getField("canvas").get(null) == null; }
        }, 5000);
        assertNull(GameDriver.midlet.getClass().getField("canvas").get(null));
    }
}
