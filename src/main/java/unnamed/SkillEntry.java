/*
 * Plain data holder for two int codes, a min/max pair and a label, with no behaviour.
 */
package unnamed;

public final class SkillEntry {
    public int category;
    public int type;
    public int minValue;
    public int maxValue;
    public String label;
}
