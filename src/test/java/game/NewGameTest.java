/*
 * Plays a fresh game from the title into state 10, saves through the in-game menu, quits to the
 * title and takes Continue, which must bring back playerStats on mapIndex 0. Each key press waits
 * on a state number or a condition first, so that it reaches the intended screen.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** New Game plays the opening cutscene into the field; a save made there is what Continue loads. */
public class NewGameTest {
    @Test
    public void newGameSaveAndContinue() throws Exception {
        GameDriver.startToTitle(GameDriver.RIGHT_SOFT);
        GameDriver.chooseTitleEntry(0);
        GameDriver.waitState(100, 10000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 20000);
        assertNotNull("the player exists", GameDriver.get("playerStats"));

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(21, 5000);
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(10, 5000);
        // bannerOpen must be false before the menu is opened again, and the wait allows up to 10 s
        // for it.
        GameDriver.waitUntil("the saved banner to close", new GameDriver.Check() {
            public boolean ok() throws Exception { return !GameDriver.getBool("bannerOpen"); }
        }, 10000);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(21, 5000);
        // Steps by the cursor's value rather than by a fixed press count, so it works wherever the
        // cursor starts.
        while (GameDriver.getInt("menuCursor") != 4) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(4, 10000);
        // Reaching state 4 is not enough: the title also needs introTick of at least 22 before
        // chooseTitleEntry.
        GameDriver.waitUntil("title input", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getInt("introTick") >= 22; }
        }, 5000);
        GameDriver.chooseTitleEntry(1);
        GameDriver.waitState(10, 20000);
        assertNotNull(GameDriver.get("playerStats"));
        assertEquals(0, GameDriver.getInt("mapIndex"));
    }
}
