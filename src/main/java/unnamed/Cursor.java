/*
 * Holds a position, an active flag and a target starting at -1.
 */
package unnamed;

public final class Cursor {
    public int position;
    public boolean active;
    public short target;

    public Cursor() {
        this.active = false;
        this.target = -1;
        this.target = -1;
    }
}
