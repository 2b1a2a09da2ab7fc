/*
 * Keeps a character's base stats and current HP and MP, and derives effective stats by adding the
 * equipTable rows of the weapon and armour held in GameCanvas statics. The max HP and max MP
 * getters also cut the current value down to the new maximum, and addHp and addMp clamp through
 * them into the range zero to max. Crit rate and MP recovery also add a GameCanvas.computeStat
 * value when the selected entry's id is 2 or 1 respectively.
 */
package unnamed;

public final class PlayerStats implements Constants {
    public String name;
    public int level;
    public int maxLevel;
    public int exp;
    public int hp;
    public int mp;
    public int expToNext;
    public int maxHp;
    public int maxMp;
    public int attackBase;
    public int defenseBase;
    public int speedBase;
    public int critRateBase;
    public int critDamageBase;
    public boolean poisoned;
    public ItemList skills;
    public int battleSpriteType;

    /**
     * Starts at level 1 of 30 with an empty skill list, while HP, MP and the base stats stay 0.
     */
    public PlayerStats() {
        this.level = 1;
        this.maxLevel = 30;
        this.skills = new ItemList();
    }

    public final int getMaxHp() {
        int bonus = 0;
        if (GameCanvas.wornWeapon != null) {
            bonus = GameData.equipTable[GameCanvas.wornWeapon.itemId][3];
        }
        if (GameCanvas.wornArmour != null) {
            bonus += GameData.equipTable[GameCanvas.wornArmour.itemId][3];
        }
        // Column 3 holds the HP bonus: maxHp 100 plus a weapon's 20 gives 120, and an hp of 130
        // then drops to 120.
        int result = maxHp + bonus;
        if (hp > result) {
            hp = result;
        }
        return result;
    }

    public final int getMaxMp() {
        int bonus = 0;
        int mult = 0;
        if (GameCanvas.wornWeapon != null) {
            bonus = GameData.equipTable[GameCanvas.wornWeapon.itemId][4];
        }
        if (GameCanvas.wornArmour != null) {
            bonus += GameData.equipTable[GameCanvas.wornArmour.itemId][4];
        }
        int result = maxMp + bonus;
        if (mp > result) {
            mp = result;
        }
        return result;
    }

    public final int getAttack() {
        int bonus = 0;
        int mult = 0;
        if (GameCanvas.wornWeapon != null) {
            bonus = GameData.equipTable[GameCanvas.wornWeapon.itemId][1];
        }
        if (GameCanvas.wornArmour != null) {
            bonus += GameData.equipTable[GameCanvas.wornArmour.itemId][1];
        }
        int total = bonus + attackBase;
        // Integer division adds one point per full 100, so a total of 250 gives 252 and anything
        // under 100 gains nothing.
        int result = total / 100 + total + mult;
        return result;
    }

    public final int getDefense() {
        int bonus = 0;
        int mult = 0;
        if (GameCanvas.wornArmour != null) {
            bonus = GameData.equipTable[GameCanvas.wornArmour.itemId][2];
        }
        if (GameCanvas.wornWeapon != null) {
            bonus += GameData.equipTable[GameCanvas.wornWeapon.itemId][2];
        }
        int total = bonus + defenseBase;
        int result = total / 100 + total + mult;
        return result;
    }

    public final int getCritRate() {
        int bonus = 0;

        int mult = 0;
        if (GameCanvas.wornWeapon != null) {
            mult = GameData.equipTable[GameCanvas.wornWeapon.itemId][7];
        }
        if (GameCanvas.wornArmour != null) {
            mult += GameData.equipTable[GameCanvas.wornArmour.itemId][7];
        }
        // findSelectedEntry is called up to three times, so it has to keep returning the same
        // entry for the id test and the computeStat call to agree.
        if (GameCanvas.findSelectedEntry() != null && GameCanvas.findSelectedEntry().id == 2) {
            bonus = GameCanvas.computeStat(GameCanvas.findSelectedEntry(), 2, GameData.mountBonuses[2]);
        }
        int result = bonus + critRateBase + mult;
        return result;
    }

    public final int getCritDamage() {
        int bonus = 0;
        int mult = 0;
        if (GameCanvas.wornWeapon != null) {
            bonus = GameData.equipTable[GameCanvas.wornWeapon.itemId][8];
        }
        if (GameCanvas.wornArmour != null) {
            bonus += GameData.equipTable[GameCanvas.wornArmour.itemId][8];
        }
        int result = critDamageBase + bonus;
        return result;
    }

    public final int getMpRecovery() {
        int bonus = 0;

        int mult = 0;
        if (GameCanvas.findSelectedEntry() != null && GameCanvas.findSelectedEntry().id == 1) {
            bonus = GameCanvas.computeStat(GameCanvas.findSelectedEntry(), 2, GameData.mountBonuses[1]);
        }
        // The bonus is a percentage of max MP: 10 with maxMp 150 yields 15, rounded down.
        int result = bonus * getMaxMp() / 100;
        return result;
    }

    public final void addMp(int amount) {
        mp += amount;
        if (mp > getMaxMp()) {
            mp = getMaxMp();
        }
        // A negative amount larger than mp, such as -50 on 30, floors at 0.
        if (mp < 0) {
            mp = 0;
        }
    }

    public final void addHp(int amount) {
        hp += amount;
        if (hp > getMaxHp()) {
            hp = getMaxHp();
        }
        if (hp < 0) {
            hp = 0;
        }
    }

    public final void fillHp() {
        // Adding the whole maximum reaches the cap from any hp at or above zero.
        addHp(getMaxHp());
    }

    public final void fillMp() {
        addMp(getMaxMp());
    }
}
