package unnamed;

/** The constants GameCanvas reads, under the name its pieces' headers give them. */
public interface GameCallback extends PaletteConstants {
}
