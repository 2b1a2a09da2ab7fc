/*
 * Holds the values shared by fighting units, with level starting at 1; Hero extends it and reads
 * these fields in its stat getters.
 */
package unnamed;

public class Unit {
    public byte typeId;
    public int level = 1;
    public byte grade;
    public int baseAttack;
    public int baseDefense;
    public int hp;
    public int mp;
    public int baseCritRate;
    public int baseCritDamage;
}
