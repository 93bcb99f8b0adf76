"""Actor templates, sprite animations and their image packs (res-actors).

Writes o.bin (Actor.loadTemplates), the animations /s0../s7 (AnimatedSprite.loadResource) and the
image packs /0, /01../07 that the sprites load their parts from (AnimatedSprite.loadSequence ->
GameCanvas.loadImages with pack = animId). Actor group g uses animation g; animation 8 is unused.

Every sequence draws one plain rectangle per look. A rect is (x, y, w, h) relative to the actor's
position: the sequence header takes the rect of its first look (the bounds the code reads), the
layer draws a w x h block at (x, y). All blocks of an animation are parts of part type 0, which
every sprite loads; part types 1.. are the looks, hold no parts and only tag the layers, and each
template variant lists the one look it shows. Rects follow GameEngine.drawAligned's per-variant
edges (hAnchor 0/1/5 = left/right/centre, vAnchor 2/4/3 = top/middle/bottom, hAnchor 7/vAnchor 6 =
the hand) and the positions, clips and hit boxes of the callers."""
import struct

import common

STAND = [34, 20, 15, 23]   # drawAligned vAnchor 3 (feet) of characters 0..3, group 0 variants 7..11

# ---------------------------------------------------------------- animations
# anim -> (palette, {sequence: [(look, rect, pixel value), ...]}); a block per (w, h, value).
# Characters (anims 0 and 2): the four share each look's block, on palette 7, and the templates'
# keys (codeFor's unit 0x0A variants) tint it per character; looks of one character differ in value.
A0 = {}
for k in range(4):
    small = (-24, [-45, -53, -44, -46][k] - 24, 48, 48)                # v0/v1: results, race
    show = (-25, [36, 20, 15, 23][k] - 76, 50, 76)                     # v5/v6: game 9 reads it
    stand = (-28, STAND[k] - 76, 56, 76)                   # v7..v11; v7/v8 hand near (-30, -40)
    A0[k] = [('v7', stand, 7), ('v9', stand, 3)]
    A0[4 + k] = [('v12', (-5, [32, 32, 32, 33][k] - 64, 56, 64), 13)]    # hand at (50, -28)
    A0[8 + k] = [('v5', show, 1), ('v6', show, 4), ('v0', small, 5), ('v1', small, 11)]
    A0[17 + k] = [('v3', ([0, 0, -4, 0][k] - 24, [-20, -21, -23, -23][k] - 22, 48, 44), 2)]
    A0[21 + k] = [('v8', stand, 10), ('v10', stand, 6), ('v11', stand, 9)]
    A0[25 + k] = [('v14', (-26, -40, 52, 42), 12)]                     # game 6 carrier
for s in (35, 36, 39, 40):
    A0[s] = [('v16', (-25, -70, 50, 70), 14)]                          # game 13 at (96, 299)

A2 = {10: [('v4', (-36, -52, 72, 70), 11)]}                           # all characters
for k in range(4):
    face = ([-2, 0, 2, -4][k] - 32, [-67, -60, -54, -64][k] - 32, 64, 64)
    tall = ([0, 0, 0, -3][k] - 30, [-101, -97, -96, -100][k], 60, 150)
    A2[2 + k] = [('v0', face, 5), ('v1', face, 8),
                 ('v6', ([0, 0, 0, -3][k] - 36, [-51, -40, -41, -46][k] - 48, 72, 96), 3),
                 ('v7', tall, 7)]
    A2[6 + k] = [('v3', ([5, 0, 0, 4][k] - 36, [-10, -14, -10, -10][k] - 32, 72, 64), 2)]
    A2[11 + k] = [('v5', ([0, 0, -1, -2][k] - 36, [-48, -35, -54, -46][k] - 48, 72, 96), 14)]
    A2[15 + k] = [('v8', tall, 10)]

A1 = {12: [('v0', (-38, -74, 76, 74), 3)], 13: [('v1', (-38, -74, 76, 74), 9)],   # game 6, at 299
      29: [('v5', (-22, -33, 44, 70), 1)], 30: [('v5', (-22, -33, 44, 70), 1)]}
for s in (14, 37, 38):
    A1[s] = [('v2', (-30, -64, 60, 100), 6)]                           # game 7 lifter, feet at 239
