/*
 * Shared constant tables of packed RGB colour integers, a PNG signature and icon ids, inherited by
 * every class that implements this interface.
 */
package unnamed;

public interface PaletteConstants extends Labels, Config, GameData {
	/**
	 * Built once when the interface is initialised, through the nested helper, and holds 18
	 * colours.
	 */
	public static final int[] uiColors = Init.initUiColors();

	class Init {
	static int[] initUiColors() {
		int[] levels = { 65, 130, 190, 255 };
		int[] arr = {
				1840962, 12559230, 10783077,
				8748424, 16443350, 16316652,
				12215588, 16760470, 15909210,
				16750679, 11181214, 7813657,
				21484, 16771584, 16711680,
				830464, 40191, 16750080,
		};
		return arr;
	}
	}

	public static final int[] redPalette = { 9678080, 16711680, 11206656 };
	public static final int[] bluePalette = { 14544383, 30975, 14971 };
	public static final int[] yellowPalette = { 16580585, 16774656, 9678080 };

	public static final int[] frameColors = { 1840962, 16750679, 12215588, 8748424, 16443350 };
	public static final int[] elementColors = { 830464, 40191, 16750080, 16711680 };

	/**
	 * The eight bytes that every PNG file begins with, written as signed Java bytes, so -119 is
	 * 0x89.
	 */
	public static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
	public static final short[] mountIconIds = { 29, 15, 60, 42 };
}
