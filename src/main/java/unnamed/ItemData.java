package unnamed;

/** The game tables of GameData under the name the shop screens read them by. */
public interface ItemData extends GameData {
}
