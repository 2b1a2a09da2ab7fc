package unnamed;

/** The display-name tables of Labels under the name BattleScreen and the pieces read them by. */
public interface Names extends Labels {
}
