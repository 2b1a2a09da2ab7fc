package unnamed;

/**
 * Battle layout for the 320x240 screen. The slot tables are triangular: row n (n + 1 fighters)
 * holds n + 1 values, read as [count - 1][slot] for enemies and [slot][slot] for the hero (slot 0)
 * and the pet (slot 1). Heroes stand on the right, enemies on the left.
 */
public interface UiConstants {
	public static final short heroSlotX[][] = PaletteConstants.hitRanges;
	public static final short heroSlotY[][] = PaletteConstants.moveRanges;
	public static final short enemySlotX[][] = PaletteConstants.guardRanges;
	public static final short enemySlotY[][] = PaletteConstants.dodgeRanges;

	/**
	 * BattleScreen draws its status bar for a screen 320 high (y 251 to 305); this moves it to the
	 * bottom of the 240-high screen.
	 */
	public static final int hudOffsetY = 240 - 320;

	public static final int[] palette = PaletteConstants.skillColors;
}
