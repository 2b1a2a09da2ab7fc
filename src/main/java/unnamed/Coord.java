/*
 * Holds an id, -1 when unset, and a count starting at zero.
 */
package unnamed;

public final class Coord {
    public short id;
    public short count;

    public Coord() {
        this.id = -1;
        this.count = 0;
        this.id = -1;
    }
}
