#!/usr/bin/env python3
"""Writes every resource the game opens into src/main/resources/ (run: python3 tools/gen_resources.py).

The original art, sound and world data are not available, so this writes stand-ins:
- images (/name.dat: 4-byte big-endian length + a PNG without its 8-byte signature) for every
  image of ImagePaths.imagePaths and SpriteNames.spriteNames. Each is a blank placeholder, one
  plain calm colour, sized so that every region the code draws from it lies inside it (the sizes
  and the callers behind them are listed in IMAGES and sheet_size below);
- /font12.vt: 24 bytes per glyph in the order of the table in GameCanvas.java loadGlyphTable
  (simple shapes for the ASCII glyphs, a hollow box for the others);
- /s.bin (strings), /p0.bin (map), /c.bin (scene), /sd.bin (MIDI), /a.bin (animations) and
  /bi.bin (tile sheets) in the byte layouts the loaders read: the plainest world that lets the
  game run (two maps joined by warps; NPCs with talks, a choice and a popup, a shop, a storage
  opener, a battle, a task tip, a pet egg and coins). The output is deterministic.
"""
import colorsys, os, re, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
SRC = os.path.join(ROOT, 'src', 'main', 'java', 'unnamed')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
pk = struct.pack


def java_array(file, name):
    text = open(os.path.join(SRC, file), encoding='utf-8').read()
    return re.findall(r'"([^"]*)"', text[text.index(name + '[] = {'):].split('};')[0])


def colour(i, dark=False):
    r, g, b = colorsys.hsv_to_rgb(i * 0.618034 % 1, 0.35, 0.5 if dark else 0.85)
    return bytes((int(r * 255), int(g * 255), int(b * 255)))


