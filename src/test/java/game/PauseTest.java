package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: when the emulator pauses the MIDlet the game shows its pause screen; the right soft key resumes. */
public class PauseTest {
    @Test
    public void pauseAppShowsPauseAndRightSoftResumes() throws Exception {
        GameDriver.startToTitle(GameDriver.LEFT_SOFT);
        GameDriver.midlet.getClass().getMethod("pauseApp", new Class[0]).invoke(GameDriver.midlet, new Object[0]);
        assertTrue(GameDriver.getBool("paused"));
        GameDriver.press(GameDriver.OK);
        assertTrue("other keys do not resume", GameDriver.getBool("paused"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(GameDriver.getBool("paused"));
        assertEquals(4, GameDriver.state());
    }
}
