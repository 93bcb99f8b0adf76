"""Placeholder art, palettes, styles, font and sounds (res-art).

Writes /Pal.bin, /Sty.bin, the UI image packs /96 /97 /98 /99, the PNG files that the code opens
with Image.createImage, the font /fn0 + /fn0.png and the MIDI files. Every picture is a plain
rectangle of one colour, sized from the code that lays it out; only the font is drawn."""
import colorsys
import struct
import zlib

import common

# ---------------------------------------------------------------- palettes (GameCanvas.loadPalettes)
PANEL_FILL = (0x00, 0x58, 0x80)   # GameEngine.drawPanelFrame panel 0 fill (22656)
PANEL1_FILL = (0xB8, 0x15, 0x71)  # panel 1 fill (12064368), odd blue like every style colour


def hsv(h, s, v, odd):
    r, g, b = (int(round(c * 255)) for c in colorsys.hsv_to_rgb((h % 360) / 360.0, s, v))
    # Palette colours have an even blue byte, style colours an odd one, so a colour written by one
    # style triple is never matched again by a later source triple (GameCanvas.recolorPalette).
    return (r, g, (b | 1) if odd else (b & 0xFE))


def palette(p):
    cols = [(0, 0, 0)]  # entry 0: transparent through tRNS
    for i in range(1, 16):
        cols.append(hsv(i * 24 + p * 11, 0.45, 0.55 + 0.04 * p, False))
    if p == 9:
        cols[1] = PANEL_FILL  # /97 panel images use entry 1
    assert len(set(cols)) == 16
    return cols


PALETTES = [palette(p) for p in range(10)]


def pal_bin():
    out = struct.pack('>B', len(PALETTES))
    for cols in PALETTES:
        rgb = b''.join(bytes(c) for c in cols)
        crc = struct.pack('>I', zlib.crc32(b'PLTE' + rgb) & 0xffffffff)
        out += struct.pack('>h', len(rgb) + 4) + rgb + crc
    return out


# ---------------------------------------------------------------- styles (GameCanvas.loadStyles)
# style unit -> palette it recolours. 0x09 digit set 0 (loadImageSet), 0x0A codeFor tints of /96
# entry 2, 0x0B clouds (initBackgroundPieces), 0x0C stones (buildStrip), 0x0D panel 1
# (loadPanelImages).
UNIT_PALETTE = [0, 1, 2, 3, 4, 5, 6, 7, 8, 6, 7, 8, 5, 9]
VARIANTS = 8


def sty_bin():
    out = struct.pack('>B', len(UNIT_PALETTE))
    for unit, p in enumerate(UNIT_PALETTE):
        src = PALETTES[p][1:]
        out += struct.pack('>BB', 1 + VARIANTS, 3 * len(src))
        out += bytes([p]) + b''.join(bytes(c) for c in src)
        for v in range(VARIANTS):
            dst = [hsv(i * 24 + p * 11 + 45 * (v + 1), 0.85, 0.9, True) for i in range(1, 16)]
            if unit == 0x0D and v == 0:
                dst[0] = PANEL1_FILL
            out += b''.join(bytes(c) for c in dst)
    return out


# ---------------------------------------------------------------- image packs (GameCanvas.loadImageData)
def rect(w, h, colour, margin_top=0, margin_left=0):
    """Palette indices of a one-colour rectangle; a top/left margin is left transparent."""
    return bytes(colour if y >= margin_top and x >= margin_left else 0
                 for y in range(h) for x in range(w))


def pack(pal, sizes):
    blocks = []
    for n, (w, h) in enumerate(sizes):
        blocks.append(common.image_block(w, h, pal, rect(w, h, 1 + n % 15)))
    return common.image_pack(blocks)


# /96: 0, 1 cloud pieces (drawBackgroundPieces: piece 0 70 wide, piece 1 34 wide and 17 high), 2
# the game-5 stone also used as a result icon (crateWidth/crateHeight, in the 29-pixel header in
# mode 3).
PACK96 = [(8, (70, 35)), (8, (34, 17)), (7, (24, 20))]
# /98: cards 0, 4, 8, 11 (drawTiles, 25-pixel grid) and the buildStrip stones 1..13 (25 x 25
# cells; entry 5 sits at x+7, y 5, entry 9 at y 33).
PACK98 = [(25, 25)] * 14
PACK98[5] = (18, 20)
PACK98[9] = (25, 17)
# /99: loadImageSet: 0..8 digits 1..9, 9 digit 0, 10 symbol, 11 minus, 12 plus (rows of
# max(22, itemHeight)).
PACK99 = [(12, 16)] * 13