for s in (41, 42):
    A1[s] = [('v3', (-30, -64, 60, 100), 11)]
for s in (15, 43, 44, 45, 16):
    A1[s] = [('v4', (-30, -64, 60, 100), 13)]

A3 = {15: [('v0', (-16, -40, 32, 100), 8)]}                           # 768, rises behind the panel

OBJ0 = (-25, 0, 40, 40)       # 1030..1033: centre x -5, feet 40 (drawAligned), number at y + 18
TILE = (0, 0, 24, 24)         # 1034..1037: enter from x = -w, y = -h (initTiles)
FISH = (-21, -12, 34, 18)     # 1043/1044: box +-17 x +-9 around (-4, -3) (nearPlayer, drawAligned)
SAMPLES = [('1030', OBJ0, 1), ('1031', OBJ0, 5), ('1032', OBJ0, 9), ('1033', OBJ0, 13)]
A4 = {
    0: SAMPLES + [('1043', FISH, 6), ('1044', FISH, 12), ('1024b', (-14, -18, 28, 32), 2),
                  ('1024a', (-14, -14, 28, 28), 2)],
    1: SAMPLES + [('1043', FISH, 6), ('1044', FISH, 12), ('1024b', (-14, -18, 28, 32), 2)],
    2: SAMPLES + [('1029', (-25, -30, 50, 60), 8), ('1039', (-23, -20, 46, 25), 7)],
    3: [('1037', TILE, 1), ('1034', TILE, 5), ('1035', TILE, 9), ('1036', TILE, 13),
        ('1039', (-23, -20, 46, 25), 7), ('1026', (-30, 0, 60, 10), 6)],
    4: [('1040', (-21, -24, 30, 50), 11),                              # game 5 reads its bounds
        ('1037', TILE, 1), ('1034', TILE, 5), ('1035', TILE, 9), ('1036', TILE, 13)],
    5: SAMPLES + [('1040', (-21, -24, 30, 50), 11)],
    6: SAMPLES + [('1041', (-15, -20, 30, 40), 14)],
    7: [('1041', (-15, -20, 30, 40), 14)],
    8: [('1042', (-40, -40, 80, 80), 15)],
    10: [('1028', (-24, -11, 48, 40), 4)],
    11: [('1028', (-24, -11, 48, 40), 4), ('1038', (-28, -69, 58, 55), 3)],
    12: [('1027', (-18, 18, 36, 36), 12)],
}
for s in (31, 32, 33, 34):
    A4[s] = [('1025', (-20, -40, 40, 30), 10)]    # peeks above the row it walks in (game 13)

A5 = {0: [('1282', (-65, -30, 130, 40), 2)], 1: [('1282', (-65, -30, 130, 40), 2)],
      4: [('1283', (-20, -20, 40, 40), 8)], 5: [('1284', (-10, -10, 20, 20), 11)],
      6: [('1285', (-45, -45, 90, 90), 5)],
      9: [('1281', (-30, -33, 60, 80), 4), ('1280', (-20, -20, 40, 40), 14)]}

SLOT = (-38, -38, 76, 76)
A6 = {0: [('1542', (-25, -46, 50, 46), 3), ('arrow', (-6, -8, 12, 16), 1),
          ('1539', (-8, -8, 16, 16), 1)],
      1: [('1538', SLOT, 4), ('1543', SLOT, 10), ('arrow', (-6, -8, 12, 16), 1)],
      2: [('arrow', (-8, -6, 16, 12), 1)], 3: [('arrow', (-8, -6, 16, 12), 1)],
      10: [('1540', (-18, -11, 36, 22), 7), ('1541', (-18, -11, 36, 22), 13)]}

A7 = {7: [('v', (-48, -51, 96, 96), 3)], 8: [('v', (-48, -51, 96, 96), 7)],
      2: [('v', (-48, -51, 96, 96), 11)], 3: [('v', (-48, -51, 96, 96), 14)]}

ANIMS = [(7, A0), (1, A1), (7, A2), (3, A3), (4, A4), (5, A5), (6, A6), (8, A7)]

