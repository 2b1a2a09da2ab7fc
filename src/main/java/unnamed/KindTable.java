package unnamed;

/**
 * Sprite kinds of the people on the maps: they show a name (GameText.names) and start a script
 * when the player talks to them.
 */
public interface KindTable {
    byte speakerKinds[] = {
        37, 38
    };
}
