/*
 * Gathers shared static tables: row values, colour integers, the eight PNG signature bytes and
 * edge offsets. Because it extends Labels, GameText and GameData, any class that implements it can
 * use all of their constants without qualifying them.
 */
package unnamed;

public interface Constants extends Labels, GameText, GameData {

    /**
     * In this table and the next three, row i holds i+1 values; for example, effectRowsB[2] has
     * three entries and effectRowsB[0] has one.
     */
    static short effectRows[][] = {
        {182}, {182, 206}, {182, 206, 173}
    };
    static short effectRowsB[][] = {
        {160}, {160, 220}, {148, 200, 253}
    };
    static short triggerRows[][] = {
        {42}, {42, 33}, {42, 33, 42}
    };
    static short effectRowsC[][] = {
        {160}, {160, 220}, {148, 200, 253}
    };

    class Init {
    /**
     * Runs once, when uiColors is initialised; each call returns a new 18-entry array.
     */
    static int[] createUiColors() {
        int steps[] = {65, 130, 190, 255};
        return new int[]{
            1840962, 12559230, 10783077, 8748424, 16443350, 16316652, 12215588, 16760470, 15909210,
            16750679, 11181214, 7813657, 21484, 16771584, 16711680, 830464, 40191, 16750080
        };
    }
    }
    static int uiColors[] = Init.createUiColors();
    static int redPalette[] = {9678080, 16711680, 11206656};
    static int bluePalette[] = {14544383, 30975, 14971};
    static int yellowPalette[] = {16580585, 16774656, 9678080};
    static int frameColors[] = {1840962, 16750679, 12215588, 8748424, 16443350};
    static int elementColors[] = {830464, 40191, 16750080, 16711680};
    static byte pngSignature[] = {-119, 80, 78, 71, 13, 10, 26, 10};
    static short edgeOffsets[] = {59, 40, 20, 0};

}
