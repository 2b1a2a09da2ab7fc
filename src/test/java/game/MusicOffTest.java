package game;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 3 of the music: with sound turned off at the start prompt, neither the title nor the map opens a player. */
public class MusicOffTest {
    @Test
    public void soundOffAtTheStartPlaysNothing() throws Exception {
        GameDriver.startToTitle(GameDriver.RIGHT_SOFT);
        GameDriver.chooseTitleEntry(0);
        GameDriver.waitState(100, 10000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 20000);
        assertNull("no player was ever made", GameDriver.get("players"));
    }
}
