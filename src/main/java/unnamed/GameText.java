package unnamed;

/**
 * Names of the people and objects on the maps, found by the index the level data stores with
 * each of them; scripts find a speaker by the same text. 0 is the player.
 */
public interface GameText {
    String names[] = {
        "狼牙", "村长", "商人", "长老", "猎人", "小女孩", "卫兵", "铁匠", "船夫", "神秘人"
    };
}
