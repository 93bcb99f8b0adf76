"""Language list, text set and menus (res-menus).

Writes /I (GameCanvas.loadTextSetNames), P0 (GameCanvas.loadTextPage) and the menus mn0, mn1, mn2
(GameCanvas.loadMenuResource). Every text is a placeholder: line n reads "T" followed by n."""
import struct

import common

# ---------------------------------------------------------------- /I: s8 count, count x UTF
# One language: GameEngine.layoutLanguageMenu skips the first-run language scene.
LANGUAGES = ['I0']

# ---------------------------------------------------------------- P0: 9 x s16 offsets, 9 pages
LINES = 135  # GameCanvas.initTextTables: textLines = new short[135][]
PAGE = LINES // 9
# Pages in the order GameEngine.update loads them (7 at start, 4 and 0 in state 8, the rest in
# 81..85); the k-th page loaded holds lines 15k..15k+14, so the first-run texts (0..14) are in page 7.
LOAD_ORDER = [7, 4, 0, 1, 2, 3, 5, 6, 8]
# Scrolling pages (kind 7 cells) hold more rows than their clip shows (about 14), so that scrollList
# moves; row k of line n reads "Tn-k" so that the scroll shows.
SCROLLED = [81, 82, 85, 86]


def line(n):
    if n in SCROLLED:
        return '\n'.join('T%d-%d' % (n, k) for k in range(1, 17))
    return 'T%d' % n


def text_set():
    pages = []
    for page in range(9):
        first = PAGE * LOAD_ORDER.index(page)
        body = struct.pack('>hh', first, PAGE)
        for n in range(first, first + PAGE):
            body += common.utf(line(n))
        pages.append(body)
    table = b''
    pos = 18
    for i, body in enumerate(pages):
        table += struct.pack('>h', pos - (2 * i + 2))  # page i starts at 2i + 2 + value
        pos += len(body)
    return table + b''.join(pages)


# ---------------------------------------------------------------- menus
# A cell is (kind, [textId, targetScene, action, ...]); the handlers read one triple per entry.
# Kinds (GameEngine.layoutElement): 0 high score, 1 row menu, 2 two pictures, 3 character carousel,
# 4 14-game list, 5 language, 6 target score, 7 scrolling text, 8 text, 9 boxed text.
# Actions (GameEngine.performAction): 0/1 sound on/off, 2/3 vibration on/off, 4 resume,
# 5 quit to main menu, 6 one-player run, 7 save, 8 continue, 9 exit. -1: no target / no action.
# A scene is (parent, cells); parent -1 steps back through the visited scenes, below -1 leaves.
N = -1
SOUND = [(1, 0), (2, 1)]      # (text, action): on, off
VIBRATION = [(3, 2), (4, 3)]


def row(entries):
    return (1, [v for e in entries for v in e])


def switch(pairs, target):
    return row([(text, target, action) for text, action in pairs])


MN0 = [  # first run (menuType 0); handleSelect: scene 1 goes to its target, scene 2 to loading
    (N, [(5, [0, N, N])]),                     # 0 language (skipped with one language)
    (0, [switch(SOUND, 2)]),                   # 1 sound
    (1, [switch(VIBRATION, N)]),               # 2 vibration, then nextState 8
]

HELP_TOPICS = [68, 69, 74, 75, 76]

MN1 = [  # main menu (menuType 1)
    (N, [row([(5, 2, N), (6, 8, N), (7, 3, N), (8, 4, N), (9, 5, N), (11, N, 9)])]),  # 0 root
    (8, [(2, [12, 10, N, 13, 10, N])]),        # 1 one-player pictures (runMode)
    (0, [(2, [14, 10, N, 15, 10, N])]),        # 2 party pictures (GameCanvas.difficulty)
    (0, [row([(65, 12, N), (66, 13, N), (67, 14, N)])]),  # 3 options
    (0, [row([(68, 7, N), (69, 16, N), (74, 17, N), (75, 18, N), (76, 19, N), (78, 20, N)])]),  # 4 help
    (0, [(7, [81, N, N])]),                    # 5 about
    (11, [(6, [63, N, N])]),                   # 6 target score
    (4, [(7, [82, N, N])]),                    # 7 help page
    (0, [row([(87, 1, N), (88, N, 8), (89, 15, N)])]),  # 8 new / continue / high score
    (11, [(4, [98, N, N]), (7, [99, N, N])]),  # 9 game list (one-player game)
    (0, [(3, [58, N, N])]),                    # 10 character selection -> 11
    (10, [row([(90, 6, N), (91, N, 6), (92, 9, N)])]),  # 11 play: target score / one-player run / single game
    (3, [(5, [0, N, N])]),                     # 12 language -> 3
    (3, [switch(SOUND, 3)]),                   # 13 sound
    (3, [switch(VIBRATION, 3)]),               # 14 vibration
    (8, [(0, [64, N, N])]),                    # 15 high score
    (4, [(8, [83, N, N])]),                    # 16 help page
    (4, [(9, [84, 4, N])]),                    # 17 help page
    (4, [(7, [85, N, N])]),                    # 18 help page
    (4, [(7, [86, N, N])]),                    # 19 help page
    (4, [(4, [98, N, N]), (7, [99, N, N])]),   # 20 game list with descriptions (no select)
]

MN2 = [  # pause menu (menuType 2)
    (-2, [row([(94, N, 4), (95, 3, N), (66, 9, N), (67, 10, N), (96, N, 5), (97, N, 8),
               (32, 1, N)])]),                 # 0 root; 5 and 6 only in a one-player run
    (0, [row([(61, N, 7), (79, 0, N)])]),      # 1 overwrite the save: yes / no
    (0, [(9, [93, 0, N])]),                    # 2 saved (GameEngine.saveRun)
    (0, [row([(t, 4 + i, N) for i, t in enumerate(HELP_TOPICS)])]),  # 3 help
    (3, [(7, [82, N, N])]),                    # 4 help page
    (3, [(8, [83, N, N])]),                    # 5 help page
    (3, [(9, [84, 3, N])]),                    # 6 help page
    (3, [(7, [85, N, N])]),                    # 7 help page
    (3, [(7, [86, N, N])]),                    # 8 help page
    (0, [switch(SOUND, 0)]),                   # 9 sound
    (0, [switch(VIBRATION, 0)]),               # 10 vibration
]


def menu(scenes):
    out = struct.pack('>h', len(scenes))
    for parent, cells in scenes:
        out += struct.pack('>hh', parent, len(cells))
        for kind, data in cells:
            out += struct.pack('>hh', kind, len(data)) + struct.pack('>%dh' % len(data), *data)
    return out


def main():
    common.write('/I', struct.pack('>b', len(LANGUAGES)) + b''.join(common.utf(s) for s in LANGUAGES))
    common.write('P0', text_set())
    for i, scenes in enumerate([MN0, MN1, MN2]):
        common.write('mn%d' % i, menu(scenes))


if __name__ == '__main__':
    main()
