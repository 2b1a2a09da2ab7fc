package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles with the roaming monster of the lava land (map 2: kind 10 at (416,272), random battle of group 0 on
 * contact), after the elder of the wood (map 0 (64,64)) has opened pets and mounts and given the pet 咕噜牛 and the
 * mount 魔龙: capture, flight, switching pet and mount. One JVM: every test starts and ends on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleMoreTest {
    @BeforeClass
    public static void theElderThenTheLavaLand() throws Exception {
        GameDriver.newGameToMap();
        final Object player = GameDriver.get("player");
        GameDriver.walk(GameDriver.UP, new GameDriver.Check() { public boolean ok() throws Exception { return of(player, "posY") <= 64; } });
        GameDriver.walk(GameDriver.LEFT, new GameDriver.Check() { public boolean ok() throws Exception { return of(player, "posX") <= 90; } });
        GameDriver.press(GameDriver.OK);
        GameDriver.waitUntil("the elder's talk", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.getBool("dialogActive"); } }, 5000);
        GameDriver.finishScript();
        assertEquals("pets and mounts open", 32, ((short[]) GameDriver.get("eventValues"))[0]);
    }

    static int of(Object o, String f) throws Exception {
        return ((Number) GameDriver.fieldOf(o, f)).intValue();
    }

    /** Arrives in the lava land east of the roaming monster (which a new arrival shows again) and walks into it. */
    static void meetTheMonster() throws Exception {
        GameDriver.warpTo(2, 464, 272, 2, 104);
        GameDriver.walk(GameDriver.LEFT, new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.state() == 24; } });
        GameDriver.waitCommands();
        assertEquals("a normal battle", 0, GameDriver.battleInt("battleMode"));
    }

    /** The battle's actor (hero 0, pet 1, enemies 2+) of a slot, or null. */
    static Object actor(int slot) throws Exception {
        Object actors = GameDriver.fieldOf(GameDriver.battle(), "actors");
        for (int i = 0; i < of(actors, "size"); i++) {
            Object a = actors.getClass().getMethod("get", new Class[] {int.class}).invoke(actors, new Object[] {new Integer(i)});
            if (of(a, "slot") == slot) {
                return a;
            }
        }
        return null;
    }

    /** Drives the game's random source (GameCanvas.rng): every randomRange(0, 0, 100) gives this roll; returns the old source. */
    static Random fixRolls(final int roll) throws Exception {
        Random old = (Random) GameDriver.get("rng");
        GameDriver.set("rng", new Random() { public int nextInt() { return roll * 2; } });
        return old;
    }

    /** Brings every enemy left to 1 HP and attacks until the victory panel (one or two enemies). */
    static void win() throws Exception {
        Object[] enemies = (Object[]) GameDriver.fieldOf(GameDriver.battle(), "fighters");
        for (int i = 0; i < enemies.length; i++) {
            if (of(enemies[i], "hp") > 0) {
                GameDriver.setOf(enemies[i], "hp", new Integer(1));
            }
        }
        while (GameDriver.battleInt("state") != 8) {
            GameDriver.waitUntil("the commands or the victory panel", new GameDriver.Check() {
                public boolean ok() throws Exception {
                    if (GameDriver.getBool("dialogActive") || GameDriver.listSize("messageQueue") > 0) {
                        GameDriver.press(GameDriver.OK);
                    }
                    return GameDriver.battleInt("state") == 8 || GameDriver.battleInt("state") == 0 && GameDriver.battleInt("menuOpenStep") == 5
                            && GameDriver.listSize("messageQueue") == 0 && !((Boolean) GameDriver.fieldOf(GameDriver.battle(), "actionLocked")).booleanValue()
                            && !((Boolean) GameDriver.fieldOf(GameDriver.battle(), "turnEndLocked")).booleanValue();
                }
            }, 20000);
            if (GameDriver.battleInt("state") != 8 && GameDriver.battleInt("actorIndex") == 1) {
                while (GameDriver.battleInt("petCommandIndex") != 1) {
                    GameDriver.press(GameDriver.RIGHT);
                }
                GameDriver.press(GameDriver.OK);
                GameDriver.press(GameDriver.OK);
                GameDriver.press(GameDriver.OK);
            } else if (GameDriver.battleInt("state") != 8) {
                GameDriver.attack();
            }
        }
    }

    /** From the victory panel to the map: OK through exp, levels and rewards; a plain egg if the enemies left eggs. */
    static void leaveVictory() throws Exception {
        GameDriver.waitUntil("the map", new GameDriver.Check() {
            public boolean ok() throws Exception {
                Object battle = GameDriver.battle();
                if (GameDriver.state() == 10 || battle == null) {
                    return GameDriver.state() == 10;
                }
                if (of(battle, "resultStage") == 2 && GameDriver.listSize("messageQueue") == 0 && of(battle, "eggCursor") == of(battle, "eggSlot")) {
                    GameDriver.press(GameDriver.RIGHT);
                } else {
                    GameDriver.press(GameDriver.OK);
                }
                return false;
            }
        }, 20000);
    }

    static int nets() throws Exception {
        int n = 0;
        for (int i = 0; i < GameDriver.listSize("consumableList"); i++) {
            if (of(GameDriver.listGet("consumableList", i), "id") == 6) {
                n += of(GameDriver.listGet("consumableList", i), "count");
            }
        }
        return n;
    }

    /** Job 4: a net thrown at an enemy at full HP fails (chance 40 + 60 - 100 %); at 1 HP it catches it, and the pet joins the party. */
    @Test
    public void a_job4CaptureAWeakenedEnemy() throws Exception {
        meetTheMonster();
        GameDriver.call("addConsumable", new Object[] {new Integer(6), Boolean.FALSE, new Integer(2)});
        final Object enemy = GameDriver.enemy(0);
        int pets = GameDriver.listSize("partyPets");
        GameDriver.press(GameDriver.UP);
        assertEquals("捕捉", 1, GameDriver.battleInt("commandIndex"));
        GameDriver.press(GameDriver.OK);
        assertEquals("the nets", 6, GameDriver.battleInt("state"));
        GameDriver.press(GameDriver.OK);
        assertEquals("choosing the enemy", 4, GameDriver.battleInt("state"));
        GameDriver.press(GameDriver.OK);
        GameDriver.waitUntil("the net to fail", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.message() != null; } }, 10000);
        assertEquals("捕捉失败", GameDriver.message());
        GameDriver.waitCommands();
        GameDriver.setOf(enemy, "hp", new Integer(1));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitUntil("the catch", new GameDriver.Check() { public boolean ok() throws Exception { return ((Boolean) GameDriver.fieldOf(enemy, "captured")).booleanValue(); } }, 10000);
        assertEquals("the pet joins the party", pets + 1, GameDriver.listSize("partyPets"));
        Object pet = GameDriver.listGet("partyPets", pets);
        assertEquals(of(enemy, "monsterId"), of(pet, "typeId"));
        assertEquals(of(enemy, "level"), of(pet, "level"));
        assertEquals("both nets thrown", 0, nets());
        win();
        leaveVictory();
    }

    /** Job 6: flight fails on a roll of 30 or more (the turn passes), succeeds below 30 and leaves for the map. */
    @Test
    public void b_job6FleeFailsThenSucceeds() throws Exception {
        meetTheMonster();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(6, GameDriver.battleInt("commandIndex"));
        Random rng = fixRolls(30);
        try {
            GameDriver.press(GameDriver.OK);
        } finally {
            GameDriver.set("rng", rng);
        }
        assertEquals("逃跑失败.", GameDriver.message());
        GameDriver.waitCommands();
        assertEquals("still in battle", 24, GameDriver.state());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        rng = fixRolls(29);
        try {
            GameDriver.press(GameDriver.OK);
        } finally {
            GameDriver.set("rng", rng);
        }
        GameDriver.waitState(10, 10000);
    }

    /** Job 5: the hero rides the elder's mount 魔龙 (his battle form becomes 80), then sends out the elder's pet 咕噜牛 (a pet actor joins and takes its turn). */
    @Test
    public void c_job5SwitchMountAndPet() throws Exception {
        meetTheMonster();
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("坐骑", 4, GameDriver.battleInt("commandIndex"));
        GameDriver.press(GameDriver.OK);
        assertEquals("the mount list", 10, GameDriver.battleInt("state"));
        GameDriver.press(GameDriver.OK);
        assertEquals("riding 魔龙", 80, of(actor(0), "type"));
        assertEquals(80, of(GameDriver.get("playerStats"), "battleSpriteType"));
        assertEquals(20, GameDriver.getInt("playerForm"));
        GameDriver.waitCommands();

        assertEquals("no pet out", 1, GameDriver.battleInt("playerCount"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals("宠物", 2, GameDriver.battleInt("commandIndex"));
        GameDriver.press(GameDriver.OK);
        assertEquals("the pet list", 9, GameDriver.battleInt("state"));
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        assertEquals(2, GameDriver.battleInt("playerCount"));
        assertTrue("咕噜牛 is out", ((Boolean) GameDriver.fieldOf(GameDriver.listGet("partyPets", 0), "deployed")).booleanValue());
        assertTrue("its battle actor", actor(1) != null);
        GameDriver.waitCommands();
        assertEquals("the pet's turn", 1, GameDriver.battleInt("actorIndex"));
        win();
        leaveVictory();
    }
}
