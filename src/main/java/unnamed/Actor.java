/*
 * Holds a serial number, an equipped flag and an item id that starts at -1.
 */
package unnamed;

public final class Actor {
    public int serial;
    public boolean equipped;
    public short itemId;

    public Actor() {
        this.equipped = false;
        this.itemId = -1;
        this.itemId = -1;
    }
}
