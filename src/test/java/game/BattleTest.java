/*
 * Drives the running game through GameDriver's reflective field reads and writes and its simulated
 * key presses, checking each battle command in the fighter's battle that GameDriver.fightFighter
 * starts from the map. All tests share one game, so each must end back on the map (state 10),
 * mostly through GameDriver.winBattle and leaveVictory; job1 and job7 step through the result
 * stages by hand so they can inspect the eggs. The helpers walk battle collections through their
 * size field and a reflective get(int) call. They also sum bag entries that share an id.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle jobs, each through the fighter's battle (script opcode 23: the boss 火烈鸟, or with kind 0 a wild pair)
 * started from the map and left back to the map. One JVM: every test starts and ends on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Gold set before the shop purchase in job3, so after one buy the balance must be exactly 1000
     * - 30 = 970.
     */
    static final int GOLD = 1000;

    @BeforeClass
    public static void toMap() throws Exception {
        // Runs once for the whole class; every test expects to find the game already standing on
        // the map.
        GameDriver.newGameToMap();
    }

    /**
     * Looked up again on each call, so it always returns the stats object the game holds at that
     * moment.
     */
    static Object hero() throws Exception {
        return GameDriver.get("playerStats");
    }

    /**
     * Reads the field through Number, so it works whether the game stores it as byte, short or
     * int.
     */
    static int heroInt(String name) throws Exception {
        return ((Number) GameDriver.fieldOf(hero(), name)).intValue();
    }

    static int enemyHp(int i) throws Exception {
        return ((Number) GameDriver.fieldOf(GameDriver.enemy(i), "hp")).intValue();
    }

    /**
     * Slot 0 is the hero, 1 the pet and 2 or more the enemies, so job1 expects this to count 0 in
     * slot 2 once its enemy has fallen.
     */
    static int actorsOfSlot(int slot) throws Exception {
        Object actors = GameDriver.fieldOf(GameDriver.battle(), "actors");
        int n = 0;
        for (int i = 0; i < ((Number) GameDriver.fieldOf(actors, "size")).intValue(); i++) {
            Object a = actors.getClass().getMethod("get", new Class[] {int.class}).invoke(actors, new Object[] {new Integer(i)});
            if (((Number) GameDriver.fieldOf(a, "slot")).intValue() == slot) {
                n++;
            }
        }
        return n;
    }

    /** The text of the first damage number on the battle screen, or null. */
    static String popup() throws Exception {
        // Only the popup at index 0 is read; its characters are joined into one string, so a
        // number drawn as separate glyphs such as "2" and "5" reads "25".
        Object popups = GameDriver.fieldOf(GameDriver.battle(), "popups");
        if (((Number) GameDriver.fieldOf(popups, "size")).intValue() == 0) {
            // Null while no popup exists, which lets job1 poll until the damage number appears.
            return null;
        }
        Object[] chars = (Object[]) GameDriver.fieldOf(popups.getClass().getMethod("get", new Class[] {int.class}).invoke(popups, new Object[] {new Integer(0)}), "chars");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            text.append(GameDriver.fieldOf(chars[i], "text"));
        }
        return text.toString();
    }

    /**
     * Adds up count over every entry with the id, so stacks split across entries still sum; gives
     * 0 when none match.
     */
    static int count(String list, int id) throws Exception {
        int n = 0;
        for (int i = 0; i < GameDriver.listSize(list); i++) {
            Object e = GameDriver.listGet(list, i);
            if (((Number) GameDriver.fieldOf(e, "id")).intValue() == id) {
                n += ((Number) GameDriver.fieldOf(e, "count")).intValue();
            }
        }
        return n;
    }

    /** Job 1: an attack shows its damage number, and an enemy brought to 0 HP falls; a plain egg pays once; back to the map. */
    @Test
    public void job1AttackDefeatsEnemy() throws Exception {
        GameDriver.fightFighter();
        // The enemy's HP before the attack; for example 120 before and 95 after means the popup
        // must read "25".
        int hp = enemyHp(0);
        GameDriver.attack();
        final String[] number = new String[1];
        GameDriver.waitUntil("the damage number", new GameDriver.Check() {
            public boolean ok() throws Exception { return (number[0] = popup()) != null; }
        }, 5000);
        assertEquals("the number shown is the HP lost", String.valueOf(hp - enemyHp(0)), number[0]);
        GameDriver.winBattle();
        assertEquals("the defeated enemy left the field", 0, actorsOfSlot(2));
        // Presses OK through the exp and level panels until the egg stage (2) is reached with no
        // message open, so the next keys act on the eggs.
        while (GameDriver.battleInt("resultStage") != 2 || GameDriver.message() != null) {
            GameDriver.press(GameDriver.OK);
        }
        // eggSlot is where the golden egg lies; moving the cursor off it lands on a plain egg,
        // which opens without a hammer.
        while (GameDriver.battleInt("eggCursor") == GameDriver.battleInt("eggSlot")) {
            GameDriver.press(GameDriver.RIGHT);
        }
        int gold = GameDriver.getInt("gold");
        GameDriver.press(GameDriver.OK);
        // Gold after one OK minus gold before is what the egg paid; the second OK falls while the
        // egg is still opening and must not pay again.
        int paid = GameDriver.getInt("gold") - gold;
        assertTrue("a plain egg pays", paid > 0);
        GameDriver.press(GameDriver.OK);
        assertEquals("a plain egg pays once, OK pressed again while the hammer swings", gold + paid, GameDriver.getInt("gold"));
        // Stage 5 is the rewards panel, and its OK returns to the map.
        GameDriver.waitUntil("the rewards panel", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.battleInt("resultStage") == 5; }
        }, 10000);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(10, 10000);
    }

    /** Job 2: the hero's skill list checks MP ("法力值不足"), an all-target skill hits every enemy; the pet's list leaves out passives and its support skill lands on an ally. */
    @Test
    public void job2Skills() throws Exception {
        GameDriver.call("addPet", new Object[] {new Integer(10), Boolean.FALSE, new Integer(5), new Integer(0)});
        Object pet = GameDriver.listGet("partyPets", GameDriver.listSize("partyPets") - 1);
        GameDriver.setOf(pet, "deployed", Boolean.TRUE);
        GameDriver.fightFighter();
        assertEquals("hero and pet fight", 2, GameDriver.battleInt("playerCount"));
        // With MP 0 the skill two rows down is refused with the MP message; after that message is
        // closed and MP is set to 30, the same OK casts it.
        GameDriver.setOf(hero(), "mp", new Integer(0));
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.OK);
        assertEquals("法力值不足。", GameDriver.message());
        GameDriver.press(GameDriver.OK);
        GameDriver.setOf(hero(), "mp", new Integer(30));
        GameDriver.press(GameDriver.OK);
        assertEquals("skill 2 火龙吐珠 aims at all enemies", Boolean.FALSE, GameDriver.fieldOf(GameDriver.battle(), "singleTarget"));
        int hp = enemyHp(0);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitCommands();
        assertTrue("the boss was hit", enemyHp(0) < hp);
        // The all-target skill costs 8 MP, so 30 leaves 22.
        assertEquals("MP paid", 30 - 8, heroInt("mp"));
        // Once the hero has acted, the turn passes to actor 1, the pet.
        assertEquals("the pet's turn", 1, GameDriver.battleInt("actorIndex"));

        GameDriver.press(GameDriver.OK);
        Object skills = GameDriver.fieldOf(GameDriver.battle(), "petSkillList");
        // support stays -1 unless skill 27 is found; its index is then the number of DOWN presses
        // that reach it.
        int n = ((Number) GameDriver.fieldOf(skills, "size")).intValue(), support = -1;
        for (int i = 0; i < n; i++) {
            int id = ((Number) GameDriver.fieldOf(skills.getClass().getMethod("get", new Class[] {int.class}).invoke(skills, new Object[] {new Integer(i)}), "typeId")).intValue();
            // Id 19 is a passive skill, and the pet's command list must leave it out.
            assertFalse("the passive 虚弱 is not listed", id == 19);
            if (id == 27) {
                support = i;
            }
        }
        assertTrue("攻强 is listed", support >= 0);
        for (int i = 0; i < support; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.OK);
        // State 5 is ally selection; the OK after it picks the first ally.
        assertEquals("choosing an ally", 5, GameDriver.battleInt("state"));
        GameDriver.press(GameDriver.OK);
        // Status 14 is the raised attack; the check looks at every hero-side actor, because the
        // chosen ally may be the hero or the pet.
        GameDriver.waitUntil("attack up on an ally", new GameDriver.Check() {
            public boolean ok() throws Exception { return allyStatus(14); }
        }, 10000);
        GameDriver.waitCommands();
        GameDriver.winBattle();
        GameDriver.leaveVictory();
        GameDriver.setOf(pet, "deployed", Boolean.FALSE);
    }

    /**
     * Checks only slots 0 and 1, the hero and the pet, and ignores enemies from slot 2 up.
     */
    static boolean allyStatus(int status) throws Exception {
        Object actors = GameDriver.fieldOf(GameDriver.battle(), "actors");
        for (int i = 0; i < ((Number) GameDriver.fieldOf(actors, "size")).intValue(); i++) {
            Object a = actors.getClass().getMethod("get", new Class[] {int.class}).invoke(actors, new Object[] {new Integer(i)});
            if (((Number) GameDriver.fieldOf(a, "slot")).intValue() < 2 && ((Number) GameDriver.fieldOf(a, "status")).intValue() == status) {
                return true;
            }
        }
        return false;
    }

    /** Job 3: the battle shop tab sells a consumable for gold; a meat from the bag heals the hero. */
    @Test
    public void job3Items() throws Exception {
        GameDriver.set("gold", new Integer(GOLD));
        GameDriver.fightFighter();
        // HP is set to 10 so that the meat has something to heal; the wait below expects HP to
        // reach exactly 70 afterwards.
        GameDriver.setOf(hero(), "hp", new Integer(10));
        // Meat count before the buy: it must go up by one after the purchase, then fall back to
        // this value once the meat is eaten.
        int meat = count("consumableList", 0);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.OK);
        assertEquals("the item list", 7, GameDriver.battleInt("state"));
        // RIGHT switches the item list to its shop tab; the OKs then pick the first ware and
        // confirm a quantity of one.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.OK);
        assertTrue("the quantity dialog", GameDriver.getBool("inBuyDialog"));
        GameDriver.press(GameDriver.OK);
        assertEquals("one 里脊肉 (price 3 x 10) bought", GOLD - 30, GameDriver.getInt("gold"));
        assertEquals(meat + 1, count("consumableList", 0));
        assertEquals("获得里脊肉×1", GameDriver.message());
        GameDriver.press(GameDriver.OK);
        // RIGHT goes back to the bag tab, where the meat is used on an ally.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.OK);
        assertEquals("choosing an ally", 5, GameDriver.battleInt("state"));
        GameDriver.press(GameDriver.OK);
        GameDriver.waitUntil("the meat to heal", new GameDriver.Check() {
            public boolean ok() throws Exception { return heroInt("hp") == 70; }
        }, 10000);
        assertEquals("the meat was used", meat, count("consumableList", 0));
        GameDriver.waitCommands();
        GameDriver.winBattle();
        GameDriver.leaveVictory();
    }

    /** Jobs 4 and 6: the boss battle refuses capture and flight, and the turn stays with the hero. */
    @Test
    public void job4And6BossRefusesCaptureAndFlight() throws Exception {
        GameDriver.fightFighter();
        // UP selects capture, which this boss battle refuses with a message.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.OK);
        assertEquals("本场战斗无法捕捉.", GameDriver.message());
        GameDriver.waitCommands();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(6, GameDriver.battleInt("commandIndex"));
        GameDriver.press(GameDriver.OK);
        assertEquals("本场战斗无法逃跑.", GameDriver.message());
        GameDriver.waitCommands();
        // Neither refusal uses up the turn: actorIndex stays 0 and the state stays 24, the battle.
        assertEquals("still the hero's turn", 0, GameDriver.battleInt("actorIndex"));
        assertEquals(24, GameDriver.state());
        GameDriver.winBattle();
        GameDriver.leaveVictory();
    }

    /** Job 7: victory gives exp and a level (the remainder kept), then the boss's eggs: the golden one asks for 金锤, with one it opens; back to the map. */
    @Test
    public void job7VictoryExpLevelAndEggs() throws Exception {
        GameDriver.fightFighter();
        int level = heroInt("level");
        // With exp one short of expToNext, any gain causes a level-up; for example, expToNext 100,
        // exp 99 and a gain of 25 make 124, and the 24 left over must equal the gain minus 1.
        GameDriver.setOf(hero(), "exp", new Integer(heroInt("expToNext") - 1));
        GameDriver.winBattle();
        // The result stages run in the order 4 exp, 3 level-up, 2 eggs, 5 rewards.
        assertEquals("exp panel", 4, GameDriver.battleInt("resultStage"));
        GameDriver.press(GameDriver.OK);
        assertEquals("level-up panel", 3, GameDriver.battleInt("resultStage"));
        assertEquals(level + 1, heroInt("level"));
        assertEquals("the exp left after the level carries over", GameDriver.battleInt("heroExpGain") - 1, heroInt("exp"));
        GameDriver.press(GameDriver.OK);
        assertEquals("eggs", 2, GameDriver.battleInt("resultStage"));
        while (GameDriver.message() != null) {
            GameDriver.press(GameDriver.OK);
        }
        int golden = GameDriver.battleInt("eggSlot");
        assertTrue("a boss always leaves a golden egg", golden >= 0 && golden <= 2);
        // The loop stops after three RIGHT presses, so a cursor that never reaches the golden egg
        // fails the test instead of hanging it.
        for (int i = 0; i < 3 && GameDriver.battleInt("eggCursor") != golden; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        int gold = GameDriver.getInt("gold");
        GameDriver.press(GameDriver.OK);
        // Without item 30, OK only opens a purchase prompt and takes no gold; RIGHT_SOFT closes it
        // again.
        assertTrue("without 金锤 the purchase prompt opens", GameDriver.getBool("inOptions"));
        assertEquals(gold, GameDriver.getInt("gold"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(GameDriver.getBool("inOptions"));
        // Once one item 30 is added, the same OK opens the golden egg, uses up the item and pays
        // 600 gold.
        GameDriver.call("addConsumable", new Object[] {new Integer(30), Boolean.FALSE, new Integer(1)});
        GameDriver.press(GameDriver.OK);
        assertEquals("金锤 used", 0, count("consumableList", 30));
        assertEquals("boss golden egg gold of area 0", gold + 600, GameDriver.getInt("gold"));
        GameDriver.waitUntil("the rewards panel", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.battleInt("resultStage") == 5; }
        }, 10000);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(10, 10000);
    }
}
