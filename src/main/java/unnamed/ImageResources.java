/*
 * Holds three constant tables: sprite image file names, map and cover image file names, and int
 * pairs. None of the entries has a key, so its position is its only identity. Inserting, removing
 * or reordering an entry shifts the index of every entry after it. The arrays are final, but their
 * elements can still be assigned.
 */
package unnamed;

public final class ImageResources {

    /**
     * These are bare file names without the leading slash that the ResourcePaths entries carry.
     * All of them end in .png except the last one, waker.gif. Several names come in pairs whose
     * second member adds a _1 or _01 suffix, for example npc_yingzi.png and npc_yingzi_1.png.
     */
    public static final String spriteNames[] = {
        "npc19_yuansu.png", "logic_baoxiang.png", "cg_open_01.png", "cg_open_02.png",
        "cg_open_03.png", "cg_open_04.png", "cg_open_05.png", "battle_jiantou.png",
        "ui_logo.png", "battle_caidan_11.png", "battle_skill01.png", "battle_caidan_03.png",
        "battle_caidan_02.png", "ui_jinbi.png", "saipao_npc10.png", "battle_skill10.png",
        "battle_skill11.png", "battle_skill09.png", "battle_skill12.png", "battle_skill06.png",
        "battle_skill03.png", "battle_skill05.png", "battle_skill02.png", "battle_skill13.png",
        "battle_feifu.png", "battle_texiao_1.png", "battle_skill00.png", "battle_skill04.png",
        "player00_wuqi.png", "battle_texiao.png", "enemy31.png", "npc_yingzi.png",
        "enemy30.png", "npc_yingzi_1.png", "enemy29.png", "enemy28.png",
        "enemy27.png", "enemy26.png", "enemy25.png", "enemy24.png",
        "player00_yingzi.png", "enemy23.png", "enemy22.png", "enemy21.png",
        "enemy20.png", "enemy19.png", "enemy18.png", "enemy17.png",
        "enemy16.png", "enemy15.png", "enemy14.png", "enemy13.png",
        "enemy12.png", "enemy11.png", "enemy10.png", "enemy09.png",
        "enemy08.png", "enemy07.png", "enemy06.png", "enemy05.png",
        "enemy04.png", "enemy03.png", "enemy02.png", "enemy01.png",
        "enemy00.png", "boss04.png", "boss04_1.png", "player04.png",
        "player03.png", "player02.png", "player01.png", "battle_siwang.png",
        "battle_yanwu.png", "battle_dazhao1.png", "battle_dazhao2.png", "battle_dazhao3.png",
        "player00.png", "player00_1.png", "scene4_kuangshi.png", "scene4_cao.png",
        "scene3_yanshi.png", "scene3_shu.png", "scene2_yanshi.png", "scene2_yanjiang.png",
        "scene2_tutengzhu.png", "scene2_huotai.png", "scene2_fangzi.png", "scene0_fangzi1.png",
        "scene1_xueren.png", "scene1_shu2.png", "scene1_shu1.png", "scene0_shizhu.png",
        "scene0_shu.png", "scene0_paizi.png", "scene0_fangzi0.png", "scene0_diaoxiang.png",
        "npc24_door.png", "npc04_dilong.png", "npc03_fenglong.png", "npc02_binglong.png",
        "npc01_huolong.png", "npc01_huolong_01.png", "npc23_longbaobao.png", "logic_fly_h.png",
        "npc22_liuxingdan.png", "npc21_liuxing_2.png", "npc21_liuxing_1.png", "npc18_bibi.png",
        "npc17_longfei.png", "npc16_xunlu.png", "npc15_tangguo.png", "npc14_shanda.png",
        "npc13.png", "npc24_toubiao.png", "npc12.png", "npc11.png",
        "npc10.png", "npc09.png", "npc08_abu.png", "npc07_wubala.png",
        "npc06_dajingang.png", "npc05.png", "feixing_npc05.png", "feixing_npc04.png",
        "feixing_npc02.png", "feixing_npc01.png", "feixing_npc00.png", "player00_ditu.png",
        "saipao_npc11.png", "saipao_npc07.png", "saipao_npc05.png", "saipao_npc04.png",
        "saipao_npc03.png", "saipao_npc01.png", "saipao_yingz.png", "saipao_npc02.png",
        "saipao_npc08.png", "saipao_npc00.png", "saipao_npc09.png", "logic_xingxing.png",
        "logic_zadan_02.png", "logic_zadan_01.png", "logic_shan.png", "logic_jinbi.png",
        "logic_qte.png", "logic_chudiguai.png", "logic_lubiao1.png", "logic_lubiao0.png",
        "logic_fly.png", "logic_biaoqing.png", "waker.gif"
    };
    /**
     * Most entries form a cover and map pair, with the cover placed first, such as
     * cover0_shulin.png followed by map0_shulin.png. Two entries have no cover partner:
     * map2_yanjiang.png at index 0 and map_xingkong.png at index 11.
     */
    public static final String mapNames[] = {
        "map2_yanjiang.png", "cover0_shulin.png", "map0_shulin.png", "cover4_dongxue.png", "map4_dongxue.png",
        "cover3_huangyuan.png", "map3_huangyuan.png", "cover1_bingshan.png", "map1_bingshan.png",
        "cover_feixing.png", "map_feixing.png", "map_xingkong.png", "cover_saipao.png", "map_saipao.png"
    };
    /**
     * There are 64 pairs in eight rows of eight. In most pairs the second value is one less than
     * the first, as in {13, 12} at index 2. The exceptions are {11, 11} at index 6, and {0, 0} at
     * index 9 and at every index from 52 to 63.
     */
    public static final int animationRanges[][] = {
        {2, 1}, {2, 1}, {13, 12}, {2, 1}, {6, 5}, {8, 7}, {11, 11}, {10, 9},
        {8, 7}, {0, 0}, {4, 3}, {4, 3}, {4, 3}, {8, 7}, {8, 7}, {8, 7},
        {8, 7}, {8, 7}, {8, 7}, {8, 7}, {4, 3}, {4, 3}, {4, 3}, {2, 1},
        {6, 5}, {6, 5}, {6, 5}, {6, 5}, {6, 5}, {6, 5}, {6, 5}, {4, 3},
        {6, 5}, {6, 5}, {4, 3}, {6, 5}, {4, 3}, {2, 1}, {2, 1}, {2, 1},
        {2, 1}, {2, 1}, {2, 1}, {2, 1}, {4, 3}, {2, 1}, {2, 1}, {2, 1},
        {2, 1}, {2, 1}, {2, 1}, {2, 1}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };

}
