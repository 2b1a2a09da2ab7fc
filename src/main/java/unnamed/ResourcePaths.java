/*
 * Lists resource paths in one constant array whose index is each entry's only identifier. Each
 * path starts with "/". Apart from "/font12.vt" at index 15 and the six ".bin" entries at the end,
 * every entry is a PNG.
 */
package unnamed;

public final class ResourcePaths {

    /**
     * Because entries are looked up by position, adding a path in the middle moves every later
     * index. New entries are safest when appended after "/bi.bin", at the end.
     */
    public static final String paths[] = {
        "/ui_zuoqi_04.png", "/mobile.png", "/img_sprite_06.png", "/battle_background04.png",
        "/gameover.png", "/battle_number_01.png", "/ui_tubiao_02.png", "/img_open_02.png",
        "/head04.png", "/ui_yesno_02.png", "/battle_buff.png", "/ui_tubiao_skill2.png",
        "/img_sprite_02.png", "/battle_background00.png", "/ui_tubiao_09.png", "/font12.vt",
        "/battle_caidan_01.png", "/battle_number_04.png", "/ui_tubiao_jt_00.png", "/ui_tubiao_05.png",
        "/ui_zuoqi_03.png", "/ui_remai.png", "/ui_tubiao_skill5.png", "/img_sprite_05.png",
        "/battle_background03.png", "/ui_tubiao_01.png", "/img_open_01.png", "/head03.png",
        "/ui_yesno_01.png", "/ui_tubiao_skill1.png", "/img_sprite_01.png", "/battle_touxiang_player.png",
        "/ui_tubiao_08.png", "/ui_tubiao11.png", "/battle_xuanxiangka_up.png", "/battle_number_03.png",
        "/ui_tubiao_04.png", "/img_open_04.png", "/head06.png", "/img_qte.png",
        "/ui_zuoqi_02.png", "/ui_tubiao_skill4.png", "/feixing_ui01.png", "/battle_background02.png",
        "/img_sprite_04.png", "/head02.png", "/ui_tubiao_skill0.png", "/cg_tiaoguo.png",
        "/ui_head.png", "/ui_tubiao_jt_02.png", "/ui_tujian.png", "/ui_bottom.png",
        "/ui_tubiao10.png", "/img_sprite_07.png", "/battle_number_02.png", "/ui_tubiao_03.png",
        "/head05.png", "/img_open_03.png", "/battle_xuanxiangka_down.png", "/ui_zuoqi_01.png",
        "/ui_tubiao_skill3.png", "/feixing_ui00.png", "/battle_background01.png", "/cp.png",
        "/head01.png", "/cg_open_bg.png", "/ui_tubiao_jt_01.png", "/s.bin",
        "/p0.bin", "/c.bin", "/sd.bin", "/a.bin",
        "/bi.bin"
    };

}
