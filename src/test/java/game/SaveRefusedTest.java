/*
 * Drives a new game onto the map and picks the first system-menu row twice. With mapIndex forced
 * to 7 the code shows a refusal text box and never raises confirmSave. With mapIndex 0 the same
 * choice asks for confirmation, and backing out leaves state 21 with no save record written.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 (system menu, save): where the code refuses saving its message shows; back at the prompt saves nothing. */
public class SaveRefusedTest {
    @Test
    public void refusedMapShowsItsMessageAndBackSavesNothing() throws Exception {
        GameDriver.newGameToMap();
        GameDriver.set("mapIndex", new Integer(7));
        GameDriver.chooseSystemMenuRow(0);
        GameDriver.waitUntil("the refusal", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.get("textBoxLines") != null; }
        }, 5000);
        assertEquals("这里不能保存", ((String[]) GameDriver.get("textBoxLines"))[0]);
        assertFalse(GameDriver.getBool("confirmSave"));
        GameDriver.press(GameDriver.OK);
        assertFalse("OK closes the message", GameDriver.getBool("inSettings"));

        // The refusal is closed and the menu still sits on row 0, so the next OK retries the save,
        // now on map 0.
        GameDriver.set("mapIndex", new Integer(0));
        GameDriver.press(GameDriver.OK);
        assertTrue("the save asks first", GameDriver.getBool("confirmSave"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(GameDriver.getBool("confirmSave"));
        assertEquals(21, GameDriver.state());
        assertEquals(Boolean.FALSE, GameDriver.call("hasSaveRecord"));
    }
}
