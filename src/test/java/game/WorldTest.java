/*
 * Plays the generated world end to end through GameDriver, reading the game's fields by name and
 * polling conditions rather than calling game logic directly. The helpers turn the player object's
 * fields and its getAction result into numbers, and wrap position limits and the fade-in state as
 * Check objects for the driver to poll. Each test starts where the previous one left the hero:
 * near the west wall for the talk, back on row 240 for the coins and egg, and back in the wood
 * before the save and New Game test.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The small world of tools/gen_resources.py, played from New Game: map 0 (the wood, 30x20 tiles) with the player at
 * (240,240), a villager at (96,240), coins at (240,288) and (264,288), a pet egg at (336,240) and the warp east at
 * x 456; map 1 (the ice mountain) with the warp back west. One game serves the jobs, in the order of the methods.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    /**
     * Starts one new game for the whole class and checks that it begins on map 0, which the
     * positions in every test assume.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        GameDriver.newGameToMap();
        assertEquals(0, GameDriver.getInt("mapIndex"));
    }

    /**
     * Reads a field of the player object by reflection; the Number cast accepts any numeric field
     * type.
     */
    static int player(String name) throws Exception {
        return ((Number) GameDriver.fieldOf(GameDriver.get("player"), name)).intValue();
    }

    /**
     * Calls the player's public no-argument getAction by reflection, since the test holds the
     * player only as an Object.
     */
    static int action() throws Exception {
        Object p = GameDriver.get("player");
        return ((Number) p.getClass().getMethod("getAction", new Class[0]).invoke(p, new Object[0])).intValue();
    }

    /**
     * Builds a Check on one player field: with below true it holds once the field is at most
     * limit, otherwise once it is at least limit. The limit is fixed when the Check is built, so
     * playerAt("posY", player("posY") - 8, true) means eight pixels above where the hero stood at
     * that moment.
     */
    static GameDriver.Check playerAt(final String name, final int limit, final boolean below) {
        return new GameDriver.Check() {
            public boolean ok() throws Exception { return below ? player(name) <= limit : player(name) >= limit; }
        };
    }

    /**
     * Holds when the state is 10 with neither the intro nor auto paging running; the warp test
     * waits for this before walking again after each map change.
     */
    static GameDriver.Check faded() {
        return new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.state() == 10 && !GameDriver.getBool("introActive") && !GameDriver.getBool("autoPaging");
            }
        };
    }

    @Test
    public void a_walkStopsAtWallsAndTheCameraStaysInTheMap() throws Exception {
        // The start x, kept to prove that the walk left moved the hero before the wall stopped
        // him.
        int x = player("posX");
        GameDriver.key("keyPressed", GameDriver.UP);
        GameDriver.waitUntil("walking up", playerAt("posY", player("posY") - 8, true), 5000);
        assertEquals("the walk-up animation", 4, action());
        GameDriver.key("keyReleased", GameDriver.UP);
        // Returns to y 240, the villager's row, so that the talk test can reach him by walking
        // right only.
        GameDriver.walk(GameDriver.DOWN, playerAt("posY", 240, false));
        assertEquals("standing facing down", 1, action());

        // Holds left and samples x every 400 ms until two samples agree, meaning the hero has
        // stopped; last starts at -1 so that at least one sample is taken.
        GameDriver.key("keyPressed", GameDriver.LEFT);
        int last = -1;
        while (last != player("posX")) {
            last = player("posX");
            Thread.sleep(400);
        }
        GameDriver.key("keyReleased", GameDriver.LEFT);
        // Tiles are 16 px (480 px over 30 columns), so column 0 covers x 0 to 15, and a hero
        // stopped by it sits at x 16 or more, yet left of where he began.
        assertTrue("the wall column 0 stops the hero", last >= 16 && last < x);
        int camera = GameDriver.getInt("cameraX");
        assertTrue("the camera follows to the left and stays inside the 480 px map: " + camera, camera >= 0 && camera < 80);
    }

    @Test
    public void b_talkShowsNameAndPortraitTypesPagesAndRunsChoiceAndPopup() throws Exception {
        // Stops at x 112, one tile right of the villager at 96, before OK starts the talk.
        GameDriver.walk(GameDriver.RIGHT, playerAt("posX", 112, false));
        GameDriver.press(GameDriver.OK);
        GameDriver.waitUntil("the villager's talk", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getBool("dialogActive"); }
        }, 5000);
        assertEquals("村民", GameDriver.get("speakerName"));
        assertNotNull("the portrait", GameDriver.get("iconImage"));
        char[][] page = (char[][]) GameDriver.get("pageChars");
        // Right after the talk opens, the first row is still being typed, so fewer characters show
        // than it holds; the first OK completes it and only the second turns the page.
        assertTrue("typed out: the page is not whole yet", GameDriver.getInt("textLength") < page[0].length);
        GameDriver.press(GameDriver.OK);
        assertEquals("OK shows the whole page", page[0].length, GameDriver.getInt("textLength"));
        int start = GameDriver.getInt("pageStart");
        GameDriver.press(GameDriver.OK);
        assertTrue("OK turns to the second page", GameDriver.getInt("pageStart") > start);
        // Pages through the rest of the talk; the choice banner follows once the dialog closes.
        while (GameDriver.getBool("dialogActive")) {
            GameDriver.press(GameDriver.OK);
        }
        GameDriver.waitUntil("the choice", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getBool("bannerOpen"); }
        }, 5000);
        assertEquals("要去冰山吗？往东走就到了。", GameDriver.get("bannerText"));
        // OK answers the choice, which opens a popup scroll; two more OKs close it and bring up
        // the task tip banner.
        GameDriver.press(GameDriver.OK);
        GameDriver.waitUntil("the popup", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getBool("scrollOpen"); }
        }, 5000);
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitUntil("the task tip banner", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getBool("bannerOpen"); }
        }, 5000);
        assertFalse(GameDriver.getBool("scrollOpen"));
        assertEquals("任务更新,0键查看。", GameDriver.get("bannerText"));
        GameDriver.press(GameDriver.OK);
        // The talk script counts as ended only when auto paging has stopped and no banner is open.
        GameDriver.waitUntil("the script to end", new GameDriver.Check() {
            public boolean ok() throws Exception { return !GameDriver.getBool("autoPaging") && !GameDriver.getBool("bannerOpen"); }
        }, 5000);
    }

    @Test
    public void c_keyZeroShowsTheTaskTip() throws Exception {
        // 48 is the MIDP key code of the 0 key, which opens the task tip that the previous test's
        // script set.
        GameDriver.press(48);
        assertTrue(GameDriver.getBool("dialogActive"));
        assertEquals("任务提示", GameDriver.get("speakerName"));
        assertEquals("穿过树林，前往冰山。", GameDriver.get("currentTip"));
        while (GameDriver.getBool("dialogActive")) {
            GameDriver.press(GameDriver.OK);
        }
    }

    @Test
    public void d_coinsAddToTheScoreAndTheEggGivesItsItem() throws Exception {
        // Back at x 240, walking down reaches the coin at (240,288); goldTarget rising above 0
        // shows that a coin was taken.
        GameDriver.walk(GameDriver.RIGHT, playerAt("posX", 240, false));
        GameDriver.walk(GameDriver.DOWN, new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getInt("goldTarget") > 0; }
        });
        // Returns to row 240 and walks right to x 312, short of the egg at 336, so that OK opens
        // it.
        GameDriver.walk(GameDriver.UP, playerAt("posY", 240, true));
        GameDriver.walk(GameDriver.RIGHT, playerAt("posX", 312, false));
        GameDriver.press(GameDriver.OK);
        GameDriver.waitUntil("the egg's reward", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getBool("inSettings"); }
        }, 5000);
        String[] lines = (String[]) GameDriver.get("textBoxLines");
        assertTrue(lines[0], lines[0].startsWith("获得"));
        Object consumables = GameDriver.get("consumableList");
        // hasItem is called with a null receiver, so it must be static, and getMethod is given the
        // list's runtime class, so it matches only if hasItem declares exactly that type.
        assertEquals("the bag holds consumable 0", Boolean.TRUE, GameDriver.canvas.getClass()
                .getMethod("hasItem", new Class[] {int.class, consumables.getClass()}).invoke(null, new Object[] {new Integer(0), consumables}));
        GameDriver.press(GameDriver.OK);
    }

    @Test
    public void e_aWarpLeadsToTheOtherMapAndBack() throws Exception {
        // From x 440, just short of the warp at 456, walking up leads through the warp to map 1.
        GameDriver.walk(GameDriver.RIGHT, playerAt("posX", 440, false));
        GameDriver.walk(GameDriver.UP, new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getInt("mapIndex") == 1; }
        });
        GameDriver.waitState(10, 20000);
        GameDriver.waitUntil("the area name as the map fades in", new GameDriver.Check() {
            public boolean ok() throws Exception { return "冰山".equals(GameDriver.get("noticeText")); }
        }, 10000);
        // The ice mountain places the hero at x 64 on arrival.
        assertEquals(64, player("posX"));
        GameDriver.walk(GameDriver.RIGHT, new GameDriver.Check() {   // held once: no trigger on the way stops it
            public boolean ok() throws Exception { return GameDriver.getInt("mapIndex") == 2; }
        });
        // The next walk waits for faded(), so it starts only after the new map has faded in.
        GameDriver.waitUntil("map 2 faded in", faded(), 20000);
        GameDriver.walk(GameDriver.LEFT, new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getInt("mapIndex") == 1; }
        });
        GameDriver.waitUntil("map 1 faded in", faded(), 20000);
        GameDriver.walk(GameDriver.LEFT, new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getInt("mapIndex") == 0; }
        });
        GameDriver.waitState(10, 20000);
        GameDriver.waitUntil("the wood's name", new GameDriver.Check() {
            public boolean ok() throws Exception { return "树林".equals(GameDriver.get("noticeText")); }
        }, 10000);
        // Coming back west puts the hero at x 420 in the wood, left of the warp at 456.
        assertEquals(420, player("posX"));
        GameDriver.waitUntil("the fade-in script to end", new GameDriver.Check() {
            public boolean ok() throws Exception { return !GameDriver.getBool("autoPaging"); }
        }, 10000);
    }

    @Test
    public void f_newGameOverASaveAsksFirst() throws Exception {
        // The right soft key until state 21, then two OKs, save the game, as the saved banner
        // waited on below shows; that save is what makes New Game ask first.
        GameDriver.walk(GameDriver.RIGHT_SOFT, new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.state() == 21; }
        });
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(10, 5000);
        GameDriver.waitUntil("the saved banner to close", new GameDriver.Check() {
            public boolean ok() throws Exception { return !GameDriver.getBool("bannerOpen"); }
        }, 10000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(21, 5000);
        // Moves the menu cursor to entry 4; two OKs then lead to state 4, and title input is
        // awaited until introTick reaches 22.
        while (GameDriver.getInt("menuCursor") != 4) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(4, 10000);
        GameDriver.waitUntil("title input", new GameDriver.Check() {
            public boolean ok() throws Exception { return GameDriver.getInt("introTick") >= 22; }
        }, 5000);
        // Choosing entry 0, New Game, over the save raises the confirm prompt instead of starting
        // at once.
        GameDriver.chooseTitleEntry(0);
        assertTrue("the prompt is pending", GameDriver.getBool("confirmPending"));
        assertEquals("选择新游戏会清除已有存档，是否继续？", ((String[]) GameDriver.get("messageLines"))[0]);
        // OK accepts the prompt; after state 100, the right soft key goes on to map 0 of a new
        // game.
        GameDriver.press(GameDriver.OK);
        GameDriver.waitState(100, 10000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(10, 20000);
        assertEquals("a new game starts on map 0", 0, GameDriver.getInt("mapIndex"));
    }
}
