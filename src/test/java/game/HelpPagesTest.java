/*
 * Opens help (title entry 3, state 6) and about (entry 4, state 5), where actionState is the page
 * shown and LEFT and RIGHT turn it with wrap-around; the right soft key returns to the title
 * (state 4).
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: help and about show paged texts; left/right turn the pages, back returns to the title. */
public class HelpPagesTest {
    @Test
    public void pagesTurnAndBackReturns() throws Exception {
        GameDriver.startToTitle(GameDriver.RIGHT_SOFT);
        GameDriver.chooseTitleEntry(3);
        GameDriver.waitState(6, 5000);
        int pages = GameDriver.getInt("menuCount");
        assertTrue("help has pages", pages >= 1);
        assertEquals(0, GameDriver.getInt("actionState"));
        GameDriver.press(GameDriver.RIGHT);
        // With a single page, 1 % pages is 0 because RIGHT wraps; otherwise two LEFTs from page 1
        // wrap round to the last page.
        assertEquals(1 % pages, GameDriver.getInt("actionState"));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(pages - 1, GameDriver.getInt("actionState"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(4, 5000);

        // Back on the title, keys are ignored until introTick reaches 22 again.
        GameDriver.waitUntil("title input", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getInt("introTick") >= 22; }
        }, 5000);
        GameDriver.chooseTitleEntry(4);
        GameDriver.waitState(5, 5000);
        assertEquals(0, GameDriver.getInt("actionState"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(4, 5000);
    }
}
