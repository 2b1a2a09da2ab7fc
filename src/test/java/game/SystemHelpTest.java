package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: 游戏帮助 in the system menu shows the help pages; back returns to the system menu. */
public class SystemHelpTest {
    @Test
    public void helpFromTheSystemMenu() throws Exception {
        GameDriver.newGameToMap();
        GameDriver.chooseSystemMenuRow(3);
        GameDriver.waitState(6, 5000);
        int pages = GameDriver.getInt("menuCount");
        assertTrue("help has pages", pages >= 1);
        assertEquals(0, GameDriver.getInt("actionState"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1 % pages, GameDriver.getInt("actionState"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(21, 5000);
    }
}
