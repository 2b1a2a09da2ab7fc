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
  game run and whose scripts use every script opcode: the wood (map 0: talks, a choice and a popup, a
  shop, a storage opener, a battle, a task tip, a pet egg, coins, the elder's gifts), the ice mountain
  (map 1), the lava land (map 2: tutorial and boss battles, a roaming monster, key prompt and key-mash,
  the dragon, forms, a cutscene and actor commands, screen effects, a lava pit), the flying stage
  (map 7, the shooter) and where a plane shot down lands (map 8); maps 3..6 are unreached fillers.
  The output is deterministic.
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
    'ui_tubiao11': (26, 13), 'ui_head': (73, 73), 'ui_tujian': (48, 48), 'img_sprite_05': (91, 96),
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


def sprite(sheet_id, size, anchor, motion=MOTION, box_a=None, flags=0, hits=True):
    """17 actions (0..16); frame 1 carries box A (the hit frame), frame 0 has none unless box_a is
    given, which then stands on both frames, or hits is false (battle effects that must never hit).
    flags are the animation's attributes (4: a roaming monster keeps to the box B of its record)."""
    w, h = size
    dx, dy = {'bottom': (-w // 2, -h), 'centre': (-w // 2, -h // 2)}[anchor]
    frames = [(box_a, BODY, [(0, 0, dx, dy)]), (box_a or (REACH if hits else None), BODY, [(0, 0, dx, dy)])]
    acts = [([(0, 3), (1, 1), (0, 3)], (vx, vy, 0, 0)) for vx, vy in motion]
    return anim(flags, [sheet_id], [(0, 0, 0, w, h)], frames, acts)


# The shooter's plane (kind 32) flies with actions 1..4 (up, down, left, right); its shots (kind 35)
# rise with action 1 and burst with action 2.
PLANE = [(0, 0), (0, -4), (0, 4), (-4, 0), (4, 0)] + [(0, 0)] * 12
SHOT = [(0, 0), (0, -8)] + [(0, 0)] * 15
DRIFT = [(0, 2)] + [(0, 0)] * 16   # a kind-33 enemy drifts down towards the plane while it is on screen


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
            extra = {10: dict(box_a=(-48, -48, 48, 48), flags=4),   # roaming monster: sight box, home area
                     32: dict(motion=PLANE), 33: dict(motion=DRIFT), 35: dict(motion=SHOT, box_a=(-4, -16, 4, 0)),
                     123: dict(hits=False), 124: dict(hits=False)}.get(a, {})   # battle hit flash, skill build-up
            entries.append(sprite(ids[name], sheet_size(name), 'centre' if a == 164 else 'bottom', **extra))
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


def rec(kind, action, flags, x, y, type_id, box_a, links, box_b=(0, 0, 0, 0)):
    """One sprite record of a scene; links become GameObject.hitBox; box B is a roaming monster's
    home area."""
    body = pk('>BBiBBhhH4h4h', kind, action, flags, 0, 2 * len(links), x, y, type_id, *box_a, *box_b)
    body += b''.join(pk('>h', l) for l in links)
    return pk('>H', len(body) - 14) + body   # L = 16 + link bytes


def step(op, *args):
    return pk('>bb', op, len(args)) + b''.join(pk('>h', a) for a in args)


def runner(type_id):
    """A kind-1 script runner, inactive (flag 8) until an NPC, egg or trigger activates it."""
    return rec(1, 0, 8, 0, 0, type_id, (0, 0, 0, 0), [-1])


def track(steps, members):
    """A cutscene track of `steps` steps; members: (typeId, [(step, action, x, y, flags)]); flags 1
    mirror, 2 hide."""
    out = pk('>hB', steps, len(members))
    for type_id, points in members:
        out += pk('>hB', type_id, len(points))
        out += b''.join(pk('>hhBhhB', st, act, 0, x, y, fl) for st, act, x, y, fl in points)
    return out


def scene(preload, recs, scripts, tracks=()):
    data = b'\0' + pk('>H', len(preload)) + b''.join(pk('>H', a) for a in preload)
    data += pk('>H', len(recs)) + b''.join(recs) + pk('>B', len(tracks)) + b''.join(tracks)
    data += pk('>b', len(scripts)) + b''.join(pk('>hh', i, len(s)) + b''.join(s) for i, s in scripts)
    return data


TALK = (-24, -24, 24, 24)
HIDDEN = 24   # flags 8 (no update) and 16 (not drawn)
WARPED = 21   # story variable: 1 from a warp into maps 0..2 until the map's load trigger has faded it in


def warp(*args):
    """A warp (opcode 11) into maps 0..2, which leaves the screen black for the fade-in on arrival."""
    return [step(0, WARPED, 0, 0, 1), step(11, *args)]


# The load trigger's script: fade in and show the area name after a warp only, not after a new game,
# a loaded game, a battle or a reload.
ARRIVE = [step(1, WARPED, 4, 0, 1, 2), step(7, 0), step(0, WARPED, 0, 0, 0), step(-1)]

# The string table (/s.bin): the first ten entries are fixed (tests read them); t() appends the others.
STRINGS = ['商人', '欢迎光临！看看我的货物吧，我也可以替你保管东西。', '武者', '来切磋一下吧！', '村民',
           '年轻人，你终于醒了。这片树林很安静，可是最近常有野兽出没。东边的路通向冰山，'
           '那里住着一位守卫。路上捡到的宠物蛋要好好收着，金币也别错过。',
           '要去冰山吗？往东走就到了。', '很久以前，龙在这片土地上飞翔。^后来它们沉睡在冰山之下。',
           '守卫', '这里是冰山。往西走可以回到树林。']


def t(text):
    """Index of a string of /s.bin, added at the end when new."""
    if text not in STRINGS:
        STRINGS.append(text)
    return STRINGS.index(text)


def scene0():
    """The wood (map 0): player (kind 4), merchant (37) and fighter (38) NPCs, a villager (37), a pet egg
    (kind 7), two coins (kind 13), the warp east to the ice mountain (a kind-2 touch trigger), the fade-in
    on arrival (a kind-2 trigger that fires as the map loads), and their runners (kind 1, records 9..14);
    the elder (37, record 15, runner 16) and the dragon one rides (kind 6, hidden until flying, record 17)."""
    recs = [rec(4, 1, 0, 240, 240, 100, (-8, -8, 8, 8), [0]),
            rec(37, 1, 0, 160, 144, 101, TALK, [9, 1, 0]),        # links: runner record, talk on key, no name
            rec(38, 1, 0, 320, 144, 102, TALK, [10, 1, 0]),
            rec(37, 1, 0, 96, 240, 103, TALK, [11, 1, 0]),
            rec(7, 0, 0, 336, 240, 104, TALK, [12, 1]),           # links: runner record, enabledFlags index
            rec(13, 0, 0, 240, 288, 105, (0, 0, 0, 0), [-1]),
            rec(13, 0, 0, 264, 288, 106, (0, 0, 0, 0), [-1]),
            rec(2, 0, 0, 456, 160, 107, (-16, -48, 16, 48), [-1, 13]),   # touch: source player, runner record
            rec(2, 2, 0, 420, 160, 108, (-4, -4, 4, 4), [-1, 14]),      # action 2: on load
            runner(1), runner(2), runner(3), runner(4), runner(5), runner(6),
            rec(37, 1, 0, 64, 64, 109, TALK, [16, 1, 0]),
            runner(7),
            rec(6, 1, HIDDEN, 240, 240, 110, (-8, -8, 8, 8), [0])]
    elder = t('长老')
    scripts = [(1, [step(5, 0, 1, 1, 0), step(32, 0), step(33, 0), step(-1)]),                 # talk, shop, storage
               (2, [step(5, 2, 3, 2, 0), step(23, 0, 1, 0, 0), step(-1)]),                # talk, battle monster 0
               (3, [step(5, 4, 5, 3, 0), step(5, 0, 6, 0, 1), step(5, 0, 7, 0, 2), step(9, 2), step(-1)]),  # + task tip
               (4, [step(26, 1, 0, 1), step(-1)]),                                       # the egg gives consumable 0
               (5, warp(1, 64, 160, 3) + [step(-1)]),                                    # warp to map 1
               (6, ARRIVE),                                                              # fade in, area name
               # The elder, once (variable 20): story variable 0 = 32 (the in-game menu's pets, catalog and
               # mounts), story progress, exp and gold, equipment, the golden hammer, consumables (a fruit
               # and a seed among them), materials, a pet, two mounts; he keeps back one axe, one meat and
               # the second mount; a marker at the warp east. Later talks only greet.
               (7, [step(1, 20, 4, 0, 0, 21),                                            # 0 var 20 == 0, else 22
                    step(5, elder, t('孩子，你来得正好。这些东西送给你，路上用得着。'), 5, 0),
                    step(0, 20, 0, 0, 1), step(0, 0, 0, 0, 32), step(34),                # 2..4
                    step(25, 20, 100),                                                   # 5 exp 20, gold 100
                    step(26, 0, 0, 2), step(26, 1, 30, 1), step(26, 1, 0, 3),            # 6..8 2 石斧, 金锤, 3 里脊肉
                    step(26, 1, 9, 1), step(26, 1, 15, 1),                               # 9, 10 冷静果实, 防御种子
                    step(26, 2, 0, 2), step(26, 3, 0, 1),                                # 11, 12 2 兽骨, pet 咕噜牛
                    step(27, 0), step(27, 1),                                            # 13, 14 魔龙, 北极冰龙
                    step(5, elder, t('等等，这把石斧、这块肉和北极冰龙我还要用，先还给我吧。'), 5, 0),
                    step(30, 0, 1), step(29, 0, 1), step(31, 0, 1),                      # 16..18
                    step(10, 456, 160),                                                  # 19 marker east
                    step(4, 1),                                                          # 20 own action 1
                    step(2, 24),                                                         # 21 to the end
                    step(5, elder, t('东边的冰山后面是岩浆地带，小心行事。'), 5, 0),    # 22
                    step(3), step(35), step(-1)])]
    return scene([1, 2, 4, 6, 7, 13, 37, 38], recs, scripts)


def scene1():
    """The ice mountain (map 1): a guard (38), the warp back west, the fade-in on arrival from either
    side (fired as the map loads), the warp east to the lava land (map 2), and the dragon (kind 6)."""
    recs = [rec(4, 1, 0, 64, 160, 100, (-8, -8, 8, 8), [0]),
            rec(38, 1, 0, 192, 96, 101, TALK, [4, 1, 0]),
            rec(2, 0, 0, 20, 160, 102, (-12, -48, 12, 48), [-1, 5]),
            rec(2, 2, 0, 64, 160, 103, (-4, -4, 4, 4), [-1, 6]),
            runner(1), runner(2), runner(3),
            rec(2, 0, 0, 360, 160, 104, (-8, -48, 8, 48), [-1, 8]),
            runner(4),
            rec(6, 1, HIDDEN, 64, 160, 106, (-8, -8, 8, 8), [0])]
    scripts = [(1, [step(5, 8, 9, 4, 0), step(-1)]),
               (2, warp(0, 420, 160, 2) + [step(-1)]),                                   # warp back to map 0
               (3, ARRIVE),
               (4, warp(2, 48, 160, 3) + [step(-1)])]                                    # warp to map 2
    return scene([1, 2, 4, 6, 38], recs, scripts)


def scene2():
    """The lava land (map 2, 30x20; camera mode 2 keeps the in-game menu, saving and key-9 flight shut):
    a drill master (tutorial battle), a wizard (key prompt, key-mash), a dragon rider (dragon, forms), a
    fire dragon (boss battle), a hermit (hides and shows the monsters), a stone tablet (screen effects,
    reload), a child whom a cutscene walks up (actor commands), a lava pit (game over), a roaming
    monster (random battle on contact), the warps west (map 1) and east (the flying stage, map 7)."""
    names = ['player', 'arrive', 'west', 'east', 'teacher', 'wizard', 'rider', 'boss', 'hermit', 'tablet',
             'child', 'cue', 'pit', 'monster', 'dragon', 'cutscene']   # record order
    runners = ['r_arrive', 'r_west', 'r_east', 'r_teacher', 'r_wizard', 'r_rider', 'r_boss', 'r_hermit',
               'r_tablet', 'r_child', 'r_after', 'r_pit', 'r_monster']
    at = {n: i for i, n in enumerate(names + runners)}
    sid = {n: i + 1 for i, n in enumerate(runners)}       # runner typeId = script id

    def npc(kind, x, y, type_id, run):
        return rec(kind, 1, 0, x, y, type_id, TALK, [at[run], 1, 0])

    def touch(x, y, box, run):    # touch triggers: typeIds 200 + record index
        return rec(2, 0, 0, x, y, 200 + len(recs), box, [-1, at[run]])

    recs = []
    recs.append(rec(4, 3, 0, 48, 160, 100, (-8, -8, 8, 8), [0]))
    recs.append(rec(2, 2, 0, 48, 160, 201, (-4, -4, 4, 4), [-1, at['r_arrive']]))   # fade-in as the map loads
    recs.append(touch(20, 160, (-12, -48, 12, 48), 'r_west'))
    recs.append(touch(456, 160, (-16, -48, 16, 48), 'r_east'))
    recs += [npc(37, 96, 64, 102, 'r_teacher'),
            npc(37, 192, 64, 105, 'r_wizard'),
            npc(38, 288, 64, 107, 'r_rider'),
            npc(38, 400, 64, 103, 'r_boss'),
            npc(37, 160, 256, 108, 'r_hermit'),
            npc(37, 288, 256, 110, 'r_tablet'),
            npc(37, 400, 208, 106, 'r_child')]
    recs.append(touch(240, 160, (-4, -48, 4, 48), 'cutscene'))    # crossing x 240 starts the cutscene
    recs.append(touch(40, 288, (-16, -8, 16, 8), 'r_pit'))
    recs += [rec(10, 0, 0, 416, 272, 104, (-12, -12, 12, 12), [at['r_monster'], 0], (-32, -16, 32, 16)),
            rec(6, 1, HIDDEN, 48, 160, 111, (-8, -8, 8, 8), [0]),
            rec(0, 0, 8, 320, 208, 60, (0, 0, 0, 0), [-1, at['r_after']])] + [runner(sid[r]) for r in runners]
    # The cutscene: 25 steps; from step 4 the child walks from (400,208) to (320,208) while the camera holds
    # on the runner at (320,208); then the runner's link 1 starts the actor script.
    cut = track(25, [(60, [(0, 0, 320, 208, 0), (24, 0, 320, 208, 0)]),
                     (106, [(4, 6, 400, 208, 0), (24, 2, 320, 208, 0)])])
    master, wizard, rider, dragon, hermit, tablet, child = (t('教官'), t('巫师'), t('龙骑士'), t('火龙'),
                                                            t('隐士'), t('石碑'), t('孩子'))
    up = t('看准了就按上键！')
    scripts = [
        (sid['r_arrive'], ARRIVE),
        (sid['r_west'], warp(1, 328, 160, 2) + [step(-1)]),
        (sid['r_east'], [step(11, 7, 160, 600, 0), step(-1)]),
        (sid['r_teacher'], [step(5, master, t('来，我教你怎么战斗。'), 3, 0),
                            # tutorial battle: background 2, group 0, guide text, the command it asks for
                            # (3, attack) and its line, hint, no target, done and wrong hints
                            step(24, 2, 0, 0, t('这是一场教学战斗。'), 3, t('先用普通攻击试试。'),
                                 t('选择攻击，再选择目标。'), -1, t('做得好！'), t('不是这个，再试一次。')),
                            step(-1)]),
        (sid['r_wizard'], [step(5, wizard, up, 6, 0),
                           step(6, 0, 2, 45),                                   # 1 prompt: up within 45 frames
                           step(1, 8, 4, 0, 1, 4),                              # 2 var 8 == 1, else 5
                           step(5, wizard, t('好眼力！'), 6, 0),                # 3
                           step(2, 5),                                          # 4 to 6
                           step(5, wizard, t('慢了一步。'), 6, 0),              # 5
                           step(5, wizard, t('现在连续按上键，越快越好！'), 6, 0),
                           step(6, 1, 2, 45),                                   # 7 key-mash for 45 frames
                           step(6, 0, 4, -1),                                   # 8 wait for OK
                           step(5, wizard, t('不错，你的手很快。'), 6, 0), step(-1)]),
        (sid['r_rider'], [step(5, rider, t('骑上飞龙试试吧。'), 5, 0),
                          step(19, 1), step(5, rider, t('飞起来了！'), 5, 0), step(19, 0),
                          step(28, 1), step(5, rider, t('你的坐骑也很威风。'), 5, 0), step(28, 0), step(-1)]),
        (sid['r_boss'], [step(5, dragon, t('胆敢闯进我的地盘！'), 4, 0), step(23, 2, 1, 0, 1), step(-1)]),
        (sid['r_hermit'], [step(1, 22, 4, 0, 0, 4),                             # 0 var 22 == 0, else 5
                           step(5, hermit, t('我把附近的野兽都赶走了。'), 4, 0),
                           step(22, 1), step(0, 22, 0, 0, 1),                   # 2 hide, 3 var 22 = 1
                           step(2, 7),                                          # 4 to the end
                           step(5, hermit, t('野兽又回来了，小心。'), 4, 0),
                           step(22, 0), step(0, 22, 0, 0, 0), step(-1)]),
        (sid['r_tablet'], [step(8, 0, 8), step(8, 1, 6), step(8, 2, 6),         # shake, flash, quake
                           step(8, 3, 4), step(8, 5, 164),                      # letterbox in, centre animation
                           step(5, tablet, t('石碑上刻着古老的文字，大地在震动。'), 0, 0),
                           step(8, 6, 0), step(8, 4, 4),                        # centre animation off, letterbox out
                           step(20), step(7, 1), step(7, 0),                    # wipe, fade out, fade in
                           step(12, 2, 0), step(-1)]),                          # reload the lava land
        (sid['r_child'], [step(5, child, t('我在等我的小龙回来。'), 0, 0), step(-1)]),
        (sid['r_after'], [step(14, 106, 0), step(17, 106, 360, 208),            # camera to the child, walk
                          step(18, 106, 1),                                     # emote
                          step(15, 106, 1, 1), step(13, 106, 1, 0),             # face down once, hide
                          step(16, 106, 400, 208), step(13, 106, 0, 1),         # back home, show
                          step(14, 100, 1), step(5, child, t('大哥哥，你看见我的小龙了吗？'), 0, 0),
                          step(-1)]),
        (sid['r_pit'], [step(5, 0, t('脚下一滑，你掉进了岩浆……'), 0, 0), step(21), step(-1)]),
        (sid['r_monster'], [step(23, 2, 0, 0, 0), step(-1)])]               # random battle, group 0
    return scene([0, 1, 2, 4, 6, 10, 37, 38], recs, scripts, [cut])


def scene7():
    """The flying stage (map 7, 20x40): the hero (kind 4) and the plane (32) at (160,600), enemies (33 at
    (160,440) and (60,300), 34 at (260,300)), a cloud (36) at (60,520); arriving starts the shooter (fade
    in, talk, set-up, auto-scroll 4); the line at y 200 ends it (rewards, warp back to map 2 at (400,160))."""
    recs = [rec(4, 0, 0, 160, 600, 100, (-8, -8, 8, 8), [0]),
            rec(32, 0, 0, 160, 600, 120, (-8, -8, 8, 8), [0]),
            rec(2, 0, 0, 160, 600, 201, (-4, -4, 4, 4), [-1, 8]),
            rec(2, 0, 0, 160, 200, 202, (-160, -16, 160, 16), [-1, 9]),
            rec(33, 0, 0, 160, 440, 121, (-8, -8, 8, 8), [-1]),
            rec(33, 0, 0, 60, 300, 122, (-8, -8, 8, 8), [-1]),
            rec(34, 0, 0, 260, 300, 123, (-8, -8, 8, 8), [-1]),
            rec(36, 0, 0, 60, 520, 124, (-8, -8, 8, 8), [-1]),
            runner(1), runner(2)]
    pilot = t('龙骑士')
    scripts = [(1, [step(7, 0), step(5, pilot, t('骑上飞龙，冲过敌阵！按方向键飞行，飞龙会自动发射火球。'), 5, 0),
                    # plane 3 lives; enemies 1 and 2 hp, 5 and 10 points; a shot every 8 frames; 30 safe frames
                    step(38, 3, 1, 2, 8, 5, 10, 30), step(36, 0), step(37, 4), step(-1)]),
               (2, [step(36, 1), step(37, 0), step(5, pilot, t('干得漂亮，你冲过了敌阵！'), 5, 0),
                    step(25, 30, 50)] + warp(2, 400, 160, 2) + [step(-1)])]
    return scene([1, 2, 4, 32, 33, 34, 35, 36], recs, scripts)


def scene8():
    """Where a plane shot down in the flying stage lands (map 8): a talk, then back to map 2."""
    recs = [rec(4, 1, 0, 160, 120, 100, (-8, -8, 8, 8), [0]),
            rec(2, 0, 0, 160, 120, 201, (-4, -4, 4, 4), [-1, 2]),
            runner(1)]
    return scene([1, 2, 4], recs, [(1, [step(5, 0, t('飞龙被击落了，你摔在了地上。'), 0, 0)]
                                        + warp(2, 400, 160, 2) + [step(-1)])])


def filler():
    """Maps 3..6 are not reached; each is a hero on an empty floor."""
    return scene([4], [rec(4, 1, 0, 160, 120, 100, (-8, -8, 8, 8), [0])], [])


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
    scenes = [scene0(), scene1(), scene2()] + [filler()] * 4 + [scene7(), scene8()]
    write(paths[67], pk('>H', len(STRINGS)) + b''.join(pk('>H', len(s.encode())) + s.encode() for s in STRINGS))
    write(paths[68], container([level(), level(24, 16), level()] + [level(20, 15)] * 4 + [level(20, 40), level(20, 15)]))
    write(paths[69], container(scenes))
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