# Frame time in ms (one frame per sequence). One-shots that the code waits for: the game 8 catch
# window (anim 0, 4..7), the game 0 hit (anim 4, 1), the effect (anim 5, 4), explosion and hit.
DURATION = {(0, 4): 500, (0, 5): 500, (0, 6): 500, (0, 7): 500, (4, 1): 600,
            (5, 4): 1000, (5, 6): 900, (5, 9): 500}

# ---------------------------------------------------------------- templates
# group -> templates by index: (anim, look per variant, style keys)
TINT = [[], [(0x0A, 2)], [(0x0A, 1)], [(0x0A, 0)]]    # GameEngine.codeFor per character
G0 = ['v0', 'v1', 'v3', 'v3', 'v0', 'v5', 'v6', 'v7', 'v8', 'v9', 'v10', 'v11', 'v12', 'v0',
      'v14', 'v0', 'v16']      # variants 2, 4, 13 and 15 are not used
G2 = ['v0', 'v1', 'v0', 'v3', 'v4', 'v5', 'v6', 'v7', 'v8']    # variant 2 is not used
G4 = [['1024a', '1024b'], ['1025'], ['1026'], ['1027'], ['1028', '1028'], ['1029'],
      ['1030', '1030'], ['1031', '1031'], ['1032', '1032'], ['1033', '1033'], ['1034'], ['1035'],
      ['1036'], ['1037'], ['1038'], ['1039'], ['1040'], ['1041'], ['1042'], ['1043'], ['1044']]
TEMPLATES = [
    [(0, G0, TINT[k]) for k in range(4)],
    [(1, ['v0', 'v1', 'v2', 'v3', 'v4', 'v5', 'v5', 'v5'], [])],
    [(2, G2, TINT[k]) for k in range(4)],
    [(3, ['v0'], [])],
    [(4, looks, []) for looks in G4],
    [(5, [str(1280 + i)], []) for i in range(6)],
    [(6, [name], []) for name in ['arrow', 'arrow', '1538', '1539', '1540', '1541', '1542',
                                  '1543']],
    [(7, ['v', 'v', 'v', 'v'], [])],
]


def build(anim, pal, seqs):
    """Returns the /s file, the image pack and the look -> part type table of one animation."""
    looks, images = [], []
    for s in sorted(seqs):
        for look, (x, y, w, h), colour in seqs[s]:
            if look not in looks:
                looks.append(look)
            if (w, h, colour) not in images:
                images.append((w, h, colour))
    types = {look: i + 1 for i, look in enumerate(looks)}
    # part type 0: every block, none shared (key slots hold their own tinted copies); then looks
    data = struct.pack('>BB', 1 + len(looks), len(images)) + b'\0'
    data += b''.join(struct.pack('>BB', i, 0) for i in range(len(images)))
    data += b'\0\0' * len(looks)
    data += struct.pack('>B', max(seqs) + 1)
    for s in range(max(seqs) + 1):
        layers = seqs.get(s, [])
        data += struct.pack('>bbBB', *(layers[0][1] if layers else (0, 0, 1, 1)))
        data += struct.pack('>B', len(layers)) + bytes(types[l[0]] for l in layers)
        data += struct.pack('>Bh', 1, DURATION.get((anim, s), 300))
        for look, (x, y, w, h), colour in layers:
            data += struct.pack('>Bbb', images.index((w, h, colour)), x, y)
    blocks = [common.image_block(w, h, pal, bytes([colour]) * (w * h)) for w, h, colour in images]
    return data, common.image_pack(blocks), types


def main():
    types = []
    for anim, (pal, seqs) in enumerate(ANIMS):
        data, pack, t = build(anim, pal, seqs)
        common.write('/s%d' % anim, data)
        common.write(common.pack_name(anim), pack)
        types.append(t)
    out = struct.pack('>B', len(TEMPLATES))
    for group in TEMPLATES:
        out += struct.pack('>B', len(group))
        for anim, variants, keys in group:
            body = [anim, len(variants)]
            for look in variants:
                body += [1, types[anim][look]]
            body += [len(keys)] + [v for key in keys for v in key]
            out += struct.pack('>hh', len(body), 0) + struct.pack('>%db' % len(body), *body)
    common.write('o.bin', out)


if __name__ == '__main__':
    main()
