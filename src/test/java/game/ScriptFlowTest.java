/*
 * Walks a new game to the elder of map 0 and runs his script to the end twice, checking the game
 * state each opcode leaves. The tests run in name order and share one game. The first talk records
 * gold, axes and meat beforehand and compares them afterwards. The second talk, made with the
 * elder's variable already set, must leave gold and story progress unchanged.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Script flow and rewards, through the elder of map 0 (kind 37 at (64,64), script 7 of /c.bin): a variable test
 * and its jump (opcodes 1, 2), variables (0), story progress (34), exp and gold (25), items of each kind (26),
 * mounts (27), taking an item, a piece of equipment and a mount back (29, 30, 31), the marker (10), the starting
 * object's action (4), and on a second talk the other branch (1 failing, 3, 35).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptFlowTest {
    @BeforeClass
    public static void newGame() throws Exception {
        GameDriver.newGameToMap();
    }

    /**
     * Reads a numeric field of the player by reflection, going through Number so that a byte,
     * short or int field all work.
     */
    static int player(String name) throws Exception {
        return ((Number) GameDriver.fieldOf(GameDriver.get("player"), name)).intValue();
    }

    /**
     * Sums countField over the entries of the named list whose idField equals id; with a null
     * countField it counts matching entries instead, as the bag keeps one entry per axe.
     */
    static int count(String list, String idField, int id, String countField) throws Exception {
        int n = 0;
        for (int i = 0; i < GameDriver.listSize(list); i++) {
            Object e = GameDriver.listGet(list, i);
            if (((Number) GameDriver.fieldOf(e, idField)).intValue() == id) {
                n += countField == null ? 1 : ((Number) GameDriver.fieldOf(e, countField)).intValue();
            }
        }
        return n;
    }

    /**
     * Presses OK next to the elder and waits up to 5 seconds for the dialog before checking the
     * speaker's name.
     */
    static void talkToElder() throws Exception {
        GameDriver.press(GameDriver.OK);
        GameDriver.waitUntil("the elder's talk", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getBool("dialogActive"); }
        }, 5000);
        assertEquals("长老", GameDriver.get("speakerName"));
    }

    @Test
    public void a_theElderGivesOnceAndKeepsSomeBack() throws Exception {
        // Walks up to y 64 and then left to x 90, which brings the elder at (64,64) into reach of
        // OK.
        GameDriver.walk(GameDriver.UP, new GameDriver.Check() { public boolean ok() throws Exception { return player("posY") <= 64; } });
        GameDriver.walk(GameDriver.LEFT, new GameDriver.Check() { public boolean ok() throws Exception { return player("posX") <= 90; } });
        // Gold, axes and meat are read before the talk so the checks below count only what the
        // script added.
        int gold = GameDriver.getInt("goldTarget");
        int axes = count("bag", "itemId", 0, null);
        int meat = count("consumableList", "id", 0, "count");
        talkToElder();
        assertTrue(new String(((char[][]) GameDriver.get("pageChars"))[0]).startsWith("孩子"));
        GameDriver.finishScript();

        short[] vars = (short[]) GameDriver.get("eventValues");
        assertEquals("the elder's variable", 1, vars[20]);
        assertEquals("story variable 0 opens pets, catalog and mounts", 32, vars[0]);
        assertEquals("story progress", 1, GameDriver.getInt("storyProgress"));
        assertEquals("gold", gold + 100, GameDriver.getInt("goldTarget"));
        // The script adds two axes and removes one, so the bag grows by a net one; meat is
        // likewise three in and one out, for a net two.
        assertEquals("two axes given, one taken", axes + 1, count("bag", "itemId", 0, null));
        assertEquals("the golden hammer", 1, count("consumableList", "id", 30, "count"));
        assertEquals("three meat given, one taken", meat + 2, count("consumableList", "id", 0, "count"));
        assertEquals("two bones", 2, count("materialList", "id", 0, "count"));
        assertEquals("the pet", 1, count("partyPets", "typeId", 0, null));
        assertEquals("mount 0 stays", 1, count("mountList", "id", 0, null));
        assertEquals("mount 1 taken back", 0, count("mountList", "id", 1, null));
        // The marker's x is checked here and its y on the next line.
        assertEquals("the marker at the warp east", 456, GameDriver.getInt("cursorX"));
        assertEquals(160, GameDriver.getInt("cursorY"));
        assertEquals("opcode 4 set the runner's action and went on", 1, GameDriver.actionOf(GameDriver.sceneSprite(7)));
    }

    @Test
    public void b_aSecondTalkTakesTheOtherBranch() throws Exception {
        // Relies on a_ having run first in the same game, so the gold read here already includes
        // the first gift.
        int gold = GameDriver.getInt("goldTarget");
        talkToElder();
        assertTrue(new String(((char[][]) GameDriver.get("pageChars"))[0]).startsWith("东边"));
        GameDriver.finishScript();
        assertEquals("no second gift", gold, GameDriver.getInt("goldTarget"));
        assertEquals(1, GameDriver.getInt("storyProgress"));
    }
}
