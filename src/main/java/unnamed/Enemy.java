package unnamed;

/**
 * One enemy of a battle (BattleScreen.fighters): a monster or boss id, its level and its fighting
 * values, filled by BattleScreen.initFighter from GameData.enemyData or GameData.bossData.
 */
public final class Enemy {
    public int monsterId;
    public int level;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int critRate;
    public int critDamage;
    public boolean captured;

    public final void addHp(int amount) {
        hp += amount;
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (hp < 0) {
            hp = 0;
        }
    }
}
