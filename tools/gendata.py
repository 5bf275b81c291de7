#!/usr/bin/env python3
"""Writes the game's data files, images and music in their plainest working form.

Run by the Maven build (generate-resources) as `python3 tools/gendata.py OUTDIR`; everything lands
under OUTDIR/data, OUTDIR/s60 and OUTDIR/QQTuiJian and from there in the game jar. Python 3
standard library only. The byte layouts are the ones the game's readers expect: DrawUtils
(readResourceSlice, readShortArray2D/3D, readByteArray(2D), readIntArray2D, readStringArray(2D),
loadPngImage), Input.loadMapTiles (map.mid), UiResources (ui.mid), EventScriptPlayer.loadScript
(event.mid) and the sprite-set class Sound (data/sprite, data/moduleimage.mid, data/image).
Numbers are big-endian except the value fields inside map.mid, which are little-endian.

Art is a plain one-colour placeholder, music a silent MIDI file, texts short labels. The world is
the least that lets every job run:
  level 0, six rooms in a row (room, layout, screens wide):
    0 (layout 14, 2) start; talker, task-card giver, save statue, teleport statue
    1 (layout 15, 2) the four shop and craft keepers
    2 (layout 17, 2) three ordinary enemies (type 4)
    3 (layout 18, 1) corridor
    4 (layout 19, 1) gatekeeper: talking to him leads to level 1, room 11 (script opcode 56)
    5 (layout 20, 2) boss room: the game's own table puts boss 22 here; its death runs the ending
  level 1, twelve corridor rooms (layout 18; room 8 layout 21, 2; room 9, where the game's own
  table puts boss 15, layout 22, 2); room 11's right door leads to level 2
  level 2, one corridor room with a teleport statue (layout 21, 2): its right door is the exit
  that the purchase lock holds
  every other level: one empty room (layout 93, or 78 for the levels of map module 5)
"""
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else 'target/generated-resources/data'


def write(path, data):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---- containers and primitive layouts (DrawUtils readers) ----

def short(*v):
    return struct.pack('>%dh' % len(v), *v)


def rows2d(rows, fmt='h'):              # short rows; rows x (short n; n values)
    out = short(len(rows))
    for r in rows:
        out += short(len(r)) + struct.pack('>%d%s' % (len(r), fmt), *r)
    return out


def rows3d(blocks):                     # short a; a x rows2d
    return short(len(blocks)) + b''.join(rows2d(b) for b in blocks)


def text(s):                            # byte len; len x UTF-16 unit
    assert len(s) <= 127
    return struct.pack('>b', len(s)) + s.encode('utf-16-be')


def strings(items):
    return short(len(items)) + b''.join(text(s) for s in items)


def strings2d(rows):
    return short(len(rows)) + b''.join(strings(r) for r in rows)


def slices(parts):                      # int len + bytes, one after another
    return b''.join(struct.pack('>i', len(p)) + p for p in parts)


# ---- images and music ----

def png_parts(w, h, rgb):
    """IHDR fields, palette and zlib IDAT of a w x h one-colour 8-bit palette image."""
    idat = zlib.compress((b'\0' + b'\0' * w) * h)
    return struct.pack('>iibb', w, h, 8, 3), struct.pack('>I', rgb)[1:], idat


def stripped_png(w, h, rgb, clear=False):
    """The headerless form DrawUtils.loadPngImage rebuilds (see Sound.java); clear = invisible."""
    head, plte, idat = png_parts(w, h, rgb)
    trns = struct.pack('>ibb', 0x74524E53, 1, 0) if clear else b''
    return head + struct.pack('>i', len(plte)) + plte + trns + struct.pack('>i', len(idat)) + idat


def png(w, h, rgb):
    head, plte, idat = png_parts(w, h, rgb)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', head + b'\0\0\0') + chunk(b'PLTE', plte)
            + chunk(b'IDAT', idat) + chunk(b'IEND', b''))


def silent_midi():                      # format 0, one track: tempo, one silent bar, end
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', len(track)) + track


# ---- sprite sets (Sound.java layout) ----

