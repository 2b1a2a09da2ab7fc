/*
 * Derives a hero's effective stats from the base values inherited from Unit, its personality row
 * in personalityMultipliers and its skills list of Attribute entries. Each stat getter scans the
 * skills whose skillTable column 6 names its stat, turns each into a number through
 * GameCanvas.computeStat and applies that number as a percentage. Crit rate and MP recovery also
 * read the selected mount entry. addHp and addMp clamp the value to 0 and to a freshly derived
 * maximum.
 */
package unnamed;

public final class Hero extends Unit implements Constants {
    public byte personality;
    public int exp;
    public int expToNext;
    public int partyIndex;
    public boolean deployed;
    public int baseHp;
    public int baseMp;
    public ItemList skills = new ItemList();

    /**
     * Max HP is the base plus two percentage bonuses, one per matching skill and one from
     * personality column 2; e.g. base 200, one skill at 10 and a personality value of 5 give 200 +
     * 20 + 10 = 230.
     */
    public final int getMaxHp() {
        int bonus = 0;
        int flatBonus = 0;
        int extraBonus = 0;
        if (skills.size != 0) {
            for (int i = 0; i < skills.size; i++) {
                Attribute rd = (Attribute) skills.get(i);
                if (skillTable[rd.typeId][6] == 2) {
                    bonus += baseHp * GameCanvas.computeStat(rd, 7, effectFormulas[2]) / 100;
                }
            }
        }
        int personalityBonusHp = baseHp * personalityMultipliers[personality][2] / 100;
        int result = baseHp + bonus + personalityBonusHp;
        // Computing the maximum also clamps hp down to it, so merely reading it lowers hp after
        // the cap drops.
        if (hp > result) {
            hp = result;
        }
        return result;
    }

    /**
     * Same shape as getMaxHp, using effect type 3, personality column 3 and mp.
     */
    public final int getMaxMp() {
        int bonus = 0;
        int equipBonus = 0;
        int extraBonus = 0;
        if (skills.size != 0) {
            for (int i = 0; i < skills.size; i++) {
                Attribute rd = (Attribute) skills.get(i);
                if (skillTable[rd.typeId][6] == 3) {
                    bonus += baseMp * GameCanvas.computeStat(rd, 7, effectFormulas[3]) / 100;
                }
            }
        }
        int personalityBonusMp = baseMp * personalityMultipliers[personality][3] / 100;
        int result = baseMp + bonus + personalityBonusMp;
        if (mp > result) {
            mp = result;
        }
        return result;
    }

    /**
     * Here the personality percent scales the whole base (100 leaves it unchanged), and s is
     * overwritten in the loop, so only the last type-0 skill counts; e.g. base 50, multiplier 120
     * and s 10 give 60 + 6 = 66.
     */
    public final int getAttack() {
        int equipBonus = 0;
        int s = 0;
        if (skills.size != 0) {
            for (int i = 0; i < skills.size; i++) {
                Attribute rd = (Attribute) skills.get(i);
                if (skillTable[rd.typeId][6] == 0) {
                    s = GameCanvas.computeStat(rd, 7, effectFormulas[0]);
                }
            }
        }
        int sum = baseAttack * personalityMultipliers[personality][0] / 100;
        return sum += sum * s / 100;
    }

    /**
     * Same as getAttack, using effect type 1 and personality column 1.
     */
    public final int getDefense() {
        int equipBonus = 0;
        int s = 0;
        if (skills.size != 0) {
            for (int i = 0; i < skills.size; i++) {
                Attribute rd = (Attribute) skills.get(i);
                if (skillTable[rd.typeId][6] == 1) {
                    s = GameCanvas.computeStat(rd, 7, effectFormulas[1]);
                }
            }
        }
        int sum = baseDefense * personalityMultipliers[personality][1] / 100;
        return sum += sum * s / 100;
    }

    /**
     * Adds the value of the last matching type-5 skill and, while the selected mount entry has id
     * 2, a bonus computed from mountBonuses[2].
     */
    public final int getCritRate() {
        int equipBonus = 0;
        int selectBonus = 0;
        if (skills.size != 0) {
            for (int i = 0; i < skills.size; i++) {
                Attribute rd = (Attribute) skills.get(i);
                if (skillTable[rd.typeId][6] == 5) {
                    equipBonus = GameCanvas.computeStat(rd, 7, effectFormulas[5]);
                }
            }
        }
        if (GameCanvas.findSelectedEntry() != null && GameCanvas.findSelectedEntry().id == 2) {
            selectBonus = GameCanvas.computeStat(GameCanvas.findSelectedEntry(), 2, mountBonuses[2]);
        }
        return baseCritRate + equipBonus + selectBonus;
    }

    public final int getCritDamage() {
        int equipBonus = 0;
        if (skills.size != 0) {
            for (int i = 0; i < skills.size; i++) {
                Attribute rd = (Attribute) skills.get(i);
                if (skillTable[rd.typeId][6] == 6) {
                    equipBonus = GameCanvas.computeStat(rd, 7, effectFormulas[6]);
                }
            }
        }
        return baseCritDamage + equipBonus;
    }

    /**
     * Recovery is that percent of max MP, and 0 when no mount with id 1 is selected; calling
     * getMaxMp also clamps mp.
     */
    public final int getMpRecovery() {
        int bonus = 0;
        if (GameCanvas.findSelectedEntry() != null && GameCanvas.findSelectedEntry().id == 1) {
            bonus = GameCanvas.computeStat(GameCanvas.findSelectedEntry(), 2, mountBonuses[1]);
        }
        return getMaxMp() * bonus / 100;
    }

    public final void addMp(int amount) {
        mp += amount;
        if (mp > getMaxMp()) {
            mp = getMaxMp();
        }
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

    public final void setPersonality(int s) {
        personality = (byte) s;
    }

    /**
     * Adding the full maximum to a non-negative hp always lands on the cap inside addHp.
     */
    public final void fillHp() {
        addHp(getMaxHp());
    }

    public final void fillMp() {
        addMp(getMaxMp());
    }
}
