package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1 and 2 of the music, with sound turned on at the start prompt: the game's own MMAPI players.
 * Where there is no sound card the tune runs only with ALSA_CONFIG_PATH on an ALSA null output (pom.xml sets it).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    @BeforeClass
    public static void soundOn() throws Exception {
        GameDriver.startToTitle(GameDriver.LEFT_SOFT);
    }

    static int trackState() throws Exception {
        Player player = ((Player[]) GameDriver.get("players"))[GameDriver.getInt("currentTrack")];
        return player == null ? -1 : player.getState();
    }

    @Test
    public void a_titleAndMapLoopTheirTrackAndTheSettingStopsAndRestartsIt() throws Exception {
        assertEquals(0, GameDriver.getInt("currentTrack"));
        assertEquals("loops for ever", -1, GameDriver.getInt("currentLoops"));
        assertEquals(Player.STARTED, trackState());
        GameDriver.waitUntil("the tune to run", new GameDriver.Check() {
            public boolean ok() throws Exception { return ((Player[]) GameDriver.get("players"))[0].getMediaTime() > 0; }
        }, 3000);

        GameDriver.chooseTitleEntry(2);
        GameDriver.waitState(7, 5000);
        GameDriver.press(GameDriver.OK);
        assertFalse(GameDriver.getBool("soundOn"));
        assertEquals("sound off stops it", Player.PREFETCHED, trackState());
        GameDriver.press(GameDriver.OK);
        assertEquals("sound on starts it again", Player.STARTED, trackState());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(4, 5000);

        GameDriver.chooseTitleEntry(0);
        GameDriver.waitState(100, 10000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 20000);
        // The tune lasts 3 s: still started well after that, it has looped (a finished player closes).
        Thread.sleep(4000);
        assertEquals(0, GameDriver.getInt("currentTrack"));
        assertEquals("the map plays on", Player.STARTED, trackState());
    }

    @Test
    public void b_pauseStopsTheMusicAndResumeRestartsIt() throws Exception {
        GameDriver.midlet.getClass().getMethod("pauseApp", new Class[0]).invoke(GameDriver.midlet, new Object[0]);
        assertEquals(Player.PREFETCHED, trackState());
        GameDriver.midlet.getClass().getMethod("startApp", new Class[0]).invoke(GameDriver.midlet, new Object[0]);
        assertTrue(GameDriver.getBool("paused"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(GameDriver.getBool("paused"));
        assertEquals(Player.STARTED, trackState());
    }
}