def anim(frame, marks=()):
    """One shown step of 4 ticks, then the marker steps, then the trailer that is never shown."""
    return [[4, frame]] + [[m, frame] for m in marks] + [[0, 0]]


def sprite_set(set_id, w, h, rgb, anims, nframes, attack=(), scripts=(), clear=False, reach=0):
    """One image (id = set id) with one module; frame f = that module with its origin at the
    bottom centre, a w x h body box and, for frames in `attack`, an attack box of the same size
    reaching `reach` pixels further ahead (the loading bar, set 70, reads it as its fill
    rectangle)."""
    box = [-(w // 2), -h, w - w // 2, 0]
    hit = [box[0], box[1], box[2] + reach, box[3]]
    data = (rows2d([[set_id]]) + rows2d([[0, 0, 0, w, h]])
            + rows3d([[[0, box[0], box[1], 0]] for f in range(nframes)])
            + rows2d([box] * nframes)
            + rows2d([hit if f in attack else [0, 0, 0, 0] for f in range(nframes)])
            + rows3d(anims) + rows2d(list(scripts), 'b'))
    write('data/sprite/%d.mid' % set_id, data)
    write('data/image/%d.png' % set_id, stripped_png(w, h, rgb, clear))


def sprite_sets():
    loop = lambda n: [anim(a % n) for a in range(n)]
    # player and its second set: 62 animations (the teleport plays 60 and 61); frames 32-59
    # (attacks and shots) carry attack boxes reaching 40 px ahead, so only attacks hit, and the
    # charged flurry, which stops 40 px short of its target, reaches it
    for s in (0, 1):
        sprite_set(s, 20, 40, 0x3050c0, loop(62), 62, attack=range(32, 60), reach=40)
    # menus and HUD: 320 frames (frame codes up to 305), 10 animations ending on a 0 marker,
    # which the event text box waits for
    for s in (2, 3, 67):
        sprite_set(s, 16, 16, 0xc0c0c0, [anim(a, [0]) for a in range(10)], 320)
    # enemies 4-26 (bosses 15-26 are bigger): state s runs script s = play animation s once,
    # but state 1 (walk) travels at speed 2 toward the player for up to 20 ticks (opcodes -29
    # speed, -31 mode 2 = to the target, -9 0 = wait until there or the time is up);
    # attack animations 2-7 end on the 0 marker that fires their shots, the death animations
    # (14 for kinds 0-2, 8 for kind 3) drop loot at 0 and vanish at -1
    walk = [-29, 2, -31, 2, 20, 0, 0, 1, 0, -9, 0, -2]
    for s in range(4, 27):
        marks = lambda a: [0, -1] if a in (8, 14) else [0] if 2 <= a <= 7 else []
        w, h = (24, 24) if s < 15 else (40, 60)
        sprite_set(s, w, h, 0xc03030, [anim(a, marks(a)) for a in range(24)], 24,
                   attack=range(24), scripts=[walk if a == 1 else [a, 1, -2] for a in range(16)])
    sprite_set(27, 16, 16, 0xffffff, loop(91), 91)                      # common effects
    for s in range(28, 47):                                             # actors, 2 scripts
        sprite_set(s, 20, 40, 0x30a040, loop(2), 2, attack=(0, 1), scripts=[[0, 0, -2]] * 2)
    for s in range(47, 62):                                             # traps and platforms
        sprite_set(s, 20, 20, 0x808080, loop(2), 2, attack=(0, 1))
    sprite_set(66, 16, 16, 0xe0c020, loop(172), 172, attack=range(172))  # items, 170/171 chest
    sprite_set(68, 80, 16, 0xe08020, loop(9), 9)                        # menu labels, sparks
    sprite_set(69, 240, 100, 0x806030, loop(1), 1)                      # intro backdrop
    sprite_set(70, 200, 10, 0, loop(1), 1, attack=(0,), clear=True)     # loading bar
    for s in (71, 72, 73):                                              # weather
        sprite_set(s, 4, 4, 0x80c0e0, loop(4), 4)


# ---- text tables ----

def text_tables():
    d = 'data/data/'
    write(d + 'taskname.mid', strings(['Task %d' % i for i in range(32)]))
    write(d + 'taskdescription.mid', strings(['Placeholder task %d' % i for i in range(32)]))
    write(d + 'scenename.mid', strings(['Level %d' % i for i in range(37)]))
    names = ['Smith', 'Grocer', 'Jeweller', 'Tailor', 'Elder', 'Scribe', 'Gatekeeper']
    names += ['NPC %d' % k for k in range(35, 45)] + ['Teleport statue', 'Save statue']
    write(d + 'npcname.mid', strings2d([names] * 37))
    write(d + 'goodsname.mid', strings(['Item %d' % i for i in range(174)]))
    write(d + 'goodsdescription.mid', strings(['Placeholder item %d' % i for i in range(174)]))
    write(d + 'rolename.mid', strings(['Foe %d' % i for i in range(27)]))
    write(d + 'goodsgetcondition.mid', strings(['Condition %d' % i for i in range(32)]))


def data_tables():
    d = 'data/data/'
    # enemy type-4: one drop slot, 30% potion (85: 85-87), 30% gold coin (82: 82-84)
    write(d + 'enemyDropData.mid', rows2d([[1, 85, 82, -1, -1, 30, 30, 0, 0]] * 23))
    write(d + 'shipinData.mid', rows2d([[0, 1, -1]] * 32))          # accessory: stat 0 +1
    write(d + 'stoneData.mid', rows2d([[0, 1]] * 30))               # gem: bonus 0 +1
    moving = (4, 14, 15, 16, 17)                                    # walk and air animations
    # the dodge roll (animation 26) moves 8 px a tick toward the side of its key
    write(d + 'playerStep.mid', rows2d([[-126, 6] if a in moving else [8] if a == 26 else [0] for a in range(62)], 'b'))
    write(d + 'playerQualityAttack.mid', rows2d([[10] * 5] * 23, 'b'))


# ---- the world ----

# layout id -> (screens wide as in Input.tileDims, doors as (cell column, side bits 4 left /
# 8 right), objects as (actor kind, cell column), enemies as (type, cell column), event tracks,
# event texts {speaker, text}). Track opcodes used: 2,3,i,0 = the player talks to actor i;
# 3,0 = enemy 0 is dead;
# 37,n = text n; 38,t,0 = task card t; 74,c = shop c; 56,l,r = go to level l, room r; 80 = ending;
# 42,a,b,s = letterbox bars from a to b (x1.5) at s per tick, 51 = wait for them; 41,0,x,y,s = move
# the camera to cell (x, y) at s px per tick, 50 = wait for it.
LAYOUTS = {
    14: (2, [(1, 8)], [(32, 8), (33, 12), (46, 22), (45, 28)], [],
         # 4,t,s = task t is in state s: the card offers task 0 while it is new and takes it back once done
         [[2, 3, 0, 0, 37, 0], [4, 0, 0, 2, 3, 1, 0, 38, 0, 0], [4, 0, 2, 2, 3, 1, 0, 38, 0, 1]],
         [['1', 'Welcome, guardian.#nThe shops are to the right.#nThe enemies wait beyond.#n'
                'The gate leads on.#nThe statues save#nand teleport.']]),
    15: (2, [(0, 4), (1, 8)], [(28, 5), (29, 12), (30, 19), (31, 26)], [],
         [[2, 3, i, 0, 74, code] for i, code in enumerate((1, 2, 3, 4))], []),
    17: (2, [(0, 4), (1, 8)], [], [(4, 8), (4, 18), (4, 28)], [], []),
    18: (1, [(0, 12)], [], [], [], []),
    21: (2, [(0, 4), (1, 8)], [(45, 9)], [], [], []),  # corridor with the teleport statue of levels 1 and 2
    22: (2, [(0, 4), (1, 8)], [], [], [], []),
    19: (1, [(0, 12)], [(34, 9)], [], [[2, 3, 0, 0, 37, 0, 56, 1, 11]],
         [['2', 'The gate opens to level 1.']]),
    20: (2, [(0, 4)], [], [], [[3, 0, 42, 0, 40, 4, 51, 41, 0, 24, 0, 20, 50, 37, 0, 42, 40, 0, 4, 51, 80]],
         [['-1', 'The guardian falls.']]),
    78: (1, [], [], [], [], []),
    93: (1, [], [], [], [], []),
}
LEVEL0 = [14, 15, 17, 18, 19, 20]
MODULE5 = (5, 10, 24, 29)       # levels drawn with map module 5, whose weather needs layouts 78-85


def rooms(level):
    if level == 0:
        lays = LEVEL0
    elif level == 1:
        lays = [18] * 8 + [21, 22] + [18] * 2
    elif level == 2:
        lays = [21]
    else:
        lays = [78 if level in MODULE5 else 93]
    out, col = [], 0
    for lay in lays:
        out.append([lay, col, 0, 0, 0])
        col += LAYOUTS[lay][0]
    return out


def le(v, n):
    return struct.pack('<h' if n == 2 else '<i', v)


def map_slice(lay):
    wide, doors, objects, enemies = LAYOUTS[lay][:4]
    cols, rows = 18 * wide, 16
    open_cols = {18 * c for c, s in doors if s & 4} | {18 * c + 17 for c, s in doors if s & 8}
    solid = [(c, r) for c in range(cols) for r in range(2)]               # floor, rows 0-1
    solid += [(c, r) for c in (0, cols - 1) if c not in open_cols for r in range(2, rows)]
    solid = [(c, r, 0) for c, r in solid]                             # tile 0 = solid
    layers = [(2, solid),
              (1, solid), (1, []), (1, []),                              # drawn: tile 0
              (3, []),
              (4, [(c, 2, (kind + 6) << 3) for kind, c in objects])]  # actors: tile = kind + 6
    layers += [(t, [(c, 2, (typ + 15) << 3) for typ, c in enemies]) for t in (6, 7, 8)]
    out = b'\0' * 6 + b'\2' + le(len(layers), 2) + le(cols, 2) + le(rows, 2)
    for kind, entries in layers:
        out += le(-2, 2) + struct.pack('b', kind) + le(len(entries), 4)
        out += b''.join(le(c, 2) + le(r, 2) + le(cell, 4) for c, r, cell in entries)
    return out + le(-1, 2)


def event_slice(lay):
    tracks, texts = LAYOUTS[lay][4:] if lay in LAYOUTS else ([], [])
    return rows2d([]) * 3 + strings2d(texts) + rows2d(tracks)


def world():
    write('data/roominfo.mid', slices([short(5 * len(rooms(l))) + bytes(sum(rooms(l), []))
                                       for l in range(37)]))
    write('data/map.mid', slices([map_slice(l) if l in LAYOUTS else b'' for l in range(94)]))
    write('data/event.mid', slices([event_slice(l) for l in range(94)]))
    doors = [[b for c, s in LAYOUTS[l][1] for b in (c, 0, s)] if l in LAYOUTS else [] for l in range(94)]
    write('data/data/doorsInfo.mid', rows2d(doors, 'b'))
    # one 20 x 20 tile per module, drawn from the module's image (id 100 + module)
    write('data/mapmodule.mid', slices([rows2d([[0, 0, 0, 20, 20]])] * 11))
    write('data/moduleimage.mid', rows2d([[100 + m] for m in range(11)]))
    for m in range(11):
        write('data/image/%d.png' % (100 + m), stripped_png(20, 20, 0x806040))


# ---- ui.mid: 66 layouts, each 100 rows of 11 ints and 100 strings ----

def spans(spec):
    out = []
    for part in spec.split():
        a, _, b = part.partition('-')
        out += range(int(a), int(b or a) + 1)
    return out


# rows the code writes text into, per layout (type 2 rows, listed top to bottom)
TEXT = {1: '2 3 15 17 18 21 22 25-27', 2: '7-9 11 13', 3: '2-4 6 8', 4: '7-9', 5: '2-5', 6: '9 10 12',
        8: '1 3 5 7 10 13', 9: '1 2 4 6 8 9', 10: '4-6 8', 11: '2', 12: '1 2', 13: '11-13 15 16 18',
        15: '1 2', 16: '1 2', 17: '1', 18: '2-4 6', 19: '1-3', 20: '7 8 10', 21: '2-4 6',
        22: '1 2', 23: '30 31 34 35', 24: '1 4 5 23 25', 28: '45-48', 29: '1', 30: '1', 35: '1',
        36: '3', 37: '1', 38: '2', 39: '2 4 6', 43: '2 5 7 9 11 13 15', 48: '3 4 6 7 9 10 12 13 15 16 18 20',
        50: '2 4', 51: '1 2', 52: '1 2', 53: '1 2', 62: '2'}
# rows that show frames of the dialog's sprite set (icons, digits, cursors): type 0
FRAME = {1: '5-14 19 20 23 24 29-38', 2: '2-6 10 12', 3: '5 7', 4: '2-6', 7: '0-98', 8: '9 11 14 15',
         18: '7', 20: '11', 23: '9-29 32 33', 28: '1-37 39-44', 31: '1', 32: '1', 34: '16-53'}
# menus: first row and labels; row first+i is the entry, row first+n+i the same entry selected
MENUS = {0: (1, 'Status,Equip,Items,Tasks,Mall,Sell'), 6: (1, 'Tab 1,Tab 2,Tab 3'),
         13: (3, 'Slot 1,Slot 2,Slot 3,Slot 4'), 25: (1, 'Buy,Sell'), 26: (1, 'Buy,Synthesise,Sell'),
         27: (1, 'Forge,Gems,Sell'), 44: (1, 'Reload,Revive'), 49: (5, 'Normal,Hard,Crazy'),
         45: (1, 'Mall,Resume,Sound,Help,About,Record,Upload,Main menu'),
         60: (2, 'Gold,Full game,Revive,Double EXP,Blueprint')}
# cursor groups (first row, count): rows first+i sit on menu entry i, row first+count is the cursor
CELLS = {25: [(5, 2), (8, 2)], 26: [(7, 3), (11, 3)], 27: [(7, 3), (11, 3)], 44: [(5, 2), (8, 2)],
         45: [(17, 8), (26, 8)], 60: [(12, 5), (18, 5)]}
# fixed labels from the file (row: text)
LABELS = {10: {1: 'Tab 1', 2: 'Tab 2', 3: 'Tab 3'}, 37: {0: 'Map'}, 40: {0: 'Volume', 1: '4/6 change, RSK back'}, 42: {0: 'About', 1: 'Placeholder data', 2: 'RSK back'},
          43: {0: 'Level up', 1: 'Level', 4: 'HP', 6: 'Attack', 8: 'Defence', 10: 'Combo', 12: 'EXP', 14: 'Gold'},
          44: {0: 'Game over'}, 46: {0: 'Turn sound on?', 1: '5: yes   RSK: no'},
          47: {0: 'Overwrite the save?', 1: 'LSK: yes   RSK: no'}, 49: {2: 'Normal mode', 3: 'Hard mode', 4: 'Crazy mode'},
          50: {1: 'Accessory unlocked', 3: 'Item:'}, 51: {0: 'Purchase', 3: '5: buy   RSK: back'},
          52: {0: 'Purchase', 3: 'RSK: back'}, 53: {0: 'Purchase', 3: 'RSK: back'}, 62: {1: 'You got'},
          65: {0: 'Game over', 1: '5: reload'}}
HELP = [(2, 13), (14, 23), (24, 36), (37, 44), (45, 49)]       # layout 41: one page per range


def ui_layout(n):
    """Row = {type, hidden, ...}: text rows (type 2) are {2, 0, x, y, anchor 0 (left|top), colour,
    outline 1, outline colour}; frame rows (type 0) and effect rows (type 1) are {t, hidden, frame
    or effect/animation id, x, y} with (x, y) the screen point of the frame's bottom centre. Rows no
    code or label uses stay empty text rows."""
    rows = [[2, 0, 8, 20, 0, 0xffffff, 1, 0, 0, 0, 0] for r in range(100)]
    strs = [''] * 100

    def put(r, x, y, s=None):
        rows[r][2:4] = [x, y]
        if s is not None:
            strs[r] = s
    order = spans(TEXT.get(n, '')) + sorted(LABELS.get(n, {}))
    for k, r in enumerate(sorted(set(order))):                  # text rows, top to bottom
        put(r, 8 + 116 * (k // 17 % 2), 24 + 16 * (k % 17), LABELS.get(n, {}).get(r))
    for r in spans(FRAME.get(n, '')):                           # frames in an 8-wide grid, right
        rows[r] = [0, 0, 1, 140 + 13 * (r % 8), 36 + 20 * (r // 8 % 14)] + [0] * 6
        if n == 28:                                             # HUD: a strip along the top
            rows[r][3:5] = [6 + 5 * r, 18]
    if n in MENUS:
        first, labels = MENUS[n][0], MENUS[n][1].split(',')
        for i, s in enumerate(labels):
            put(first + i, 120, 60 + 20 * i, s)
            put(first + len(labels) + i, 120, 60 + 20 * i, '> %s <' % s)
            rows[first + len(labels) + i][5] = 0xffff00
        for g, (c, count) in enumerate(CELLS.get(n, [])):
            for i in range(count + 1):                          # icon bottom at the text's foot
                rows[c + i] = [0, 1, 1, 108 + 118 * g, 74 + 20 * (i % count)] + [0] * 6
            rows[c + count][1] = 0
    if n == 40:                                                 # volume bars 1-4
        for i in range(4):
            rows[7 + i] = [7, 0, 40 + 40 * i, 100, 30, 12, 0x40c040, 0, 0, 0, 0]
    if n == 41:
        put(0, 8, 4, 'Help (4/6 page, RSK back)')
        for p, (a, b) in enumerate(HELP):
            for r in range(a, b + 1):
                put(r, 8, 24 + 18 * (r - a), 'Page %d line %d' % (p + 1, r - a + 1))
    if n in (29, 30):                                           # enemy and boss, at the bottom
        rows[1][2:5] = [120, 280, 3]                            # name, centred
        for r in (2, 3):                                        # health bars (code sets width)
            rows[r] = [7, 0, 20, 286 + 6 * r, 200, 4, 0xd02020, 0, 0, 0, 0]
        rows[4] = [1, 1, 3, 120, 296] + [0] * 6                 # boss rage effect, hidden
    if n == 28:
        rows[38] = [1, 1, 0, 120, 18] + [0] * 6                 # cursor effect 0, hidden
    if n in (31, 32):                                           # event text box
        rows[0] = [1, 1, 5, 120, 310] + [0] * 6                 # box effect (set 3 anim 5)
        rows[2] = [0, 1, 2, 226, 314] + [0] * 6                 # "more" mark
        rows[3] = [5, 1, 8, 236, 220, 64, 16, 0xffffff, 0, 0, 0]  # wrapped text
        rows[4] = [1, 1, 6, 120, 310] + [0] * 6                 # opening effect (anim 6)
        rows[5] = [1, 1, 7, 120, 310] + [0] * 6                 # closing effect (anim 7)
        rows[1] = [0, 0, 80, 20, 230] + [0] * 6                 # portrait, frame 80 + speaker
    return rows2d(rows, 'i') + strings(strs)


def ui():
    write('data/ui.mid', slices([ui_layout(n) for n in range(66)]))


def front_end():
    write('s60/logo_mobile.png', png(120, 60, 0xffffff))
    write('s60/01.png', png(240, 320, 0x202020))
    write('s60/02.png', png(240, 320, 0x202020))
    for name in ['sign_0', 'sign_1', 'tui_0', 'tui_1', 'tui_2', 'left', 'loading', 'right'] + \
            [str(i) for i in range(6)]:
        write('QQTuiJian/%s.png' % name, png(16, 16, 0xffc000))
    write('data/image/btm.png', png(240, 60, 0x604020))
    for n in range(7):
        write('data/music/music_%d.mid' % n, silent_midi())


if __name__ == '__main__':
    sprite_sets()
    text_tables()
    data_tables()
    world()
    ui()
    front_end()
