package unnamed;

/**
 * Battle layout for the 320x240 screen. The slot tables are triangular: row n (n + 1 fighters)
 * holds n + 1 values, read as [count - 1][slot] for enemies and [slot][slot] for the hero (slot 0)
 * and the pet (slot 1). Heroes stand on the right, enemies on the left.
 */
public interface UiConstants {
	/**
	 * Row n holds n + 1 values. heroSlotY and enemySlotY carry the same numbers but are separate
	 * arrays, so editing one leaves the other unchanged.
	 */
	public static final short heroSlotX[][] = {
			{ 262 },
			{ 262, 286 },
			{ 182, 206, 173 },
	};

	public static final short heroSlotY[][] = {
			{ 120 },
			{ 120, 160 },
			{ 128, 180, 233 },
	};

	public static final short enemySlotX[][] = {
			{ 42 },
			{ 42, 33 },
			{ 42, 33, 42 },
	};

	public static final short enemySlotY[][] = {
			{ 120 },
			{ 120, 160 },
			{ 128, 180, 233 },
	};

	/**
	 * BattleScreen draws its status bar for a screen 320 high (y 251 to 305); this moves it to the
	 * bottom of the 240-high screen.
	 */
	public static final int hudOffsetY = 240 - 320;

}
