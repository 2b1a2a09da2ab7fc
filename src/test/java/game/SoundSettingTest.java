package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the sound setting from the title toggles sound on and off; back returns to the title. */
public class SoundSettingTest {
    @Test
    public void okTogglesSound() throws Exception {
        GameDriver.startToTitle(GameDriver.RIGHT_SOFT);
        GameDriver.chooseTitleEntry(2);
        GameDriver.waitState(7, 5000);
        assertFalse(GameDriver.getBool("soundOn"));
        GameDriver.press(GameDriver.OK);
        assertTrue(GameDriver.getBool("soundOn"));
        GameDriver.press(GameDriver.OK);
        assertFalse(GameDriver.getBool("soundOn"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(4, 5000);
    }
}
