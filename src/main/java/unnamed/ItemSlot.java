/*
 * Mutable holder of integer counts for one item plus an enabled flag; multiplier starts at 1.
 */
package unnamed;

public final class ItemSlot
{
    public int id;
    public int level = 1;
    public int exp;
    public int cost;
    public boolean selected;
}