def png(rows):
    def chunk(kind, data):
        return pk('>I', len(data)) + kind + data + pk('>I', zlib.crc32(kind + data) & 0xffffffff)
    head = pk('>IIBBBBB', len(rows[0]) // 3, len(rows), 8, 2, 0, 0, 0)
    raw = b''.join(b'\0' + r for r in rows)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', head) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


def plain(w, h, rgb):
    return png([rgb * w] * h)


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


def write_dat(name, w, h, rgb):
    data = plain(w, h, rgb)[8:]
    write(name.replace('.png', '.dat'), pk('>I', len(data)) + data)


def container(entries):
    index, end = b'', 0
    for e in entries:
        end += len(e)
        index += pk('>iH', end, 0xFFFF)
    return pk('>H', len(entries)) + index + b''.join(entries)


# ImagePaths images: (width, height), each the smallest size holding every region its callers draw
# (GameCanvas pieces, FloatingLabel, and BattleScreen/PopupChar once their indices are translated).
IMAGES = {
    'ui_tubiao11': (26, 13), 'ui_head': (73, 73), 'ui_tujian': (100, 64), 'img_sprite_05': (91, 96),
    'ui_tubiao_03': (7, 11), 'battle_touxiang_player': (72, 64), 'ui_bottom': (178, 19),
    'img_open_04': (64, 40), 'feixing_ui00': (36, 17), 'cg_open_bg': (230, 240), 'img_sprite_01': (188, 96),
    'battle_number_02': (98, 10), 'mobile': (120, 60), 'gameover': (200, 80), 'ui_tubiao_jt_02': (5, 7),
    'ui_tubiao10': (32, 15), 'img_sprite_04': (120, 150), 'ui_tubiao_02': (28, 28), 'img_open_03': (16, 16),
    'ui_tubiao_09': (40, 11), 'battle_xuanxiangka_up': (320, 30), 'battle_number_01': (72, 9),
    'battle_xuanxiangka_down': (320, 65), 'ui_remai': (26, 13), 'img_sprite_07': (16, 14),
    'ui_tubiao_jt_01': (9, 6), 'ui_tubiao_05': (12, 12), 'ui_tubiao_01': (14, 14), 'cp': (160, 60),
    'battle_caidan_01': (47, 46), 'battle_number_04': (238, 20), 'img_open_02': (64, 80),
    'battle_buff': (78, 13), 'ui_yesno_02': (56, 25), 'ui_tubiao_08': (16, 13), 'img_sprite_06': (126, 56),
    'ui_tubiao_jt_00': (8, 8), 'ui_tubiao_04': (5, 6), 'feixing_ui01': (18, 17), 'cg_tiaoguo': (36, 18),
    'img_sprite_02': (320, 240), 'img_qte': (8, 8), 'battle_number_03': (140, 11), 'img_open_01': (64, 80),
    'ui_yesno_01': (34, 17)}
IMAGES.update({'head0%d' % i: (96, 120) for i in range(1, 7)})            # dialog portraits, 6 strips
IMAGES.update({'ui_tubiao_skill%d' % i: (16, 16) for i in range(6)})      # skill icons
IMAGES.update({'ui_zuoqi_0%d' % i: (24, 24) for i in range(1, 5)})        # mount icons
IMAGES.update({'battle_background0%d' % i: (320, 240) for i in range(5)})


def sheet_size(name):
    """Animation sheets: every animation part is the whole sheet (see anim below)."""
    rules = [('cg_open_0', (200, 150)), ('ui_logo', (160, 48)), ('battle_caidan_02', (37, 114)),
             ('battle_jiantou', (16, 16)), ('battle_caidan', (32, 32)), ('battle_', (48, 48)),
             ('boss', (48, 48)), ('enemy', (32, 32)), ('yingz', (24, 8)), ('logic_fly', (48, 40)),
             ('long', (48, 40)), ('logic_', (16, 16)), ('ui_jinbi', (16, 16)), ('scene', (32, 32)),
             ('feixing_npc', (32, 32)), ('saipao', (24, 24))]
    return next((s for p, s in rules if name.startswith(p) or (p == 'long' and p in name)), (24, 32))


def anim(flags, images, parts, frames, actions):
    """SpriteData payload with part/box/piece values as shorts, animation frames and motion as bytes."""
    b = pk('>iBHBHBBHBB', flags, 1, len(parts), 1, len(frames), 1, 0, len(actions), 0, len(images))
    b += b''.join(pk('>H', i) for i in images) + b''.join(pk('>5H', *p) for p in parts)
    for box_a, box_b, pieces in frames:
        b += pk('>b', (16 if box_a else 0) | (1 if box_b else 0))
        b += (pk('>4h', *box_a) if box_a else b'') + (pk('>4h', *box_b) if box_b else b'')
        b += pk('>H', len(pieces)) + b''.join(pk('>B3h', *p) for p in pieces)
    for steps, motion in actions:
        b += pk('>h', len(steps)) + b''.join(pk('>bb', *s) for s in steps)
        b += pk('>B4b', 0xF1, *motion) if motion else b'\0'
    return pk('>H', len(b)) + b


# Walk actions 4..7 (up, down, left, right) and 8..11 move 4 px a frame; the others stand still.
MOTION = [(0, 0)] * 4 + [(0, -4), (0, 4), (-4, 0), (4, 0)] * 2 + [(0, 0)] * 5
BODY, REACH = (-8, -4, 8, 0), (-16, -32, 16, 0)


def sprite(sheet_id, size, anchor):
    """17 actions (0..16); frame 1 carries box A (the hit frame), frame 0 has none."""
    w, h = size
    dx, dy = {'bottom': (-w // 2, -h), 'centre': (-w // 2, -h // 2)}[anchor]
    frames = [(None, BODY, [(0, 0, dx, dy)]), (REACH, BODY, [(0, 0, dx, dy)])]
    acts = [([(0, 3), (1, 1), (0, 3)], (vx, vy, 0, 0)) for vx, vy in MOTION]
    return anim(0, [sheet_id], [(0, 0, 0, w, h)], frames, acts)


def build_anims(names):
    ids = {n[:-4]: i for i, n in enumerate(names)}
    special = {4: 'player00', 5: 'logic_biaoqing', 6: 'logic_fly', 7: 'logic_zadan_01', 8: 'logic_baoxiang',
               9: 'logic_lubiao0', 10: 'logic_chudiguai', 11: 'battle_texiao', 12: 'logic_lubiao1',
               13: 'logic_jinbi', 14: 'battle_texiao_1', 15: 'logic_zadan_01', 16: 'logic_zadan_02',
               17: 'logic_shan', 18: 'logic_xingxing', 19: 'logic_qte', 24: 'saipao_npc00', 32: 'feixing_npc00',
               33: 'feixing_npc01', 34: 'feixing_npc02', 35: 'logic_xingxing', 36: 'feixing_npc04',
               37: 'npc05', 38: 'npc06_dajingang', 79: 'player00', 84: 'battle_texiao', 85: 'enemy00',
               123: 'player00', 161: 'ui_jinbi', 162: 'battle_jiantou', 163: 'battle_jiantou',
               164: 'ui_logo', 165: 'battle_caidan_11'}
    special.update({20 + i: 'player0%d' % (i + 1) for i in range(4)})
    special.update({80 + i: 'player0%d' % (i + 1) for i in range(4)})
    pool = [n[:-4] for n in names if n.endswith('.png') and not re.match(r'cg_open|ui_logo|battle_caidan_02', n)]
    entries = []
    for a in range(167):
        if a < 4:   # runners and triggers: no images, never drawn
            entries.append(anim(1, [], [], [(None, None, [])], [([(0, 1)], None)] * 17))
        elif a == 166:   # new-game cutscene: cg_open_01..05, 8 updates each, drawn from cg_open_bg's corner
            cg = [ids['cg_open_0%d' % i] for i in range(1, 6)]
            w, h = sheet_size('cg_open_01')
            parts = [(i, 0, 0, w, h) for i in range(5)]
            frames = [(None, None, [(0, i, 15, 45)]) for i in range(5)]
            entries.append(anim(0, cg, parts, frames, [([(i, 8) for i in range(5)], None)] + [([(0, 1)], None)] * 16))
        elif a == 85:   # defeated-enemy marker: one one-tick frame, so markers of several enemies end together
            w, h = sheet_size('enemy00')
            entries.append(anim(0, [ids['enemy00']], [(0, 0, 0, w, h)], [(None, BODY, [(0, 0, -w // 2, -h)])],
                                [([(0, 1)], None)] * 17))
        else:
            name = special.get(a, pool[a % len(pool)])
            entries.append(sprite(ids[name], sheet_size(name), 'centre' if a == 164 else 'bottom'))
    return entries


def midi(notes, program):
    ev = b'\0\xff\x51\x03\x07\xa1\x20\0\xc0' + bytes([program])
    for n in notes:
        ev += bytes([0, 0x90, n, 0x50, 0x60, 0x80, n, 0x40])
    ev += b'\0\xff\x2f\0'
    return b'MThd' + pk('>IHHH', 6, 0, 1, 96) + b'MTrk' + pk('>I', len(ev)) + ev


# 5x7 shapes (one hex byte a row) for the ASCII glyphs of the table; the others get a hollow box.
GLYPHS = {'(': '02040808080402', ')': '08040202020408', '0': '0e11131519110e', '1': '040c040404040e',
          '2': '0e11010204081f', '3': '1e01010e01011e', '4': '02060a121f0202', '5': '1f101e0101110e',
          'A': '0e11111f111111', 'B': '1e11111e11111e', 'Q': '0e11111115120d', 'o': '00000e1111110e',
          's': '00000f100e011e'}


def glyph(ch):
    rows = [0] * 12
    if ch in GLYPHS:
        for r in range(7):
            rows[2 + r] = int(GLYPHS[ch][2 * r:2 * r + 2], 16) << 8
    else:
        rows[1] = rows[10] = 0x7fe0
        for r in range(2, 10):
            rows[r] = 0x4020
    return b''.join(pk('>H', r) for r in rows)


def rec(kind, action, flags, x, y, type_id, box_a, links):
    """One sprite record of a scene; links become GameObject.hitBox."""
    body = pk('>BBiBBhhH4h4h', kind, action, flags, 0, 2 * len(links), x, y, type_id, *box_a, 0, 0, 0, 0)
    body += b''.join(pk('>h', l) for l in links)
    return pk('>H', len(body) - 14) + body   # L = 16 + link bytes


def step(op, *args):
    return pk('>bb', op, len(args)) + b''.join(pk('>h', a) for a in args)


def runner(type_id):
    """A kind-1 script runner, inactive (flag 8) until an NPC, egg or trigger activates it."""
    return rec(1, 0, 8, 0, 0, type_id, (0, 0, 0, 0), [-1])


def scene(preload, recs, scripts):
    data = b'\0' + pk('>H', len(preload)) + b''.join(pk('>H', a) for a in preload)
    data += pk('>H', len(recs)) + b''.join(recs) + b'\0'
    data += pk('>b', len(scripts)) + b''.join(pk('>hh', i, len(s)) + b''.join(s) for i, s in scripts)
    return data


TALK = (-24, -24, 24, 24)


def scene0():
    """The wood (map 0): player (kind 4), merchant (37) and fighter (38) NPCs, a villager (37), a pet egg
    (kind 7), two coins (kind 13), the warp east to the ice mountain and the fade-in where one arrives
    from there (kind-2 touch triggers), and their runners (kind 1, records 9..14)."""
    recs = [rec(4, 1, 0, 240, 240, 100, (-8, -8, 8, 8), [0]),
            rec(37, 1, 0, 160, 144, 101, TALK, [9, 1, 0]),        # links: runner record, talk on key, no name
            rec(38, 1, 0, 320, 144, 102, TALK, [10, 1, 0]),
            rec(37, 1, 0, 96, 240, 103, TALK, [11, 1, 0]),
            rec(7, 0, 0, 336, 240, 104, TALK, [12, 1]),           # links: runner record, enabledFlags index
            rec(13, 0, 0, 240, 288, 105, (0, 0, 0, 0), [-1]),
            rec(13, 0, 0, 264, 288, 106, (0, 0, 0, 0), [-1]),
            rec(2, 0, 0, 456, 160, 107, (-16, -48, 16, 48), [-1, 13]),   # touch: source player, runner record
            rec(2, 0, 0, 420, 160, 108, (-4, -4, 4, 4), [-1, 14]),
            runner(1), runner(2), runner(3), runner(4), runner(5), runner(6)]
    scripts = [(1, [step(5, 0, 1, 1, 0), step(32, 0), step(33, 0), step(-1)]),                 # talk, shop, storage
               (2, [step(5, 2, 3, 2, 0), step(23, 0, 1, 0, 0), step(-1)]),                # talk, battle monster 0
               (3, [step(5, 4, 5, 3, 0), step(5, 0, 6, 0, 1), step(5, 0, 7, 0, 2), step(9, 2), step(-1)]),  # + task tip
               (4, [step(26, 1, 0, 1), step(-1)]),                                       # the egg gives consumable 0
               (5, [step(11, 1, 64, 160, 3), step(-1)]),                                 # warp to map 1
               (6, [step(7, 0), step(-1)])]                                              # fade in, area name
    return scene([1, 2, 4, 7, 13, 37, 38], recs, scripts)


def scene1():
    """The ice mountain (map 1): a guard (38), the warp back west and the fade-in on arrival."""
    recs = [rec(4, 1, 0, 64, 160, 100, (-8, -8, 8, 8), [0]),
            rec(38, 1, 0, 192, 96, 101, TALK, [4, 1, 0]),
            rec(2, 0, 0, 20, 160, 102, (-12, -48, 12, 48), [-1, 5]),
            rec(2, 0, 0, 64, 160, 103, (-4, -4, 4, 4), [-1, 6]),
            runner(1), runner(2), runner(3)]
    scripts = [(1, [step(5, 8, 9, 4, 0), step(-1)]),
               (2, [step(11, 0, 420, 160, 2), step(-1)]),                                # warp back to map 0
               (3, [step(7, 0), step(-1)])]
    return scene([1, 2, 4, 38], recs, scripts)


def level(cols=30, rows=20):
    wall = [[r in (0, rows - 1) or c in (0, cols - 1) for c in range(cols)] for r in range(rows)]
    head = pk('>bhhbb', 0, cols, rows, 16, 16)
    ground = b''.join(pk('>h', 2 if w else 1) for row in wall for w in row)
    return (b'\x03' + head + ground + head + b'\0\0' * cols * rows
            + head + b''.join(pk('>b', 1 if w else 0) for row in wall for w in row))


def main():
    os.makedirs(OUT, exist_ok=True)
    paths = java_array('ImagePaths.java', 'imagePaths')
    names = java_array('SpriteNames.java', 'spriteNames')
    for i, p in enumerate(paths):
        if p.endswith('.png'):
            w, h = IMAGES[p[1:-4]]
            write_dat(p, w, h, colour(i, w * h >= 40000))
    for i, n in enumerate(names):
        if n.endswith('.png'):
            w, h = sheet_size(n)
            write_dat('/' + n, w, h, colour(100 + i, w * h >= 40000))
    src = open(os.path.join(SRC, 'GameCanvas.java'), encoding='utf-8').read()
    table = re.search(r'glyphData = new byte\["((?:[^"\\]|\\.)*)"', src).group(1)
    table = re.sub(r'\\u([0-9a-fA-F]{4})', lambda m: chr(int(m.group(1), 16)), table)
    write(paths[10], b''.join(glyph(c) for c in table))
    strings = ['商人', '欢迎光临！看看我的货物吧，我也可以替你保管东西。', '武者', '来切磋一下吧！', '村民',
               '年轻人，你终于醒了。这片树林很安静，可是最近常有野兽出没。东边的路通向冰山，'
               '那里住着一位守卫。路上捡到的宠物蛋要好好收着，金币也别错过。',
               '要去冰山吗？往东走就到了。', '很久以前，龙在这片土地上飞翔。^后来它们沉睡在冰山之下。',
               '守卫', '这里是冰山。往西走可以回到树林。']
    write(paths[67], pk('>H', len(strings)) + b''.join(pk('>H', len(s.encode())) + s.encode() for s in strings))
    write(paths[68], container([level(), level(24, 16)]))
    write(paths[69], container([scene0(), scene1()]))
    tunes = [([60, 64, 67, 72, 67, 64], 0), ([62, 65, 69, 65], 48), ([57, 57, 60, 62, 64], 30), ([72, 76, 79, 84], 56)]
    write(paths[70], container([midi(n, p) for n, p in tunes]))
    write(paths[71], container(build_anims(names)))
    sheets = []
    for i, _ in enumerate(java_array('SpriteNames.java', 'mapNames')):
        hue = colorsys.hsv_to_rgb(i * 0.618034 % 1, 0.3, 0.75), colorsys.hsv_to_rgb(i * 0.618034 % 1, 0.4, 0.4)
        floor, wall = (bytes(int(v * 255) for v in c) for c in hue)
        p = png([floor * 16 + wall * 16] * 16)   # tile 0 ground, tile 1 wall
        sheets.append(pk('>H', len(p)) + p)
    write(paths[72], container(sheets))


if __name__ == '__main__':
    main()
