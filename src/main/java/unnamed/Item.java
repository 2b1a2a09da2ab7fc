/*
 * Mutable holder of integer counts for one item plus an enabled flag; multiplier starts at 1.
 */
package unnamed;

public final class Item
{
    public int count;
    public int multiplier = 1;
    public int total;
    public int bonus;
    public boolean enabled;
}
