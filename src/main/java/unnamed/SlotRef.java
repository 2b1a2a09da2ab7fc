/*
 * Pairs a slot index, unset at -1, with a zero count.
 */
package unnamed;

public final class SlotRef {
    public short slotIndex;
    public short slotCount;

    public SlotRef() {
        this.slotIndex = -1;
        this.slotCount = 0;
        this.slotIndex = -1;
    }
}