def pack97():
    """drawPanelFrame: corners 0 TL, 1 TR, 4 BL, 5 BR and pointers 2 (0, down), 3 (3, up),
    6 (1, left), 7 (2, right). The edges are drawn at fixed offsets (top strip from y+6, left strip
    from x+6, 19 wide; bottom strip 11 high; right strip 14 wide), so the corners are the fill
    colour where the strips run and transparent where the panel has no strip."""
    c = 1
    blocks = [
        common.image_block(19, 16, 9, rect(19, 16, c, margin_top=6)),    # TL at (x+6, y)
        common.image_block(14, 12, 9, rect(14, 12, c, margin_top=2)),    # TR at (.., y+4)
        common.image_block(12, 14, 9, rect(12, 14, c)),                  # pointer 0
        common.image_block(12, 14, 9, rect(12, 14, c)),                  # pointer 3
        common.image_block(25, 11, 9, rect(25, 11, c, margin_left=6)),   # BL at (x, ..)
        common.image_block(14, 11, 9, rect(14, 11, c)),                  # BR
        common.image_block(14, 12, 9, rect(14, 12, c)),                  # pointer 1
        common.image_block(14, 12, 9, rect(14, 12, c)),                  # pointer 2
    ]
    return common.image_pack(blocks)


# ---------------------------------------------------------------- PNG files (Image.createImage)
PNGS = {
    'b1': (32, 40),    # carousel empty slot (setEmptySlotImage), centred on a slot
    'b2': (115, 29),   # drawButton HUD box: at (125, 0) TOP|LEFT, 29-pixel header band
    'd': (240, 299),   # splash 2, centred on the 240 x 299 play area
    'd1': (16, 16), 'd2': (16, 16),  # GameCanvas.bonusIcons: board markers (bonus, multiplier)
    'f1': (32, 32), 'f2': (32, 32),  # startEffect image, centred on the hit
    'gc': (32, 18),    # gauge marker, drawn 15 left and 9 up of the level point
    'h1': (115, 29),   # drawButton HUD box (GameEngine.buttonImage, loaded with the game icons)
    'h2': (20, 20), 'h3': (20, 20), 'h4': (20, 20), 'h5': (20, 20), 'h7': (20, 20), 'h8': (20, 20),
    'h6': (24, 24),    # game-4 piece
    'm1': (30, 14), 'm2': (30, 14), 'm3': (30, 14), 'm4': (30, 14),  # soft keys, bottom corners
    'o1': (24, 24),    # ground tile (every 24 px), game-9 row tile
    'o2': (30, 25),    # game-6 ball (stacked 25 apart), game-1 grid cell (8 x 10 grid)
    'o3': (24, 24), 'o4': (24, 24),
    'q1': (50, 120), 'q4': (50, 120), 'r1': (50, 120), 'r4': (50, 120),  # ending, other players
    'q2': (70, 150), 'q3': (70, 150), 'q5': (70, 150), 'r2': (70, 150), 'r5': (70, 150),  # winner
    's1': (20, 20), 's2': (20, 20), 's3': (20, 20), 's4': (20, 20), 's5': (20, 20),
    's6': (12, 22),    # arrows beside titles (drawn 11 above the row centre)
    'v': (240, 299),   # splash 1
    'w': (240, 299),   # menu/info background, centred at (120, 149)
    'x': (180, 60),    # title hung from (120, 0)
    'y': (120, 80),    # loading picture above the progress bar at y 262
    'z': (100, 50),    # picture in a menu panel (listTop leaves room for it)
}


def indexed_png(w, h, colours, pixels):
    """An 8-bit palette PNG whose entry 0 is transparent."""
    rows = b''.join(b'\0' + pixels[y * w:(y + 1) * w] for y in range(h))
    return (b'\x89PNG\r\n\x1a\n'
            + common.chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + common.chunk(b'PLTE', b''.join(bytes(c) for c in colours))
            + common.chunk(b'tRNS', b'\0')
            + common.chunk(b'IDAT', zlib.compress(rows))
            + common.chunk(b'IEND', b''))


def gauge():
    """/g.png: the gauge frame drawn over the bar (x+5, y+11, 12 x 107), which must show through."""
    w, h = 22, 129
    px = bytes(0 if 5 <= x < 17 and 11 <= y < 118 else 1 for y in range(h) for x in range(w))
    return indexed_png(w, h, [(0, 0, 0), (96, 96, 96)], px)


def png_colour(n):
    return hsv(n * 37, 0.35, 0.75, False)


