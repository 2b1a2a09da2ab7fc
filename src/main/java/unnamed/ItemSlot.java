/*
 * A mount the player owns: its id (row of GameData.mountInfo and Labels.mountNames), level
 * (starts at 1), experience, experience needed for the next level, and whether it is the one
 * ridden (GameCanvas.findSelectedEntry).
 */
package unnamed;

public final class ItemSlot
{
    public int id;
    public int level = 1;
    public int exp;
    public int expToNext;
    public boolean selected;
}
