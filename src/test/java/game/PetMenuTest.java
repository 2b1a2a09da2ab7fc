/*
 * Builds a party through the game's own addPet, then drives the pet popup, the skill screen and
 * the merchant's storage by key presses. Each step checks partyPets, storedPets, equipHero or
 * closeMessages text. a_ and b_ each back out to state 10 and c_ starts from there, so a change to
 * one test's final screen affects the next. petAction is the shared step: OK opens the popup, then
 * DOWN moves detailRow to the wanted row.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 12: the pet screens of the in-game menu, played from New Game. The story opens them (eventValues[0] ≥ 4; the
 * elder does it in MenuTest) and gives one pet; here the variable is set and the game's own addPet gives four:
 * 咕噜牛, 米花鸡 (personality 顽固) and 角龙 in the party, 长毛象 sent to storage because the party is full.
 * One game serves the jobs, in the order of the methods.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetMenuTest {
    @BeforeClass
    public static void newGame() throws Exception {
        // eventValues[0] is set to 4 directly, skipping the story step that opens the pet screens.
        GameDriver.newGameToMap();
        ((short[]) GameDriver.get("eventValues"))[0] = 4;
        addPet(0, 0);
        // Only pet 1 gets personality 3, and its personality text is what a_ and c_ expect to see.
        addPet(1, 3);
        addPet(2, 0);
        addPet(3, 0);
        assertEquals(3, GameDriver.listSize("partyPets"));
        assertEquals(1, GameDriver.listSize("storedPets"));
    }

    /**
     * Calls the game's addPet by reflection through GameDriver.call, so each argument is boxed:
     * pet id, false, 1 and the personality.
     */
    static void addPet(int id, int personality) throws Exception {
        GameDriver.call("addPet", new Integer(id), Boolean.FALSE, new Integer(1), new Integer(personality));
    }

    static int intOf(Object o, String name) throws Exception {
        return ((Number) GameDriver.fieldOf(o, name)).intValue();
    }

    static int typeOf(String list, int i) throws Exception {
        return intOf(GameDriver.listGet(list, i), "typeId");
    }

    /** Opens the pet popup on the pet under the cursor and runs its row (0 出战/休息 … 5 取消). */
    static void petAction(int row) throws Exception {
        // confirmingHero turns true once the popup is open, and the loop then presses DOWN until
        // detailRow equals the row.
        GameDriver.press(GameDriver.OK);
        assertTrue(GameDriver.getBool("confirmingHero"));
        while (GameDriver.getInt("detailRow") != row) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.OK);
    }

    @Test
    public void a_petsShowTheirStatsDeployShowPersonalityStoreAndRelease() throws Exception {
        GameDriver.chooseGameMenuEntry(1);
        GameDriver.waitState(18, 5000);
        // equipHero is compared only after a paint, as the pet the panel shows under the cursor.
        GameDriver.paintOnce();
        assertSame("the panel shows pet 0", GameDriver.listGet("partyPets", 0), GameDriver.get("equipHero"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.paintOnce();
        Object pet = GameDriver.listGet("partyPets", 1);
        assertSame(pet, GameDriver.get("equipHero"));

        petAction(0);
        assertTrue("米花鸡 is deployed", GameDriver.getBool("confirmingHero") == false && ((Boolean) GameDriver.fieldOf(pet, "deployed")).booleanValue());
        petAction(4);
        assertEquals("顽固：攻击和防御为115%，生命和魔法多15%。", GameDriver.closeMessages());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Storing moves 米花鸡 from party index 1 to the end of storedPets, after 长毛象, so the party
        // shrinks from three pets to two.
        petAction(2);
        assertEquals("宠物已经寄存", GameDriver.closeMessages());
        assertEquals("米花鸡 went to storage", 1, typeOf("storedPets", 1));
        assertFalse("and rests there", ((Boolean) GameDriver.fieldOf(pet, "deployed")).booleanValue());
        assertEquals(2, GameDriver.listSize("partyPets"));

        // The cursor stays at index 1, which now holds 角龙, the pet that slid up from index 2.
        assertEquals("the cursor is on 角龙", 1, GameDriver.getInt("heroCursor"));
        petAction(3);
        assertEquals("确定要放生这只宠物吗？", ((String[]) GameDriver.get("messageLines"))[0]);
        // LEFT_SOFT confirms the release prompt, leaving 咕噜牛 (typeId 0) alone in the party.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("角龙 is released", 1, GameDriver.listSize("partyPets"));
        assertEquals(0, typeOf("partyPets", 0));
        // Two RIGHT_SOFT presses back out through state 15 to state 10, where b_ begins.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(15, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 5000);
    }

    @Test
    public void b_skillsUpgradeWithMaterialsAndGoldAndForget() throws Exception {
        GameDriver.chooseGameMenuEntry(1);
        GameDriver.waitState(18, 5000);
        petAction(1);
        GameDriver.waitState(17, 5000);
        Object skills = GameDriver.fieldOf(GameDriver.get("equipHero"), "skills");
        assertEquals("奋力一击, 地裂, 攻击提升", 3, intOf(skills, "size"));
        GameDriver.press(GameDriver.DOWN);
        Object skill = GameDriver.callOf(skills, "get", new Integer(1));
        assertEquals(33, intOf(skill, "typeId"));

        // 地裂 at level 1 needs 2 绿矿石 (held) and 1 绿宝石 (missing: 1 x 10 x 10 gold).
        GameDriver.call("addMaterial", new Integer(12), Boolean.FALSE, new Integer(2));
        // 50 gold is short of the 100 asked, so the upgrade is refused and the level stays 1; with
        // 150 gold it goes through and leaves 150 − 100 = 50.
        GameDriver.set("gold", new Integer(50));
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        assertEquals("材料不足，补齐材料需要金钱：100", ((String[]) GameDriver.get("messageLines"))[0]);
        GameDriver.press(GameDriver.OK);
        assertEquals("refused", "金钱不足", GameDriver.closeMessages());
        assertEquals(1, intOf(skill, "level"));
        GameDriver.set("gold", new Integer(150));
        GameDriver.press(GameDriver.OK);
        assertEquals("level 2", 2, intOf(skill, "level"));
        assertEquals(50, GameDriver.getInt("gold"));
        // The two 绿矿石 are spent, and the emptied stack is removed from materialList rather than
        // kept at zero.
        assertEquals("the 绿矿石 are used up: no empty stack is left to sell", 0, GameDriver.listSize("materialList"));

        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.OK);
        assertEquals("确定要遗忘这个技能吗？", ((String[]) GameDriver.get("messageLines"))[0]);
        // After the forget, 攻击提升 (typeId 9) moves from index 2 to index 1.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("地裂 is forgotten", 2, intOf(skills, "size"));
        assertEquals(9, intOf(GameDriver.callOf(skills, "get", new Integer(1)), "typeId"));
        // Backs out through states 18 and 15 to state 10, where c_ begins.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(18, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(15, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 5000);
    }

    @Test
    public void c_storageFromTheMerchantTakesOutUpToThreeShowsPersonalityAndReleases() throws Exception {
        // After a_ the party holds one pet, so 驯鹿 (id 4) joins the party rather than storage.
        addPet(4, 0);
        assertEquals("party 咕噜牛, 驯鹿; storage 长毛象, 米花鸡", 2, GameDriver.listSize("partyPets"));
        final Object player = GameDriver.get("player");
        // Walks up until groundY is at most 150, then left until posX is at most 182, and presses
        // OK up to eight times until state 23 is reached; PurchaseTest takes the same route to the
        // merchant.
        GameDriver.walk(GameDriver.UP, new GameDriver.Check() { public boolean ok() throws Exception { return intOf(player, "groundY") <= 150; } });
        GameDriver.walk(GameDriver.LEFT, new GameDriver.Check() { public boolean ok() throws Exception { return intOf(player, "posX") <= 182; } });
        for (int i = 0; i < 8 && GameDriver.state() != 23; i++) {
            GameDriver.press(GameDriver.OK);
        }
        GameDriver.waitState(23, 3000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(27, 5000);

        // The first OK opens the popup on 长毛象, the first stored pet, and the second takes it out
        // as the third party member.
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        assertEquals("长毛象 joins the party", 3, typeOf("partyPets", 2));
        assertEquals(1, GameDriver.listSize("storedPets"));
        assertTrue("the popup stays open", GameDriver.getBool("inSubmenu"));
        // The popup stays on its first row, so this OK tries to take out 米花鸡 and is refused.
        GameDriver.press(GameDriver.OK);
        assertEquals("a party of three takes no more", "出战的宠物已满", GameDriver.closeMessages());
        assertEquals(1, GameDriver.listSize("storedPets"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.OK);
        assertEquals("顽固：攻击和防御为115%，生命和魔法多15%。", GameDriver.closeMessages());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.OK);
        assertEquals("确定要放生这只宠物吗？", ((String[]) GameDriver.get("messageLines"))[0]);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("米花鸡 is released", 0, GameDriver.listSize("storedPets"));
        GameDriver.waitState(10, 5000);
    }
}
