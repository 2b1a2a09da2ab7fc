/*
 * Runs in name order on one game, because each test starts where the one before it ended. Key 9
 * flies the dragon and lands it only on open ground, and key 1 fires the fruit until none is left;
 * then key 9 is tried in the lava land, where the player stays on foot. The wizard's key prompt is
 * failed with a wrong key, a flying-stage enemy is rammed for one life, and the roaming monster's
 * wandering and contact battle are checked. The key-prompt test borrows ScriptStageTest's talk
 * helpers.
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
 * The flying dragon by key 9 (GameObject kinds 4 and 6) and the dragon fruit (key 1) in the wood (map 0); key 9
 * shut in the lava land (map 2); the wizard's key prompt failed by a wrong key (opcode 6); a life lost in the
 * flying stage (kinds 32, 34); the roaming monster (kind 10) of the lava land. ScriptStageTest plays the rest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlightTest {
    /**
     * Key codes of the characters '9' and '1' (ASCII 57 and 49), as passed to GameDriver.press.
     */
    static final int NINE = 57, ONE = 49;

    @BeforeClass
    public static void newGameAndTheElder() throws Exception {
        GameDriver.newGameToMap();
        // the elder's gifts set story variable 0 to 32, where key 9 calls the dragon
        GameDriver.activateSprite(7);
        GameDriver.finishScript();
    }

    /**
     * Looked up again on each call, because the player object changes between the dragon (type 6)
     * and the walker (type 4).
     */
    static Object player() throws Exception {
        return GameDriver.get("player");
    }

    static int of(Object o, String field) throws Exception {
        return ((Number) GameDriver.fieldOf(o, field)).intValue();
    }

    @Test
    public void a_keyNineFliesOverTheWallAndLandsOnlyOnOpenGround() throws Exception {
        GameDriver.press(NINE);
        assertTrue(GameDriver.getBool("flying"));
        final Object dragon = player();
        assertEquals(6, of(dragon, "type"));
        // Flies left past x 16, where landing is refused: the banner appears and flying goes on.
        GameDriver.walk(GameDriver.LEFT, new GameDriver.Check() {
            public boolean ok() throws Exception { return of(dragon, "posX") < 16; }
        });
        GameDriver.press(NINE);
        assertTrue(GameDriver.getBool("bannerOpen"));
        assertEquals("该地点无法降落.", GameDriver.get("bannerText"));
        assertTrue("still flying", GameDriver.getBool("flying"));
        GameDriver.waitUntil("the banner to close", new GameDriver.Check() {
            public boolean ok() throws Exception { return !GameDriver.getBool("bannerOpen"); }
        }, 10000);
        // Back to x 48 or more, where the next key 9 lands; the walker stands at the dragon's last
        // x.
        GameDriver.walk(GameDriver.RIGHT, new GameDriver.Check() {
            public boolean ok() throws Exception { return of(dragon, "posX") >= 48; }
        });
        GameDriver.press(NINE);
        assertFalse("landed", GameDriver.getBool("flying"));
        assertEquals("on foot where the dragon landed", 4, of(player(), "type"));
        assertEquals(of(dragon, "posX"), of(player(), "posX"));
    }

    @Test
    public void b_theDragonFruitFiresAndIsUsedUp() throws Exception {
        // Gives one item 8, which hasFruit looks for in consumableList.
        GameDriver.call("addItem", new Integer(1), Boolean.FALSE, new Integer(8), new Integer(1));   // as opcode 26 gives it
        GameDriver.press(NINE);
        assertTrue(GameDriver.getBool("flying"));
        GameDriver.press(ONE);
        assertTrue("the fire", GameDriver.get("fireEffect") != null);
        GameDriver.waitUntil("the fire to end", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.get("fireEffect") == null; }
        }, 10000);
        assertFalse("the fruit is used up", hasFruit());
        // With no fruit left, key 1 starts no fire and shows the shop message, which closeMessages
        // closes and returns.
        GameDriver.press(ONE);
        assertTrue("none left", GameDriver.get("fireEffect") == null);
        assertEquals("火龙果数量不足，请在超级商店中购买", GameDriver.closeMessages());
        // Lands again so that the next test starts on foot.
        GameDriver.press(NINE);
        assertFalse(GameDriver.getBool("flying"));
    }

    static boolean hasFruit() throws Exception {
        return ((Boolean) GameDriver.call("hasItem", new Integer(8), GameDriver.get("consumableList"))).booleanValue();
    }

    @Test
    public void c_keyNineIsShutInTheLavaLand() throws Exception {
        GameDriver.warpTo(2, 48, 160, 3, 60);
        GameDriver.press(NINE);
        // The pause gives key 9 time to act before the check that the player is still a walker of
        // type 4.
        Thread.sleep(300);
        assertFalse(GameDriver.getBool("flying"));
        assertEquals(4, of(player(), "type"));
    }

    @Test
    public void d_aWrongKeyFailsTheKeyPrompt() throws Exception {
        GameDriver.activateSprite(5);
        ScriptStageTest.waitTalk("看准");
        ScriptStageTest.closeTalk();
        final Object prompt = GameDriver.get("promptSprite");
        // The prompt shows action 1 (up); DOWN is the wrong key, and the prompt's action changes
        // to 9.
        GameDriver.waitUntil("the up prompt", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.actionOf(prompt) == 1; }
        }, 10000);
        GameDriver.press(GameDriver.DOWN);
        ScriptStageTest.waitTalk("慢了一步");
        assertEquals("the miss shown", 9, GameDriver.actionOf(prompt));
        short[] vars = (short[]) GameDriver.get("eventValues");
        assertEquals("a miss copies variable 2 into 8", vars[2], vars[8]);
        assertTrue("a hit would set another value", vars[1] != vars[2]);
        ScriptStageTest.closeTalk();
        ScriptStageTest.waitTalk("现在");
        ScriptStageTest.closeTalk();
        // The mash phase has ended once the prompt's action is 5 or more and it carries flag 16;
        // then OK and finishScript close the scene.
        GameDriver.waitUntil("the key-mash to end", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.actionOf(prompt) >= 5 && ((Boolean) GameDriver.callOf(prompt, "hasFlag", new Integer(16))).booleanValue(); }
        }, 10000);
        GameDriver.press(GameDriver.OK);
        GameDriver.finishScript();
    }

    @Test
    public void e_anEnemyTouchedCostsOneLife() throws Exception {
        GameDriver.warpTo(7, 160, 600, 0, 120);
        final Object plane = player();
        // Sprite 123 is the enemy that the plane rams.
        final Object enemy = GameDriver.sceneSprite(123);
        // the enemy of kind 34 at (260,300) takes two shots; steering right from y 400, the plane meets it
        // from the side, where its shots miss
        GameDriver.waitUntil("the plane at y 400", new GameDriver.Check() {
            public boolean ok() throws Exception { return of(plane, "posY") <= 400; }
        }, 20000);
        GameDriver.walk(GameDriver.RIGHT, new GameDriver.Check() {
            public boolean ok() throws Exception { return of(plane, "posX") >= 260; }
        });
        GameDriver.waitUntil("the contact", new GameDriver.Check() {
            public boolean ok() throws Exception { return of(plane, "hp") < 3; }
        }, 5000);
        // The plane's hp counts lives, from 3 down to 2; phase 1 or more marks the frames after a
        // hit.
        assertEquals("one life lost", 2, of(plane, "hp"));
        assertEquals("the enemy is not shot", 2, of(enemy, "hp"));
        assertTrue("the safe frames run", GameDriver.getInt("phase") >= 1);
        GameDriver.waitUntil("the finish line", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getBool("dialogActive"); }
        }, 30000);
        assertEquals("2 lives left", 2, of(plane, "hp"));
        GameDriver.finishScript();
        // The stage returns to map 2 once the state is 10, the intro is over and sprite 60 exists;
        // the screen must then fade in before the closing script is finished.
        GameDriver.waitUntil("back in the lava land", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.getInt("mapIndex") == 2 && GameDriver.state() == 10 && !GameDriver.getBool("introActive") && GameDriver.sceneSprite(60) != null;
            }
        }, 20000);
        GameDriver.waitUntil("the fade-in where the stage returns", new GameDriver.Check() {
            public boolean ok() throws Exception { return !GameDriver.getBool("screenBlack"); }
        }, 10000);
        GameDriver.finishScript();
    }

    @Test
    public void f_theRoamingMonsterWandersAndFightsOnContact() throws Exception {
        // Sprite 104 is the roaming monster, which starts at (416,272).
        final Object monster = GameDriver.sceneSprite(104);
        GameDriver.waitUntil("the monster to wander", new GameDriver.Check() {
            public boolean ok() throws Exception { return of(monster, "posX") != 416 || of(monster, "posY") != 272; }
        }, 10000);
        // Twenty samples 100 ms apart, about two seconds; each must lie within 32 of x 416 and 16
        // of y 272.
        for (int i = 0; i < 20; i++) {
            int x = of(monster, "posX"), y = of(monster, "posY");
            assertTrue("inside its home box: " + x + "," + y, x >= 384 && x <= 448 && y >= 256 && y <= 288);
            Thread.sleep(100);
        }
        // Walks down until state 24, when contact has started a battle.
        GameDriver.walk(GameDriver.DOWN, new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.state() == 24; }
        });
        assertTrue("a battle", GameDriver.battle() != null);
    }
}
