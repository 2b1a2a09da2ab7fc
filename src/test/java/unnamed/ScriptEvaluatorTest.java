/*
 * Evaluates table formulas with ScriptEvaluator for each context kind (a level given as text, a
 * PlayerStats hero and an Attribute skill) and checks that malformed formulas throw.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The formula language of the stat, experience and price tables (GameCanvas.computeStat). */
public class ScriptEvaluatorTest {
    @Test
    public void levelOfEachContextKind() throws Exception {
        // With lv 3: (3+6)*(3+6)*2 = 81*2 = 162.
        assertEquals(162, new ScriptEvaluator("3", 8).evaluate("(lv+6)*(lv+6)*2"));
        PlayerStats hero = new PlayerStats();
        hero.level = 5;
        assertEquals(20, new ScriptEvaluator(hero, 5).evaluate("lv*2+10"));
        Attribute skill = new Attribute();
        skill.level = 4;
        // 4%3 is 1, times 11 is 11, and 10-11 is -1, so % and * bind tighter than -.
        assertEquals(-1, new ScriptEvaluator(skill, 7).evaluate("10-lv%3*11"));
    }

    @Test
    public void badFormulasThrow() {
        String[] bad = {"lv*", "(lv+1", "lv/0", "2 3"};
        for (int i = 0; i < bad.length; i++) {
            try {
                new ScriptEvaluator("1", 8).evaluate(bad[i]);
                fail(bad[i]);
            } catch (ScriptException expected) {
                // computeStat turns this into -1
            }
        }
    }
}
