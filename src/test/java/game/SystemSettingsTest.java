package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: 游戏设置 in the system menu turns the sound on and off; back returns to the system menu, then the map. */
public class SystemSettingsTest {
    @Test
    public void soundTogglesFromTheSystemMenu() throws Exception {
        GameDriver.newGameToMap();
        assertFalse(GameDriver.getBool("soundOn"));
        GameDriver.chooseSystemMenuRow(2);
        GameDriver.waitState(7, 5000);
        GameDriver.press(GameDriver.OK);
        assertTrue(GameDriver.getBool("soundOn"));
        GameDriver.press(GameDriver.OK);
        assertFalse(GameDriver.getBool("soundOn"));
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(21, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 5000);
        assertTrue("the setting stays", GameDriver.getBool("soundOn"));
    }
}
