/*
 * Plays one New Game through the in-game menu and its screens, one test per job, all on the single
 * game started in newGame. The tests run in name order, a_ to f_, because each builds on what
 * earlier ones left: the 金斧子 worn in b_ is swapped in e_, and the elder's talk in c_ opens the
 * screens that d_ to f_ use. Every test starts on the map (state 10) and backs out to it with the
 * right soft key, one state at a time, so the next one can open the menu again. The helpers read
 * the hero's stats, worn items and bag lists by reflection through GameDriver.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 12: the in-game menu (state 15) and its hero screens, played from New Game. The hero starts with weapon 0
 * (石斧, attack 6) and armour 24 (布兜) worn. The elder of map 0 (64,64) opens pets, mounts and catalog (story
 * variable 0 = 32) and gives a pet (咕噜牛), a mount (魔龙), 里脊肉, 金锤, 冷静果实, 防御种子, 石斧 and 兽骨; a few more pieces come from
 * the game's own adders. One game serves the jobs, in the order of the methods.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Runs once for the whole class, so items added, gold, the worn weapon and the story variable
     * carry over from one test to the next.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        GameDriver.newGameToMap();
    }

    /**
     * The hero's stats record; the map sprite is the separate "player" field.
     */
    static Object hero() throws Exception {
        return GameDriver.get("playerStats");
    }

    static int heroInt(String name) throws Exception {
        return ((Number) GameDriver.fieldOf(hero(), name)).intValue();
    }

    /**
     * Read through getAttack rather than a field, so the value includes the worn weapon: 6 with
     * 石斧, 10 with 金斧子.
     */
    static int attack() throws Exception {
        return ((Number) GameDriver.callOf(hero(), "getAttack")).intValue();
    }

    /**
     * The field names a worn-item slot such as wornWeapon or wornArmour; the itemId of its object
     * tells which piece is worn.
     */
    static int itemId(String field) throws Exception {
        return ((Number) GameDriver.fieldOf(GameDriver.get(field), "itemId")).intValue();
    }

    static int player(String name) throws Exception {
        return ((Number) GameDriver.fieldOf(GameDriver.get("player"), name)).intValue();
    }

    static int intOf(Object o, String name) throws Exception {
        return ((Number) GameDriver.fieldOf(o, name)).intValue();
    }

    /** Moves the bag cursor down (wrapping) to the first entry of the tab's list with this id. */
    static void selectRow(String list, String idField, int id) throws Exception {
        // First finds the row index of the wanted id in the list, then moves the bag cursor there,
        // so the id must be present in the list.
        int row = 0;
        while (intOf(GameDriver.listGet(list, row), idField) != id) {
            row++;
        }
        // DOWN wraps at the end of the list, so at most 10 presses reach any row of a short list;
        // the assert fails if the cursor never arrives.
        for (int i = 0; i < 10 && GameDriver.getInt("bagCursor") != row; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(row, GameDriver.getInt("bagCursor"));
    }

    @Test
    public void a_menuScrollsOverFiveEntriesKeepsLockedOnesClosedAndBackReturnsToTheMap() throws Exception {
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(15, 5000);
        assertEquals(0, GameDriver.getInt("mainMenuCursor"));
        // With five entries, UP from 0 wraps to the last one, 4, and DOWN wraps back to 0.
        GameDriver.press(GameDriver.UP);
        assertEquals("up wraps to 图鉴", 4, GameDriver.getInt("mainMenuCursor"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals("down wraps to 人物", 0, GameDriver.getInt("mainMenuCursor"));
        // The second DOWN lands on entry 1, pets; before the elder's talk, OK only shows the
        // locked notice and the menu stays in state 15.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.OK);
        assertEquals("pets are locked before the story opens them", "此功能稍后开启", GameDriver.closeMessages());
        assertEquals(15, GameDriver.state());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 5000);
    }

    @Test
    public void b_characterShowsTheHeroAndChangesTheWeapon() throws Exception {
        // Gives the hero a second weapon, id 1, so the equipment tab has an unworn one to offer.
        GameDriver.call("addItem", new Integer(1), Boolean.FALSE);
        GameDriver.chooseGameMenuEntry(0);
        GameDriver.waitState(16, 5000);
        assertEquals("weapon 石斧", 0, itemId("wornWeapon"));
        assertEquals("armour 布兜", 24, itemId("wornArmour"));
        int before = attack();
        // The first OK opens the change/cancel submenu on the hero screen; the second chooses 更换
        // and enters the bag (state 20) on its equipment tab.
        GameDriver.press(GameDriver.OK);
        assertTrue("更换/取消", GameDriver.getBool("submenuOpen"));
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(20, 5000);
        assertEquals("the equipment tab", 1, GameDriver.getInt("tabIndex"));
        // 石斧 and the armour are both worn, so weapon 1 is the only piece listed.
        assertEquals("only the unworn weapon is offered", 1, GameDriver.listSize("filteredEquipment"));
        // Two OKs choose the row and wear it; the piece taken off takes its place in the list, as
        // row 0 shows next.
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        assertEquals("金斧子 is worn", 1, itemId("wornWeapon"));
        assertEquals("attack 6 -> 10", before + 4, attack());
        assertEquals("石斧 goes back to the list", 0, ((Number) GameDriver.fieldOf(GameDriver.listGet("filteredEquipment", 0), "itemId")).intValue());
        // Each right soft key backs out one state: bag 20, hero screen 16, menu 15, map 10.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(16, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(15, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 5000);
    }

    @Test
    public void c_theElderOpensPetsMountsAndCatalog() throws Exception {
        // The elder stands at (64,64): the hero walks up to that row, then left until he is within
        // talking reach.
        GameDriver.walk(GameDriver.UP, new GameDriver.Check() { public boolean ok() throws Exception { return player("posY") <= 64; } });
        GameDriver.walk(GameDriver.LEFT, new GameDriver.Check() { public boolean ok() throws Exception { return player("posX") <= 90; } });
        GameDriver.press(GameDriver.OK);
        GameDriver.waitUntil("the elder's talk", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.getBool("dialogActive"); } }, 5000);
        GameDriver.finishScript();
        // The elder's script sets story variable 0 to 32, the value that opens pets, mounts and
        // catalog.
        assertEquals(32, ((short[]) GameDriver.get("eventValues"))[0]);
        // Entry 1 now opens the pets screen (state 18) instead of the locked notice.
        GameDriver.chooseGameMenuEntry(1);
        GameDriver.waitState(18, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(15, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 5000);
    }

    @Test
    public void d_mountsPreviewAndRideThenDismount() throws Exception {
        // The mount's skill gift shows as a message, which is closed here before the menu opens.
        GameDriver.call("addMount", new Integer(2), Boolean.FALSE);
        assertEquals("a mount brings its skill to the hero", "狼牙学会了极速风暴", GameDriver.closeMessages());
        GameDriver.chooseGameMenuEntry(2);
        GameDriver.waitState(19, 5000);
        // The preview sprite's type is the riding form of the mount under the cursor: 20 for row
        // 0, then 22 for row 1 after RIGHT.
        assertEquals("the preview is 魔龙's riding form", 20, intOf(GameDriver.get("petSprite"), "type"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.getInt("cursorIndex"));
        assertEquals("狮鹫翼龙's form", 22, intOf(GameDriver.get("petSprite"), "type"));
        // OK on a mount that is not ridden rides it: playerForm becomes 22, and the map sprite
        // takes that type once back on the map.
        GameDriver.press(GameDriver.OK);
        assertEquals(22, GameDriver.getInt("playerForm"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(15, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 5000);
        assertEquals("the hero rides on the map", 22, intOf(GameDriver.get("player"), "type"));
        GameDriver.chooseGameMenuEntry(2);
        GameDriver.waitState(19, 5000);
        // The cursor is on row 0 again when the screen reopens, so one RIGHT reaches the ridden
        // mount; OK there sets playerForm back to 4, on foot.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.OK);
        assertEquals("OK on the ridden mount dismounts", 4, GameDriver.getInt("playerForm"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(15, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 5000);
        assertEquals("on foot again", 4, intOf(GameDriver.get("player"), "type"));
    }

    @Test
    public void e_bagUsesAndSellsConsumablesEquipmentAndMaterials() throws Exception {
        // Adds pet 17 to the party plus weapon 2 and piece 25 to the bag; hp 10 and 100 gold give
        // known starting values for the heal and the sales.
        GameDriver.call("addPet", new Integer(17), Boolean.FALSE, new Integer(1), new Integer(0));
        GameDriver.call("addItem", new Integer(2), Boolean.FALSE);
        GameDriver.call("addItem", new Integer(25), Boolean.FALSE);
        GameDriver.setOf(hero(), "hp", new Integer(10));
        GameDriver.set("gold", new Integer(100));
        // Counted after addPet, so the picker sizes checked below follow from it.
        int pets = GameDriver.listSize("partyPets");
        GameDriver.chooseGameMenuEntry(3);
        GameDriver.waitState(20, 5000);

        // Consumables: one of the elder's 里脊肉 used on the hero (the picker lists the hero and the pets), the rest sold.
        selectRow("consumableList", "id", 0);
        // OK opens the row's actions, OK chooses use and opens the target picker, and the last OK
        // picks row 0, the hero: 10 + 60 = 70.
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        assertEquals("the picker lists the hero and the pets", 1 + pets, GameDriver.getInt("selectionLimit"));
        GameDriver.press(GameDriver.OK);
        assertEquals("里脊肉 heals 60", 70, heroInt("hp"));
        // What is left of the meat after one piece was used; all of it is sold next.
        int meat = intOf(GameDriver.listGet("consumableList", GameDriver.getInt("bagCursor")), "count");
        // OK reopens the actions and DOWN moves to sell; in the quantity dialog LEFT from the
        // start wraps round to the full count.
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.OK);
        assertTrue("the quantity dialog", GameDriver.getBool("inBuyDialog"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals("left wraps to all of them", meat, GameDriver.getInt("quantity"));
        GameDriver.press(GameDriver.OK);
        // For example, with 2 pieces left gold goes from 100 to 106.
        assertEquals("3 gold each", 100 + 3 * meat, GameDriver.getInt("gold"));
        // The elder's 冷静果实 (pets only) gives the first pet the personality 冷静: attack 125%.
        Object pet = GameDriver.listGet("partyPets", 0);
        // Row 0 of the party; its attack is read before and after the fruit.
        int petAttack = ((Number) GameDriver.callOf(pet, "getAttack")).intValue();
        selectRow("consumableList", "id", 9);
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        assertEquals("the picker lists the pets only", pets, GameDriver.getInt("selectionLimit"));
        GameDriver.press(GameDriver.OK);
        assertEquals(11, intOf(pet, "personality"));
        assertTrue("attack up", ((Number) GameDriver.callOf(pet, "getAttack")).intValue() > petAttack);
        // The elder's 防御种子 (pets only): 劲爆鸡 has 防御提升 already and the seed stays; 咕噜牛 learns it.
        selectRow("consumableList", "id", 15);
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        // Row 1 of the picker is the pet that already has 防御提升, so the seed stays and the notice
        // says so.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.OK);
        assertEquals("劲爆鸡已经存在防御提升", GameDriver.closeMessages());
        // Three OKs: the actions, use, then row 0 of the picker, 咕噜牛, which learns the skill.
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        assertEquals("咕噜牛学会了防御提升", GameDriver.closeMessages());
        // hasItem on consumableList answers false, so the seed's row is gone from the list.
        assertEquals("the seed is used up", Boolean.FALSE, GameDriver.call("hasItem", new Integer(15), GameDriver.get("consumableList")));

        // Equipment: 贝斧 worn with 使用 (金斧子 comes back in its place), 狼皮 sold after a confirmation for 17.
        GameDriver.press(GameDriver.RIGHT);
        // The RIGHT above turned to tab 1, equipment.
        assertEquals(1, GameDriver.getInt("tabIndex"));
        int attack = attack();
        selectRow("filteredEquipment", "itemId", 2);
        // OK opens the actions and OK chooses 使用, which wears 贝斧 and puts 金斧子 in its row: attack
        // 10 becomes 14.
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        assertEquals(2, itemId("wornWeapon"));
        assertEquals("贝斧 14 for 金斧子 10", attack + 4, attack());
        assertEquals(1, intOf(GameDriver.listGet("filteredEquipment", GameDriver.getInt("bagCursor")), "itemId"));
        int bag = GameDriver.listSize("bag");
        int gold = GameDriver.getInt("gold");
        selectRow("filteredEquipment", "itemId", 25);
        // OK, DOWN and OK choose sell, which asks for confirmation first with the price on its
        // second line; the left soft key accepts, giving gold + 17 and one entry fewer in the bag.
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.OK);
        assertTrue(GameDriver.getBool("actionRequested"));
        assertEquals("卖出价：17", ((String[]) GameDriver.get("messageLines"))[1]);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(gold + 17, GameDriver.getInt("gold"));
        assertEquals(bag - 1, GameDriver.listSize("bag"));

        // Materials: one of the elder's 兽骨 sold for 2.
        GameDriver.press(GameDriver.RIGHT);
        // After the RIGHT above, the materials tab is shown.
        selectRow("materialList", "id", 0);
        int bones = intOf(GameDriver.listGet("materialList", GameDriver.getInt("bagCursor")), "count");
        // OK and OK open the quantity dialog, and OK sells one bone for 2 gold; the row stays with
        // one fewer, so more than one bone was held.
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        assertTrue(GameDriver.getBool("inBuyDialog"));
        GameDriver.press(GameDriver.OK);
        assertEquals(gold + 17 + 2, GameDriver.getInt("gold"));
        assertEquals(bones - 1, intOf(GameDriver.listGet("materialList", GameDriver.getInt("bagCursor")), "count"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(15, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 5000);
    }

    @Test
    public void f_catalogShowsSeenSpeciesAndHidesTheRest() throws Exception {
        // Entry 4 opens the catalog (state 25).
        GameDriver.chooseGameMenuEntry(4);
        GameDriver.waitState(25, 5000);
        // lastText is set while painting, so the screen is painted once before the text of the
        // entry under the cursor is read.
        GameDriver.paintOnce();
        assertEquals("咕噜牛, the elder's pet, was seen", "性情温顺的大块头，^喜欢在树林里打盹。", GameDriver.get("lastText"));
        GameDriver.press(GameDriver.DOWN);
        // Row 1 is a species not yet caught, so it shows the placeholder text.
        assertEquals(1, GameDriver.getInt("catalogCursor"));
        GameDriver.paintOnce();
        assertEquals("还没有收服过这种宠物，^暂时没有它的资料。", GameDriver.get("lastText"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(15, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 5000);
    }
}
