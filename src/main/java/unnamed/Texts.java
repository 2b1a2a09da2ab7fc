package unnamed;

/**
 * Battle hints.
 */
public interface Texts {
    /** One per hero command as handleCommand reads them: instant kill, capture, pet, attack, mount, item, flee. */
    String heroCommandHints[] = {
        "秒杀：立刻打败所有敌人", "捕捉：用捕宠网收服敌人", "宠物：更换出战的宠物", "攻击：选择技能攻击敌人",
        "坐骑：骑上或离开坐骑", "道具：使用或购买道具", "逃跑：离开战斗"
    };

    /** One per pet command: instant kill, attack, item, flee. */
    String petCommandHints[] = {
        "秒杀：立刻打败所有敌人", "攻击：选择技能攻击敌人", "道具：使用或购买道具", "逃跑：离开战斗"
    };

    /** Lines under the revive question while the full game is not open. */
    String reviveHints[] = {
        "试玩期间可以免费复活", "左软键复活，右软键放弃"
    };

    /** The billing texts of Config under the name BattleScreen's purchase calls read. */
    String billingCodes[] = Config.shopItemNames;
}
