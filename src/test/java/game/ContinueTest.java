/*
 * Plays a full save-and-continue round trip. First, Continue on the title with no save must show
 * the no-save text, and OK closes it. Next, a new game sets many kinds of state to marked values,
 * saves from the system menu, then spoils some of those values and quits to the title. After
 * Continue, every marked value is asserted, so any field that the save or load drops fails its own
 * check.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 2: Continue with no save says so; Continue after a save restores the saved map position, gold, hero, pets,
 * mounts, bag and story variables, not a new game's.
 */
public class ContinueTest {
    static Object of(Object o, String name) throws Exception {
        return GameDriver.fieldOf(o, name);
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) of(o, name)).intValue();
    }

    /**
     * Reads the list's backing elements array directly, so index i is the i-th stored entry.
     */
    static Object item(String list, int i) throws Exception {
        return ((Object[]) of(GameDriver.get(list), "elements"))[i];
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        GameDriver.startToTitle(GameDriver.RIGHT_SOFT);
        GameDriver.chooseTitleEntry(1);
        // Title entry 1 is Continue; with no save it opens text box state 4, whose first line is
        // checked.
        assertEquals("当前无可用进度", ((String[]) GameDriver.get("textBoxLines"))[0]);
        assertEquals(4, GameDriver.state());
        GameDriver.press(GameDriver.OK);

        // Entry 0 starts a new game; after state 100, RIGHT_SOFT leads on to the map.
        GameDriver.chooseTitleEntry(0);
        GameDriver.waitState(100, 10000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 20000);
        Object player = GameDriver.get("player");
        GameDriver.setOf(player, "posX", new Integer(208));
        GameDriver.setOf(player, "posY", new Integer(224));
        GameDriver.setOf(player, "groundY", new Integer(224));
        GameDriver.set("gold", new Integer(4321));
        // Raises the hero's level; after loading, level 5 is expected.
        GameDriver.call("upgradeLevel", new Integer(0), new Integer(4));
        Object hero = GameDriver.get("playerStats");
        GameDriver.setOf(hero, "exp", new Integer(33));
        GameDriver.setOf(hero, "hp", new Integer(7));
        GameDriver.call("addPet", new Integer(1), Boolean.FALSE, new Integer(3), new Integer(1));
        GameDriver.setOf(item("partyPets", 0), "hp", new Integer(5));
        GameDriver.call("addMount", new Integer(0), Boolean.FALSE);
        GameDriver.setOf(item("mountList", 0), "level", new Integer(2));
        GameDriver.setOf(item("mountList", 0), "exp", new Integer(9));
        GameDriver.call("addItem", new Integer(3), Boolean.FALSE);
        GameDriver.call("addConsumable", new Integer(2), Boolean.FALSE, new Integer(5));
        GameDriver.call("addMaterial", new Integer(1), Boolean.FALSE, new Integer(4));
        short[] vars = (short[]) GameDriver.get("eventValues");
        // Marked values that a new game would not have: variable 12 set to 77 and flag 5 set true.
        vars[12] = 77;
        ((boolean[]) GameDriver.get("enabledFlags"))[5] = true;

        // Pause so the announcement box can open before the loop below tests inSettings and
        // presses OK to close it.
        Thread.sleep(300);
        // the new mount's fang is announced in a message box; OK closes it
        while (GameDriver.getBool("inSettings")) {
            GameDriver.press(GameDriver.OK);
        }
        // System menu row 0 saves; the wait for the banner to close makes sure the save has
        // finished before anything is changed.
        GameDriver.chooseSystemMenuRow(0);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(10, 5000);
        GameDriver.waitUntil("the saved banner to close", new GameDriver.Check() {
            public boolean ok() throws Exception { return !GameDriver.getBool("bannerOpen"); }
        }, 10000);
        // Overwritten after the save, so the checks can only pass if loading restores 4321 and 77
        // from the save.
        GameDriver.set("gold", new Integer(1));
        vars[12] = 1;

        // Row 4 quits to the title, which takes input only once introTick reaches 22.
        GameDriver.chooseSystemMenuRow(4);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(4, 10000);
        GameDriver.waitUntil("title input", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getInt("introTick") >= 22; }
        }, 5000);
        GameDriver.chooseTitleEntry(1);
        GameDriver.waitState(10, 20000);

        // The player and stats objects are fetched again, since the loaded game need not reuse the
        // objects read before the save.
        player = GameDriver.get("player");
        assertEquals(208, num(player, "posX"));
        assertEquals(224, num(player, "posY"));
        assertEquals(0, GameDriver.getInt("mapIndex"));
        assertEquals(4321, GameDriver.getInt("gold"));
        hero = GameDriver.get("playerStats");
        assertEquals(5, num(hero, "level"));
        assertEquals(33, num(hero, "exp"));
        assertEquals(7, num(hero, "hp"));
        assertEquals(1, GameDriver.listSize("partyPets"));
        Object pet = item("partyPets", 0);
        assertEquals(1, num(pet, "typeId"));
        assertEquals(3, num(pet, "level"));
        assertEquals(5, num(pet, "hp"));
        assertEquals(1, num(pet, "personality"));
        assertEquals(1, GameDriver.listSize("mountList"));
        assertEquals(2, num(item("mountList", 0), "level"));
        assertEquals(9, num(item("mountList", 0), "exp"));
        // The bag must hold three entries, with the added item 3 at index 2.
        assertEquals(3, GameDriver.listSize("bag"));
        assertEquals(3, num(item("bag", 2), "itemId"));
        assertEquals(5, num(item("consumableList", 0), "count"));
        assertEquals(4, num(item("materialList", 0), "count"));
        assertEquals(77, ((short[]) GameDriver.get("eventValues"))[12]);
        assertTrue(((boolean[]) GameDriver.get("enabledFlags"))[5]);
    }
}
