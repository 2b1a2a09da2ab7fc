/*
 * Constant tables of Chinese display strings, exposed as interface fields, which are implicitly
 * public static final. Only the references are fixed, so array entries can still be overwritten.
 * Each entry is found by its position, so reordering or inserting entries shifts every later
 * index.
 */
package unnamed;

public interface Labels
{
    /**
     * Five promotional reward labels.
     */
    String subMenu[] = 
    {
        "5000金", "驾驭飞龙", "金锤", "火龙果", "双倍金钱"
    };
         
    /**
     * Five character-screen tab labels.
     */
    String mainMenu[] =
    {
        "人物", "宠物", "坐骑", "背包", "图鉴"
    };
    
    /**
     * Filled once at interface initialization by calling the static method below.
     */
    String elementNames[] = Init.initElementNames();
    
    /**
     * Returns a new five-entry array of element names, which only elementNames is assigned from.
     */
    class Init {
    static String[] initElementNames() 
    {
        String[] strengthAttributes = 
        {
            "强壮", "活力", "勇猛", "回魔", "再生", "击晕", "猛毒", "穿刺", "虚弱", "神力", "无",
        };
        
        return new String[]
        {
            "地", "水", "风", "火", "暗"
        };
    }
    }
    
    /**
     * Five pause-menu labels.
     */
    String[] pauseMenuItems =
    {
        "保存游戏", "超级商店", "游戏设置", "游戏帮助", "回主菜单"
    };
    
    /**
     * Mixed interface labels, including stat names, action verbs and page-turn hints.
     */
    String[] menuText =
    {
        "狼牙","等级","经验","生命","魔力","攻击","防御","更换","取消",
        "属相","克制","出战","休息","技能","寄存","放生","升级","道具",
        "装备","材料","使用","合成","买入","卖出","？？？","性格",
        "0键翻页","现有","数量","遗忘","取出","左右键翻页"
    };
    
    /**
     * Names of consumables, seeds and other usable items, 31 entries.
     */
    String[] itemNames = 
    {
        "里脊肉", "带骨肉", "五花肉", "小魔力", "中魔力", "大魔力", 
        "捕宠网", "超级捕宠网", "火龙果", "冷静果实", "热血果实", 
        "果断果实", "勇敢果实", "天赐果实", "力量种子", "防御种子",
        "生命种子", "智慧种子", "命中种子", "破坏种子", "致命种子", 
        "经验种子", "幸运种子", "财富种子", "虚弱种子", "击晕种子", 
        "破甲种子", "毒药种子", "再生种子", "精灵种子", "金锤"
    };
    
    /**
     * 32 pet names, four per row.
     */
    String[] petNames =
    {
        "咕噜牛", "米花鸡", "角龙", "长毛象", 
        "驯鹿", "龙龟", "胖头鱼", "吸水龙", 
        "龙宝宝", "金钱豹", "火烈鸟", "金刚", 
        "面包龙", "卷毛", "蝙蝠", "飞龙", 
        "呼噜牛", "劲爆鸡", "角斗龙", "猛犸象", 
        "梅花鹿", "八仙龟", "比目鱼", "泡泡龙", 
        "神龙宝宝", "剑齿虎", "火鸡", "大力神", 
        "气鼓龙", "萝卜兔", "小恶魔", "速龙"
    };
    
    /**
     * The last four names repeat earlier entries, so a name alone does not identify its index.
     */
    String[] skillNames = 
    {
        "奋力一击", "飞斧", "火龙吐珠", "三连斩", "魔龙吐息", "绝对零度", "极速风暴", 
        "破碎冲击", "炎魔吐息", "攻击提升", "防御提升","生命提升","魔法提升","命中提升", 
        "暴率提升", "暴力提升", "经验提升","掉落提升","金钱提升", "虚弱" ,"击晕","穿刺",
        "淬毒", "回血提升", "回魔提升", "铁甲", "净化", "攻强","恢复","铁壁","全净化",
        "全攻强", "圣光","地裂","落雷", "落石", "冰柱", "落冰", "暴雪", "火球", "爆炸", 
        "火墙", "旋风", "龙卷风","闪电球", "地裂场", "落雷阵", "落石群", "冰柱阵", "落冰雨", 
        "暴风雪", "火球群", "爆炸波", "火场", "旋风列", "龙卷风群", "闪电球阵", "地裂冰", 
        "地狱火", "电陨石", "火冰锥", "雷冰突", "冰石咬", "聚火雷", "火裂喷", "冰火墙", 
        "沙旋风", "冰旋风", "龙卷火", "地裂冰群", "地狱火域", "电陨石落", "火冰锥阵", 
        "雷冰突群", "冰石牙阵", "聚火雷群", "火裂喷域", "冰火墙阵", "沙旋风群", "冰旋风阵", 
        "龙卷火域", "灭",  "魔龙吐息", "绝对零度", "极速风暴", "破碎冲击"
    };
    
    /**
     * Four dragon names, which also appear in bossNames.
     */
    String[] mountNames = 
    {
        "魔龙", "北极冰龙", "狮鹫翼龙", "仙女龙"
    };
    
    /**
     * 16 trait names.
     */
    String[] personalityNames =
    {
        "平庸", "胆小", "任性", "顽固", "冒进",
        "老实", "狡猾", "自负", "舍命", "孤傲",
        "强硬", "冷静", "热血", "果断", "勇敢", "神力"
    };
    
    /**
     * Weapons and armour share one list, 50 entries.
     */
    String[] equipmentNames =
    {
        "石斧", "金斧子", "贝斧", "骨斧", "象牙棒", "突击斧", "回力斧", "鱼排", "双刃斧",
        "海螺钉", "犀牛角", "月牙斧", "巨斧", "斩击斧", "金刚斧", "琥珀斧", "水晶斧",
        "龙爪", "龙牙", "龙击斧", "龙骨", "古神斧", "捉宠斧", "猎人斧", "布兜","狼皮",
        "石兜", "亚麻衣", "虎皮衣", "野猪甲", "贝兜", "骨兜", "藤甲", "貂皮", "鱼鳞甲",
        "芭蕉衣", "骨甲", "南瓜衣", "飞虫甲", "战甲", "北极服", "水晶甲", "合金铠",
        "金刚铠", "龙铠", "古魔甲", "捉宠装", "猎人甲", "哈鲁斧", "哈鲁装"
    };
    
    /**
     * 20 material names.
     */
    String[] materialNames =
    {
        "兽骨", "头骨", "龙骨", "兽爪", "尖爪", "利爪", "兽毛", "皮毛", "翎毛", "兽牙", "尖牙", "獠牙", "绿矿石", "绿宝石", 
        "蓝矿石", "蓝宝石", "红矿石", "红宝石", "黄矿石", "黄宝石"
    };
    
    /**
     * 17 boss names; several appear twice, so the same name sits at more than one index.
     */
    String bossNames[] =
    {
        "火烈鸟", "魔龙", "吸水龙", "驯鹿", "北极冰龙", "大金刚", "双足飞龙", "大力神",
        "狮鹫翼龙", "猛犸象", "剑齿虎", "仙女龙","魔龙", "北极冰龙", "狮鹫翼龙", 
        "仙女龙", "远古巨龙"
    };

    /** One is shown at random while a scene loads. */
    String loadingTexts[] = {
        "提示：敌人的生命越少，越容易捕捉。",
        "提示：宠物到5级和10级时会学会新技能。",
        "提示：金蛋要用金锤才能打开。",
        "提示：种子能让宠物学会新技能。",
        "提示：骑上坐骑能在战斗中获得额外能力。"
    };
}
