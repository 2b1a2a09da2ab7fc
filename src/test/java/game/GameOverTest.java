package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 6: script opcode 21 (here the fighter's script) shows the game-over screen (state 13); OK leads to the title. */
public class GameOverTest {
    static int player(String name) throws Exception {
        return ((Number) GameDriver.fieldOf(GameDriver.get("player"), name)).intValue();
    }

    @Test
    public void opcode21ShowsGameOverAndOkLeadsToTheTitle() throws Exception {
        GameDriver.newGameToMap();
        short[] ids = (short[]) GameDriver.get("scriptIds");
        short[][][] scripts = (short[][][]) GameDriver.get("scripts");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == 2) {
                scripts[i] = new short[][] {{21}, {-1}};
            }
        }
        // From (240,240) up to the fighter's row, then right until his talk box (±24 around (320,144)) reaches.
        GameDriver.walk(GameDriver.UP, new GameDriver.Check() { public boolean ok() throws Exception { return player("groundY") <= 150; } });
        GameDriver.walk(GameDriver.RIGHT, new GameDriver.Check() { public boolean ok() throws Exception { return player("posX") >= 298; } });
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(13, 5000);
        Thread.sleep(500);
        assertEquals("the game-over screen waits for OK", 13, GameDriver.state());
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(4, 5000);
        assertNull(GameDriver.get("playerStats"));
    }
}
