/*
 * Drives the title menu through GameDriver: it reaches the title answering the sound question with
 * the right soft key, then checks that the cursor wraps both ways and that OK leaves the menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 2: the title menu's six entries; up and down move and wrap, OK chooses. */
public class TitleMenuTest {
    @Test
    public void upAndDownWrapAndOkChooses() throws Exception {
        GameDriver.startToTitle(GameDriver.RIGHT_SOFT);
        assertFalse("the right soft key answers no to sound", GameDriver.getBool("soundOn"));
        GameDriver.press(GameDriver.UP);
        // From entry 0, up wraps to entry 5, and the three downs below go 5, 0, 1, 2.
        assertEquals(5, GameDriver.getInt("titleCursor"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, GameDriver.getInt("titleCursor"));
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(7, 5000);
    }
}
