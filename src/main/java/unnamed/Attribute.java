/*
 * Scales a table row by level: power and mana cost each equal the base plus (level - 1) times the
 * step.
 */
package unnamed;

public final class Attribute implements Constants {
    public byte typeId;
    public byte level = 1;

    public final short getPower() {
        return (short) (skillTable[typeId][4] + (level - 1) * skillTable[typeId][5]);
    }

    public final short getManaCost() {
        return (short) (skillTable[typeId][2] + (level - 1) * skillTable[typeId][3]);
    }
}
