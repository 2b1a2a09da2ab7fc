package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the logo, then the sound question; the left soft key turns sound on and goes on to the title. */
public class StartTest {
    @Test
    public void logoThenSoundQuestionThenTitle() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.state() == 1 || GameDriver.state() == 2);
        GameDriver.waitState(2, 10000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(4, 10000);
        assertTrue("sound on", GameDriver.getBool("soundOn"));
        assertEquals(0, GameDriver.getInt("titleCursor"));
    }
}
