package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Job 6, from a battle: the hero falls in the fighter's battle and the revive offer is refused; the game-over screen
 * shows and OK leads to the title through the whole reset, with no error though the battle dropped the map's sprites.
 */
public class LostBattleTest {
    static int player(String name) throws Exception {
        return ((Number) GameDriver.fieldOf(GameDriver.get("player"), name)).intValue();
    }

    @Test
    public void lostBattleShowsGameOverThenTheTitle() throws Exception {
        GameDriver.newGameToMap();
        GameDriver.walk(GameDriver.UP, new GameDriver.Check() { public boolean ok() throws Exception { return player("groundY") <= 150; } });
        GameDriver.walk(GameDriver.RIGHT, new GameDriver.Check() { public boolean ok() throws Exception { return player("posX") >= 298; } });
        for (int i = 0; i < 10 && GameDriver.state() != 24; i++) {
            GameDriver.press(GameDriver.OK);
        }
        GameDriver.waitState(24, 5000);
        // The hero falls: 0 HP and the battle's revive offer (its state 15), as the last blow leaves them.
        GameDriver.setOf(GameDriver.get("playerStats"), "hp", new Integer(0));
        GameDriver.setOf(GameDriver.get("battleScreen"), "state", new Integer(15));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(13, 5000);

        // The frame loop prints and swallows what the reset throws; catch that print.
        PrintStream err = System.err;
        ByteArrayOutputStream caught = new ByteArrayOutputStream();
        System.setErr(new PrintStream(caught, true));
        try {
            GameDriver.press(GameDriver.OK);
            GameDriver.waitState(4, 5000);
            Thread.sleep(300);
        } finally {
            System.setErr(err);
        }
        assertEquals("no error in the reset", "", caught.toString());
        assertNull(GameDriver.get("playerStats"));
    }
}
