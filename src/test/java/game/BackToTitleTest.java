/*
 * Checks that the system menu's back-to-title entry asks for confirmation first and clears the
 * player state on confirm. It also checks that a new game started afterwards keeps none of the old
 * gold, pets, items, consumables, materials, event values, flags or task tip.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 5: 回主菜单 asks, then resets the game to the title; a new game after it keeps nothing of the old one. */
public class BackToTitleTest {
    @Test
    public void backToTitleThenNewGameStartsClean() throws Exception {
        // Fills gold, a pet, an item, a consumable, a material, a task tip, one event value and
        // one flag, so each can be checked as cleared later.
        GameDriver.newGameToMap();
        GameDriver.set("gold", new Integer(900));
        GameDriver.call("addPet", new Integer(1), Boolean.FALSE, new Integer(3), new Integer(0));
        GameDriver.call("addItem", new Integer(3), Boolean.FALSE);
        GameDriver.call("addConsumable", new Integer(2), Boolean.FALSE, new Integer(5));
        GameDriver.call("addMaterial", new Integer(1), Boolean.FALSE, new Integer(4));
        GameDriver.call("showTaskTip", new Integer(0));
        ((short[]) GameDriver.get("eventValues"))[12] = 77;
        ((boolean[]) GameDriver.get("enabledFlags"))[5] = true;
        GameDriver.waitUntil("the task banner to close", new GameDriver.Check() {
            public boolean ok() throws Exception { return !GameDriver.getBool("bannerOpen"); }
        }, 10000);

        // Row 4 is the back-to-title entry, and state 21 is the confirmation shown before leaving.
        GameDriver.chooseSystemMenuRow(4);
        assertEquals("it asks first", 21, GameDriver.state());
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(4, 10000);
        assertNull(GameDriver.get("playerStats"));
        assertFalse(GameDriver.getBool("confirmExit"));

        GameDriver.waitUntil("title input", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getInt("introTick") >= 22; }
        }, 5000);
        GameDriver.chooseTitleEntry(0);
        GameDriver.waitState(100, 10000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 20000);
        assertEquals(0, GameDriver.getInt("gold"));
        // A fresh game holds exactly two bag entries, so the item added earlier must not survive.
        assertEquals("only the two starting items", 2, GameDriver.listSize("bag"));
        assertEquals(0, GameDriver.listSize("partyPets"));
        assertEquals(0, GameDriver.listSize("consumableList"));
        assertEquals(0, GameDriver.listSize("materialList"));
        assertEquals(0, ((short[]) GameDriver.get("eventValues"))[12]);
        assertFalse(((boolean[]) GameDriver.get("enabledFlags"))[5]);
        assertEquals(1, ((Number) GameDriver.fieldOf(GameDriver.get("playerStats"), "level")).intValue());
        assertEquals("no task tip of the old game", "", GameDriver.get("currentTip"));
    }
}
