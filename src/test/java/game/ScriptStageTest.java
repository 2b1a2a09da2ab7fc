/*
 * Runs the lava-land scripts of one shared game in name order, each test starting from wherever
 * the one before it left the hero. The helpers poll the game by reflection. waitTalk waits for a
 * dialog whose first line has a given start, and closeTalk presses OK until that page goes. Most
 * waits allow 10 seconds; map reloads and the flying stage get 20 or 30. The flying tests warp to
 * map 7 and expect a return to map 2, and the last test ends the game with state 13.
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
 * The scripts of the lava land (map 2 of /c.bin), started as a talk or a touch starts them: the wizard's key
 * prompt and key-mash (opcode 6), the hermit hiding and showing the monsters (22), the dragon rider (19, 28), the
 * cutscene track and the actor commands after it (13 to 18), the stone tablet's screen effects and reload (7, 8,
 * 20, 12), the flying stage (38, 36, 37) and its landing place when shot down (map 8), and the lava pit (21).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptStageTest {
    /**
     * Scene sprite indices handed to GameDriver.activateSprite to start that object's script.
     */
    static final int WIZARD = 5, RIDER = 6, HERMIT = 8, TABLET = 9, PIT = 12;

    @BeforeClass
    public static void toTheLavaLand() throws Exception {
        GameDriver.newGameToMap();
        // Moves to map 2 with the hero at (48,160); test e later detects its reload by the hero
        // being put back at x 48.
        GameDriver.warpTo(2, 48, 160, 3, 60);
    }

    static Object player() throws Exception {
        return GameDriver.get("player");
    }

    /**
     * Reads any numeric field of the given object as an int through Number.
     */
    static int of(Object o, String field) throws Exception {
        return ((Number) GameDriver.fieldOf(o, field)).intValue();
    }

    /**
     * Calls the object's own hasFlag with the mask boxed as an Integer and unboxes the Boolean
     * result.
     */
    static boolean flag(Object o, int mask) throws Exception {
        return ((Boolean) GameDriver.callOf(o, "hasFlag", new Integer(mask))).booleanValue();
    }

    /**
     * Scripts run through animations and screen effects, so the limit here is 10 seconds rather
     * than the 5 used elsewhere.
     */
    static void waitFor(String what, GameDriver.Check check) throws Exception {
        GameDriver.waitUntil(what, check, 10000);
    }

    /**
     * True only with a dialog active and a non-null page whose first line starts with the given
     * text; a different talk on screen keeps the wait going.
     */
    static void waitTalk(final String start) throws Exception {
        waitFor("the talk " + start, new GameDriver.Check() {
            public boolean ok() throws Exception {
                char[][] page = (char[][]) GameDriver.get("pageChars");
                return GameDriver.getBool("dialogActive") && page != null && new String(page[0]).startsWith(start);
            }
        });
    }

    /** Closes the talk on screen (the script may open the next one at once). */
    static void closeTalk() throws Exception {
        // The loop compares array references, so it stops as soon as the script puts up a new
        // page, and no OK press reaches the next talk.
        Object talk = GameDriver.get("pageChars");
        while (GameDriver.getBool("dialogActive") && GameDriver.get("pageChars") == talk) {
            GameDriver.press(GameDriver.OK);
        }
    }

    @Test
    public void a_keyPromptAndKeyMash() throws Exception {
        // the wizard stands at (192,64): walk into his talk box and press OK
        GameDriver.walk(GameDriver.RIGHT, new GameDriver.Check() { public boolean ok() throws Exception { return of(player(), "posX") >= 188; } });
        // Stopping at y 84, 20 pixels below the wizard, keeps the hero inside his talk box.
        GameDriver.walk(GameDriver.UP, new GameDriver.Check() { public boolean ok() throws Exception { return of(player(), "posY") <= 84; } });
        GameDriver.press(GameDriver.OK);
        waitTalk("看准");
        closeTalk();
        // The same prompt sprite is read once and watched through both the up prompt and the
        // key-mash.
        final Object prompt = GameDriver.get("promptSprite");
        waitFor("the up prompt", new GameDriver.Check() {
            // Waits for action 1 with flag 16 clear before pressing up, so the key arrives while
            // the prompt is up.
            public boolean ok() throws Exception { return GameDriver.actionOf(prompt) == 1 && !flag(prompt, 16); }
        });
        GameDriver.press(GameDriver.UP);
        waitTalk("好眼力");
        assertEquals("a hit copies variable 1 into 8", 1, ((short[]) GameDriver.get("eventValues"))[8]);
        closeTalk();
        waitTalk("现在");
        closeTalk();
        // The tap count is read before the key-mash so that two presses can be checked as exactly
        // two more.
        int taps = GameDriver.getInt("tapCount");
        waitFor("the key-mash prompt", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.actionOf(prompt) == 5; }
        });
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals("each tap counts", taps + 2, GameDriver.getInt("tapCount"));
        // Flag 16 set on the prompt marks the end of the key-mash; only then is OK pressed to
        // reach the next talk.
        waitFor("the key-mash to end", new GameDriver.Check() {
            public boolean ok() throws Exception { return flag(prompt, 16); }
        });
        GameDriver.press(GameDriver.OK);
        waitTalk("不错");
        GameDriver.finishScript();
        // Walks back down to y 160, the row the hero started on.
        GameDriver.walk(GameDriver.DOWN, new GameDriver.Check() { public boolean ok() throws Exception { return of(player(), "posY") >= 160; } });
    }

    @Test
    public void b_theHermitHidesAndShowsTheMonsters() throws Exception {
        // Sprite 104 is one of the monsters the hermit's script hides and shows.
        Object monster = GameDriver.sceneSprite(104);
        GameDriver.activateSprite(HERMIT);
        waitTalk("我把");
        GameDriver.finishScript();
        // Hiding sets both flags 8 and 16 and variable 22 becomes 1; the second activation plays a
        // different talk, clears both flags and sets the variable back to 0.
        assertTrue("hidden", flag(monster, 8) && flag(monster, 16));
        assertEquals(1, ((short[]) GameDriver.get("eventValues"))[22]);
        GameDriver.activateSprite(HERMIT);
        waitTalk("野兽又");
        GameDriver.finishScript();
        assertFalse("shown again", flag(monster, 8) || flag(monster, 16));
        assertEquals(0, ((short[]) GameDriver.get("eventValues"))[22]);
    }

    @Test
    public void c_theRiderMountsTheDragonAndChangesForm() throws Exception {
        GameDriver.activateSprite(RIDER);
        waitTalk("骑上");
        closeTalk();
        waitTalk("飞起来");
        // While the dragon is in the air the player's type is 6; after landing it is 20, and once
        // the script ends it returns to 4.
        assertTrue(GameDriver.getBool("flying"));
        assertEquals("the dragon carries the hero", 6, of(player(), "type"));
        closeTalk();
        waitTalk("你的坐骑");
        assertFalse(GameDriver.getBool("flying"));
        assertEquals("form 20 (mount 0)", 20, of(player(), "type"));
        GameDriver.finishScript();
        assertEquals("back on foot", 4, of(player(), "type"));
    }

    @Test
    public void d_crossingTheCueRunsTheCutsceneAndTheActorCommands() throws Exception {
        final Object child = GameDriver.sceneSprite(106);
        // Walking right stops once animating turns true, which is the moment the hero crosses the
        // cue.
        GameDriver.walk(GameDriver.RIGHT, new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getBool("animating"); }
        });
        // The child's first path record is at step 4: until then the track leaves it where it stands.
        waitFor("the track to bring the child to (320,208)", new GameDriver.Check() {
            // Both checks are needed: x 320 alone can also occur mid-track, and animating false
            // alone can occur before the track has moved the child.
            public boolean ok() throws Exception { return of(child, "posX") == 320 && !GameDriver.getBool("animating"); }
        });
        waitFor("the camera on the child, its walk to (360,208) and its emote", new GameDriver.Check() {
            public boolean ok() throws Exception {
                // Also waits for the child's effect sprite to show action 1 with flag 16 clear,
                // the emote the commands after the track start.
                return GameDriver.get("focusSprite") == child && of(child, "posX") == 360 && !flag(GameDriver.fieldOf(child, "effect"), 16)
                        && GameDriver.actionOf(GameDriver.fieldOf(child, "effect")) == 1;
            }
        });
        waitTalk("大哥哥");
        // Once the talk is up, the commands have put the child back at (400,208) with motion 1,
        // cleared its hidden flags and given the camera back to the hero.
        assertEquals("placed back home", 400, of(child, "posX"));
        assertEquals(208, of(child, "posY"));
        assertEquals("motion 1 played", 1, GameDriver.actionOf(child));
        assertFalse("shown again", flag(child, 8) || flag(child, 16));
        assertTrue("the camera back on the hero", GameDriver.get("focusSprite") == player());
        GameDriver.finishScript();
    }

    @Test
    public void e_theTabletShakesFlashesQuakesFramesFadesAndReloads() throws Exception {
        // Setting x to 100 makes the reload visible: it puts the hero back at x 48.
        GameDriver.setOf(player(), "posX", new Integer(100));
        GameDriver.activateSprite(TABLET);
        // The three effects are waited for in turn, each by the flag that is true while it runs.
        waitFor("shake", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.getBool("inTransition"); } });
        waitFor("flash", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.getBool("fadeRunning"); } });
        waitFor("quake", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.getBool("panRunning"); } });
        waitTalk("石碑");
        assertFalse("each effect ended", GameDriver.getBool("inTransition") || GameDriver.getBool("fadeRunning") || GameDriver.getBool("panRunning"));
        assertEquals("letterbox in", 60, GameDriver.getInt("barHeight"));
        assertTrue("centre animation", GameDriver.getBool("pulsing"));
        closeTalk();
        waitFor("letterbox out", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.getInt("barHeight") == 0; } });
        assertFalse(GameDriver.getBool("pulsing"));
        waitFor("the fade out", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.getBool("screenBlack"); } });
        // Reloading the map takes longer than a talk, so this wait allows 20 seconds.
        GameDriver.waitUntil("the lava land reloaded, the hero at its start", new GameDriver.Check() {
            public boolean ok() throws Exception {
                // The reload counts as done once the state is 10, no intro runs, scene sprite 60
                // exists and the hero is at x 48.
                return GameDriver.state() == 10 && !GameDriver.getBool("introActive") && GameDriver.sceneSprite(60) != null && of(player(), "posX") == 48;
            }
        }, 20000);
        GameDriver.finishScript();
        assertEquals(2, GameDriver.getInt("mapIndex"));
    }

    @Test
    public void f_theFlyingStage() throws Exception {
        // Map 7 is the flying stage; warpTo closes the arrival talk, so the set-up checked below
        // has already run.
        GameDriver.warpTo(7, 160, 600, 0, 120);
        // the arrival script: fade in, talk (closed by warpTo), then the set-up
        final Object plane = GameDriver.sceneSprite(120);
        assertTrue("the plane is the player", player() == plane);
        assertEquals("3 lives", 3, of(plane, "hp"));
        assertTrue("shooter on", GameDriver.getBool("battleMode"));
        // During the stage mapLayer holds the auto-scroll speed, 4 here and 0 after the finish
        // line.
        assertEquals("auto-scroll speed", 4, GameDriver.getInt("mapLayer"));
        waitFor("a shot to down the enemy ahead, worth 5 points", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getInt("goldTarget") == 5; }
        });
        final Object drifter = GameDriver.sceneSprite(122);
        GameDriver.waitUntil("the enemy at (60,300) to move down once on screen", new GameDriver.Check() {
            // The stage scrolls at a fixed speed, so reaching this enemy and the finish line can
            // take up to 30 seconds each.
            public boolean ok() throws Exception { return of(drifter, "posY") > 300; }
        }, 30000);
        GameDriver.waitUntil("the finish line", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getBool("dialogActive"); }
        }, 30000);
        assertFalse("shooter off", GameDriver.getBool("battleMode"));
        assertEquals(0, GameDriver.getInt("mapLayer"));
        assertEquals("3 lives left", 3, of(plane, "hp"));
        GameDriver.finishScript();
        GameDriver.waitUntil("back in the lava land", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.getInt("mapIndex") == 2 && GameDriver.state() == 10 && !GameDriver.getBool("introActive") && GameDriver.sceneSprite(60) != null;
            }
        }, 20000);
        // The first finishScript ends the finish-line talk; this one ends the script that runs on
        // arriving back in the lava land.
        GameDriver.finishScript();
        assertEquals(4, of(player(), "type"));
    }

    @Test
    public void g_aPlaneShotDownLandsAndReturns() throws Exception {
        GameDriver.warpTo(7, 160, 600, 0, 120);
        // the last life lost in a collision: no lives, the safe-frame count started
        GameDriver.setOf(player(), "hp", new Short((short) 0));
        GameDriver.set("phase", new Integer(1));
        GameDriver.waitUntil("the landing place, map 8", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getInt("mapIndex") == 8 && GameDriver.getBool("dialogActive"); }
        }, 20000);
        assertFalse(GameDriver.getBool("battleMode"));
        GameDriver.finishScript();
        GameDriver.waitUntil("back in the lava land", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.getInt("mapIndex") == 2 && GameDriver.state() == 10 && !GameDriver.getBool("introActive") && GameDriver.sceneSprite(60) != null;
            }
        }, 20000);
        // Ends the arrival script in the lava land, as in f_.
        GameDriver.finishScript();
    }

    @Test
    public void h_theLavaPitEndsTheGame() throws Exception {
        GameDriver.activateSprite(PIT);
        waitTalk("脚下");
        closeTalk();
        // State 13 is the state the game reaches once the lava pit's script ends.
        GameDriver.waitState(13, 10000);
    }
}