# ---------------------------------------------------------------- font (GameCanvas.loadFont)
# 5-pixel rows, bit 4 = left column; 7 rows down to the baseline, descenders 2 more.
GLYPHS = {
    '0': '0E11131519110E', '1': '040C040404040E', '2': '0E11010204081F', '3': '1F02040201110E',
    '4': '02060A121F0202', '5': '1F101E0101110E', '6': '0608101E11110E', '7': '1F010204080808',
    '8': '0E11110E11110E', '9': '0E11110F01020C',
    'A': '0E1111111F1111', 'B': '1E11111E11111E', 'C': '0E11101010110E', 'D': '1C12111111121C',
    'E': '1F10101E10101F', 'F': '1F10101E101010', 'G': '0E11101711110F', 'H': '1111111F111111',
    'I': '0E04040404040E', 'J': '0702020202120C', 'K': '11121418141211', 'L': '1010101010101F',
    'M': '111B1515111111', 'N': '11111915131111', 'O': '0E11111111110E', 'P': '1E11111E101010',
    'Q': '0E11111115120D', 'R': '1E11111E141211', 'S': '0F10100E01011E', 'T': '1F040404040404',
    'U': '1111111111110E', 'V': '11111111110A04', 'W': '1111111515150A', 'X': '11110A040A1111',
    'Y': '1111110A040404', 'Z': '1F01020408101F',
    'a': '00000E010F110F', 'b': '1010161911111E', 'c': '00000E1010110E', 'd': '01010D1311110F',
    'e': '00000E111F100E', 'f': '0609081C080808', 'g': '00000F11110F01110E',
    'h': '10101619111111', 'i': '04000C0404040E', 'j': '02000602020202120C',
    'k': '10101214181412', 'l': '0C04040404040E', 'm': '00001A15151111', 'n': '00001619111111',
    'o': '00000E1111110E', 'p': '00001E11111E101010', 'q': '00000F11110F010101',
    'r': '00001619101010', 's': '00000F100E011E', 't': '08081C08080906', 'u': '0000111111130D',
    'v': '00001111110A04', 'w': '0000111115150A', 'x': '0000110A040A11', 'y': '00001111110F01110E',
    'z': '00001F0204081F',
    '!': '04040404040004', '"': '0A0A0A00000000', '#': '0A0A1F0A1F0A0A', '$': '040F140E051E04',
    '%': '18190204081303', '&': '0C12140815120D', "'": '0C040800000000', '(': '02040808080402',
    ')': '08040202020408', '*': '0004150E150400', '+': '0004041F040400', ',': '000000000C0408',
    '-': '0000001F000000', '.': '00000000000C0C', '/': '00010204081000', ':': '000C0C000C0C00',
    ';': '000C0C000C0408', '<': '02040810080402', '=': '00001F001F0000', '>': '08040201020408',
    '?': '0E110102040004', '@': '0E11010D15150E', '[': '0E08080808080E', '\\': '00100804020100',
    ']': '0E02020202020E', '^': '040A1100000000', '_': '0000000000001F', '`': '08040200000000',
    '{': '02040408040402', '|': '04040404040404', '}': '08040402040408', '~': '00000815020000',
}
FONT_COLOUR = (255, 255, 255)
ASCENT, BASELINE, SPACE = 9, 7, 3
CELL_W, CELL_H, PER_ROW = 6, 10, 16


def font():
    order = [chr(c) for c in range(ord('0'), ord('9') + 1)]
    order += [chr(c) for c in range(33, 127) if not chr(c).isdigit()]
    sheet_w, sheet_h = CELL_W * PER_ROW, CELL_H * ((len(order) + PER_ROW - 1) // PER_ROW)
    px = bytearray(sheet_w * sheet_h)
    records = b''
    for n, ch in enumerate(order):
        hexrows = GLYPHS[ch]
        rows = [int(hexrows[i:i + 2], 16) for i in range(0, len(hexrows), 2)]
        cx, cy = (n % PER_ROW) * CELL_W, (n // PER_ROW) * CELL_H
        for y, bits in enumerate(rows):
            for x in range(5):
                if bits & (0x10 >> x):
                    px[(cy + y) * sheet_w + cx + x] = 1
        used_rows = [y for y, bits in enumerate(rows) if bits]
        used_cols = [x for x in range(5) if any(bits & (0x10 >> x) for bits in rows)]
        top, left = used_rows[0], used_cols[0]
        w, h = used_cols[-1] - left + 1, used_rows[-1] - top + 1
        # drawGlyph puts the glyph top at baseline - drop.
        records += struct.pack('>HBBBBB', ord(ch), w, h, cx + left, cy + top, BASELINE - top)
    data = struct.pack('>bbbh', ASCENT, BASELINE, SPACE, len(order)) + records
    return data, indexed_png(sheet_w, sheet_h, [(0, 0, 0), FONT_COLOUR], bytes(px))


# ---------------------------------------------------------------- sounds (GameCanvas.loadSound)
SOUNDS = {
    'a0.mid': [60, 64, 67, 72] * 15,  # menu music, 30 s (GameEngine.updateSprites counts 31 s of it)
    'a10.mid': [72, 76],          # success
    'a13.mid': [52, 48],          # failure
    'a30.mid': [60, 67, 72],      # ending
    'a31.mid': [67, 60, 55],      # ending, other case
}


def main():
    common.write('/Pal.bin', pal_bin())
    common.write('/Sty.bin', sty_bin())
    common.write('/96', common.image_pack([common.image_block(w, h, pal, rect(w, h, 1 + n))
                                           for n, (pal, (w, h)) in enumerate(PACK96)]))
    common.write('/97', pack97())
    common.write('/98', pack(5, PACK98))
    common.write('/99', pack(6, PACK99))
    for n, (name, (w, h)) in enumerate(sorted(PNGS.items())):
        common.write('/%s.png' % name, common.png(w, h, png_colour(n)))
    common.write('/g.png', gauge())
    data, image = font()
    common.write('/fn0', data)
    common.write('/fn0.png', image)
    for name, notes in SOUNDS.items():
        common.write(name, common.midi(notes))


if __name__ == '__main__':
    main()
