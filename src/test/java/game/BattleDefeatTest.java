package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The scripted tutorial battle (opcode 24) and a lost battle: revive prompt, game over, title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleDefeatTest {
    @BeforeClass
    public static void toMap() throws Exception {
        GameDriver.newGameToMap();
    }

    static Object hero() throws Exception {
        return GameDriver.get("playerStats");
    }

    /**
     * Job 9: the drill master's opcode 24 on map 2: the guide text opens in a dialog, a command other than the one the
     * guide asks for shows the guide's hint, the asked one (attack) plays. After job 8's boss battle it is a normal battle.
     */
    @Test
    public void job9TutorialBattleGuides() throws Exception {
        GameDriver.waitUntil("title input", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.state() == 4 && GameDriver.getInt("introTick") >= 22; }
        }, 10000);
        GameDriver.chooseTitleEntry(0);
        GameDriver.waitState(100, 10000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 20000);
        // the drill master on map 2 (96,64): his talk, then opcode 24, which asks for the attack (command 3)
        GameDriver.warpTo(2, 96, 90, 0, 102);
        for (int i = 0; i < 10 && GameDriver.state() != 24; i++) {
            GameDriver.press(GameDriver.OK);
        }
        GameDriver.waitState(24, 5000);
        GameDriver.waitUntil("the guide dialog", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getBool("dialogActive"); }
        }, 5000);
        assertTrue("a scripted battle", GameDriver.getBool("battleIsNpc"));
        assertEquals("its enemy from the encounter table fights as a wild one, not in the boss mode of job 8's battle", 0, GameDriver.battleInt("battleMode"));
        GameDriver.waitCommands();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.OK);
        assertEquals("the guide's hint instead of the item list", 14, GameDriver.battleInt("state"));
        GameDriver.press(GameDriver.OK);
        assertEquals(0, GameDriver.battleInt("state"));
        GameDriver.press(GameDriver.UP);
        assertEquals(3, GameDriver.battleInt("commandIndex"));
        GameDriver.press(GameDriver.OK);
        GameDriver.waitUntil("the skill list", new GameDriver.Check() {
            public boolean ok() throws Exception {
                if (GameDriver.battleInt("state") == 14) {
                    GameDriver.press(GameDriver.OK);
                }
                return GameDriver.battleInt("state") == 11;
            }
        }, 5000);
    }

    /** Job 8: the hero falls; the revive prompt revives him once (free while the full game is not bought); the second time refused: game over, then the title. */
    @Test
    public void job8DefeatRevivePromptGameOverTitle() throws Exception {
        GameDriver.fightFighter();
        GameDriver.setOf(GameDriver.enemy(0), "hp", new Integer(30000));
        for (int round = 0; round < 2; round++) {
            GameDriver.setOf(hero(), "hp", new Integer(1));
            GameDriver.attack();
            GameDriver.waitUntil("the revive prompt", new GameDriver.Check() {
                public boolean ok() throws Exception {
                    return GameDriver.battleInt("state") == 15 && !((Boolean) GameDriver.fieldOf(GameDriver.battle(), "turnEndLocked")).booleanValue();
                }
            }, 15000);
            assertEquals(0, ((Number) GameDriver.fieldOf(hero(), "hp")).intValue());
            if (round == 0) {
                GameDriver.press(GameDriver.LEFT_SOFT);
                GameDriver.waitCommands();
                assertTrue("revived", ((Number) GameDriver.fieldOf(hero(), "hp")).intValue() > 1);
            }
        }
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(13, 10000);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(4, 5000);
    }
}
