#!/usr/bin/env python3
# Usage: python3 tools/gen_data.py     (run from anywhere; rewrites src/main/assets/ and checks it)
#
# Builds the game's data files from the readable tables in tools/data/ and the image and sound
# tables below, then reads every file back with the same logic as the Java readers:
#   ros.dat     resource pack (libs/framework/PackedResources): strings 5004, menu lists
#               5005 (map screen) and 5009 (battle screen), units 5010, battle sprites 5017,
#               team font 6111/6112, images, level scripts and maps
#   audio.dat   sound pack read by GameController.loadAudioTable: a short PCM WAV per sound id
#   button0.png button1.png arrow_right.png heraldry_shadow.png   plain placeholder images
#   font_title.ttf + font_title.LICENSE   copied from Debian's fonts-dejavu-core
# Numbers inside the packs are little-endian, as libs.framework.DataReader reads them.
# Art is a placeholder: one filled rectangle or circle per image or frame (unit images add a
# square in the unit type's colour on the side-coloured circle).

import math
import os
import shutil
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, "tools", "data")
OUT = os.path.join(ROOT, "src", "main", "assets")
FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSerif-Bold.ttf"
FONT_LICENSE = "/usr/share/doc/fonts-dejavu-core/copyright"


# ================================================================================================
# Writers

class Writer:
    """Little-endian writer with DataWriter's layout."""

    def __init__(self):
        self.buf = bytearray()

    def byte(self, v):
        self.buf += struct.pack("<b", v)
        return self

    def short(self, v):
        self.buf += struct.pack("<h", v)
        return self

    def int(self, v):
        self.buf += struct.pack("<i", v - (1 << 32) if v >= 1 << 31 else v)
        return self

    def name(self, s):
        # level and unit names: a length byte, then one byte per character (read as (char) byte)
        s = s.encode("ascii")
        assert len(s) < 128, s
        self.byte(len(s))
        self.buf += s
        return self


def png(width, height, palette, rows, alpha=None):
    """An 8-bit palette PNG: IHDR, PLTE, optional tRNS, one IDAT, IEND."""

    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))

    raw = b"".join(b"\0" + bytes(r) for r in rows)
    out = b"\x89PNG\r\n\x1a\n"
    out += chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
    out += chunk(b"PLTE", b"".join(struct.pack(">I", c)[1:] for c in palette))
    if alpha is not None:
        out += chunk(b"tRNS", bytes(alpha))
    out += chunk(b"IDAT", zlib.compress(raw, 9))
    out += chunk(b"IEND", b"")
    return out


class Canvas:
    """Palette canvas. Colours are 0xRRGGBB; bg None leaves the background transparent."""

    def __init__(self, w, h, bg=None):
        self.w, self.h = w, h
        self.transparent = bg is None
        self.palette = [0x000000 if bg is None else bg]
        self.rows = [bytearray(w) for _ in range(h)]

    def ink(self, colour):
        if colour not in self.palette[1:]:
            self.palette.append(colour)
        return self.palette.index(colour, 1)

    def rect(self, x, y, w, h, colour):
        i = self.ink(colour)
        x0, x1 = max(0, x), min(self.w, x + w)
        for yy in range(max(0, y), min(self.h, y + h)):
            self.rows[yy][x0:x1] = bytes([i]) * max(0, x1 - x0)
        return self

    def circle(self, cx, cy, r, colour):
        i = self.ink(colour)
        for yy in range(max(0, cy - r), min(self.h, cy + r + 1)):
            half = int(math.sqrt(r * r - (yy - cy) ** 2))
            x0, x1 = max(0, cx - half), min(self.w, cx + half + 1)
            self.rows[yy][x0:x1] = bytes([i]) * max(0, x1 - x0)
        return self

    def png(self, ink_first=None):
        """ink_first: a colour that must be palette entry 0 (the team font recolours entry 0)."""
        pal, rows = list(self.palette), self.rows
        alpha = [0 if (i == 0 and self.transparent) else 255 for i in range(len(pal))]
        if ink_first is not None:
            j = pal.index(ink_first)
            table = bytearray(range(256))
            table[0], table[j] = j, 0
            pal[0], pal[j], alpha[0], alpha[j] = pal[j], pal[0], alpha[j], alpha[0]
            rows = [r.translate(table) for r in rows]
        return png(self.w, self.h, pal, rows, alpha if 0 in alpha else None)


def strip(frames, fw, fh, draw, bg=None):
    """A row of frames; draw(canvas, frame, x0) paints one frame."""
    c = Canvas(fw * frames, fh, bg)
    for f in range(frames):
        draw(c, f, f * fw)
    return c


# ================================================================================================
# Table readers (tools/data/*.txt)

def lines(name):
    with open(os.path.join(DATA, name), encoding="ascii") as f:
        for raw in f:
            line = raw.rstrip("\n")
            if line.strip() and not line.lstrip().startswith("#"):
                yield line


def read_strings():
    table = {}
    for line in lines("strings.txt"):
        sid, text = line.split("|", 1)
        sid = int(sid)
        assert sid not in table, "string %d twice" % sid
        table[sid] = text
    seen = {}
    for sid, text in table.items():
        if text:
            assert text not in seen, "strings %d and %d are equal" % (seen[text], sid)
            seen[text] = sid
    return table


def read_menus():
    defaults, lists, cur = {}, {}, None
    for line in lines("menus.txt"):
        words = line.split()
        if words[0] == "default":
            opts = dict(w.split("=") for w in words[1:])
            defaults[opts["scene"]] = [int(v) for v in opts["row"].split(",")]
        elif words[0] == "list":
            opts = dict(w.split("=") for w in words[2:])
            key, scene = int(words[1]), opts.get("scene", "both")
            ax, ay = (int(v) for v in opts.get("anchor", "0,0").split(","))
            cur = dict(key=key, title=int(opts.get("title", -1)), frame=int(opts.get("frame", 1)),
                       wrap=int(opts.get("wrap", 0)), height=int(opts.get("height", 0)),
                       ax=ax, ay=ay, items=[], rows=[])
            for s in (("1", "2") if scene == "both" else (scene,)):
                assert (key, s) not in lists, "list %d scene %s twice" % (key, s)
                lists[key, s] = cur
        elif words[0] == "item":
            opts = dict(w.split("=") for w in words[2:])
            pad = [int(v) for v in opts["pad"].split(",")] if "pad" in opts else None
            cur["items"].append((int(words[1]), int(opts.get("mode", 0)), pad))
        elif words[0] == "row":
            cur["rows"].append([int(v) for v in words[1].split(",")])
        else:
            raise ValueError(line)
    return defaults, lists


def read_units():
    units = []
    for line in lines("units.txt"):
        words = line.split()
        name = " ".join(w for w in words if not w.lstrip("-").isdigit())
        nums = [int(w) for w in words if w.lstrip("-").isdigit()]
        assert len(nums) == 16, line
        units.append(dict(name=name, moves=nums[0], cls=nums[1], arm=nums[2], atk=nums[3:5],
                          ab=nums[5:7], pow=nums[7], str=nums[8], cost=nums[9], up=nums[10:16]))
    assert len(units) == 29
    return units


def read_weapons():
    rows = []
    for line in lines("weapons.txt"):
        nums = [int(w) for w in line.split("#")[0].split()]
        assert nums[0] == len(rows) + 1, line
        rows.append(dict(max=nums[1], min=nums[2], flags=nums[3:5], dmg=nums[5:9]))
    return rows


def read_terrain():
    types = []
    for line in lines("terrain.txt"):
        w = line.split()
        assert int(w[0]) == len(types), line
        types.append(dict(name=w[1], letter=w[2], layers=[int(v) for v in w[3:14]],
                          colour=int(w[14], 16)))
    return types


def read_layouts():
    layouts, cur = {}, None
    for line in lines("layouts.txt"):
        if line.startswith("layout "):
            cur = layouts[line.split()[1]] = []
        else:
            cur.append(line.strip())
    for name, rows in layouts.items():
        assert all(len(r) == len(rows[0]) for r in rows), name
    return layouts


def read_missions():
    sides, missions = {}, []
    for line in lines("missions.txt"):
        if line.startswith("side "):
            head, name, tail = line.split('"')
            key = head.split()[1]
            sides[key] = dict(name=name, heraldry=[int(v) for v in tail.split()])
        elif line.startswith("mission "):
            parts = [p.strip() for p in line.split("|")]
            w = parts[0].split()
            m = dict(script=int(w[1]), map=int(w[2]), side=w[3], layout=w[4], turns=int(w[5]),
                     goal=int(w[6]), deploy=int(w[7]),
                     rewards=[] if w[8] == "-" else [int(v) for v in w[8].split(",")],
                     give=int(w[9]),
                     player=[] if parts[1] == "-" else [int(v) for v in parts[1].split()],
                     enemy=[int(v) for v in parts[2].split()], reinforce=None)
            if len(parts) > 3:
                turn, kinds = parts[3].split(":")
                m["reinforce"] = (int(turn), [int(v) for v in kinds.split()])
            missions.append(m)
        else:
            raise ValueError(line)
    return sides, missions


# ================================================================================================
# Text resources

STRING_SLOTS = 1044          # GameController.getString allocates 1044 slots


def build_strings(table):
    """5004: short N; N x int offset (from the end of the table); UTF-8 text, no terminators."""
    w, text, offsets = Writer(), bytearray(), []
    for sid in range(STRING_SLOTS):
        offsets.append(len(text))
        text += table.get(sid, "").encode("utf-8")
    w.short(STRING_SLOTS)
    for off in offsets:
        w.int(off)
    return bytes(w.buf + text)


MENU_KEYS = 304              # keys up to 303 are opened (GameScreen port 303)


def build_menu(scene, defaults, lists):
    """5005 / 5009: short count; count x short offset (from the end of the table); records."""
    records = []
    for key in range(MENU_KEYS):
        spec = lists.get((key, scene))
        if spec is None:
            spec = dict(key=key, title=-1, frame=1, wrap=0, height=0, ax=0, ay=0, items=[],
                        rows=[defaults[scene]])
        record = Writer()
        # h0 = 0: a text list (not an icon list), also picks the normal frame images
        record.short(0)
        # h1 type (= key), h2 title, h3 frame, h4 wrap, h5, h6 height dp, h7, h8, h9 h10 align,
        # h11 anchor x, h12 anchor y
        for v in (key, spec["title"], spec["frame"], spec["wrap"], 0, spec["height"], 0, 0,
                  0, 0, spec["ax"], spec["ay"]):
            record.short(v)
        record.short(len(spec["items"]))
        for _ in spec["items"]:
            record.short(0)                      # per-entry offsets, skipped by the reader
        for text_id, mode, pad in spec["items"]:
            # e0 line count (0; 1 would be an empty slot, 2 builds an entry too), e1 text, e2 mode, e3, e4
            for v in (0, text_id, mode, 0, 0):
                record.short(v)
            record.short(1 if pad else 0)
            for v in pad or ():
                record.short(v)
        record.short(len(spec["rows"]))
        for row in spec["rows"]:
            for v in row:
                record.short(v)
        records.append(bytes(record.buf))
    w, body = Writer(), bytearray()
    w.short(MENU_KEYS)
    for rec in records:
        assert len(body) < 32768
        w.short(len(body))
        body += rec
    return bytes(w.buf + body)


def build_units(units, weapons, terrain):
    """5010: unit records (Unit.load), weapon table (Unit.loadAttackTypes), terrain table."""
    w = Writer()
    w.short(len(units))
    for u in units:
        w.name(u["name"])
        for v in (u["moves"], u["cls"], u["arm"], u["atk"][0], u["atk"][1], u["ab"][0],
                  u["ab"][1], u["pow"], u["str"]):
            w.byte(v)
        w.byte(-1).byte(0)                  # evolvesTo none, evolveLevel
        w.byte(1)                           # hasWeapon
        w.byte(0).byte(0).byte(0)           # three skipped bytes
        w.short(u["cost"])
        for _ in range(3):
            w.short(-1)                     # three empty action lists
        for v in u["up"]:
            w.byte(v)
    # weapon table: short columns (armour classes), short rows (attack types 1..n)
    w.short(4).short(len(weapons))
    for wp in weapons:
        w.byte(wp["max"]).byte(wp["min"]).byte(wp["flags"][0]).byte(wp["flags"][1])
        for d in wp["dmg"]:
            w.short(d)
    # terrain table (TileMap.loadLayers): no tile strip, colours instead
    w.short(0).short(64).short(len(terrain)).short(11)
    for layer in range(11):
        for t in terrain:
            w.byte(t["layers"][layer])
    for t in terrain:
        w.int(t["colour"])
    return bytes(w.buf)


# ================================================================================================
# Levels and maps

ARG_COUNTS = [5, 2, 3, 4, 2, 3, 2, 3, 2, 2, 2, 3]     # Level.argCounts: arguments per opcode
PLAYER_NAME = "Royal Army"


def layout_cells(rows, mark):
    return [(x, y) for y, row in enumerate(rows) for x, c in enumerate(row) if c == mark]


def build_map(rows, terrain):
    """Map: short width; short height; terrain type per cell; tile frame per cell."""
    letter = {t["letter"]: i for i, t in enumerate(terrain)}
    for mark in "PERD":
        letter[mark] = 0
    cells = [letter[c] for row in rows for c in row]
    w = Writer()
    w.short(len(rows[0])).short(len(rows))
    for c in cells:
        w.byte(c)
    for c in cells:
        w.byte(c)                           # tile frame = terrain type (no tile strip)
    return bytes(w.buf)


def build_level(m, sides, rows):
    """Level script (game/Level, read in the constructor's fixed order)."""
    side = sides[m["side"]]
    p_cells, e_cells = layout_cells(rows, "P"), layout_cells(rows, "E")
    r_cells, d_cells = layout_cells(rows, "R"), layout_cells(rows, "D")
    assert len(m["player"]) <= len(p_cells), m
    assert len(m["enemy"]) <= len(e_cells), m
    if m["reinforce"]:
        assert len(m["reinforce"][1]) <= len(r_cells), m
    if m["deploy"]:
        assert d_cells, m
    width, height = len(rows[0]), len(rows)
    w = Writer()
    # header: type 0 (Eliminate), turns per player, points (set from the deploy points in play),
    # reward list, rewards handed out, random pick
    w.short(0).short(m["turns"]).short(0)
    w.short(len(m["rewards"]))
    for reward in m["rewards"]:
        w.short(reward)
    w.short(m["give"]).short(0)
    # sides: one per side. name, player slot, deploy points, colour, extra, objective string id
    w.byte(2)
    w.name(PLAYER_NAME).byte(0).short(m["deploy"]).int(0x3050FF).int(0).short(m["goal"])
    w.name(side["name"]).byte(1).short(0).int(0xFF4040).int(0).short(901)
    # players: one per player slot. name, side, symbol colour, background colour, symbol type,
    # background type, kingdom (slot 0 is overwritten from the player's profile)
    w.byte(2)
    w.name(PLAYER_NAME).byte(0).byte(3).byte(8).byte(42).byte(0).byte(0)
    sym_colour, bg_colour, sym, bg, kingdom = side["heraldry"]
    w.name(side["name"]).byte(1).byte(sym_colour).byte(bg_colour).byte(sym).byte(bg).byte(kingdom)
    # unit rows used by opcode 0: (kind, player slot, label ""), one per kind and slot in use
    stats = []
    placed = [(k, 0, c) for k, c in zip(m["player"], p_cells)]
    placed += [(k, 1, c) for k, c in zip(m["enemy"], e_cells)]
    later = [(k, 1, c) for k, c in zip(m["reinforce"][1], r_cells)] if m["reinforce"] else []
    for k, slot, _ in placed + later:
        if (k, slot) not in stats:
            stats.append((k, slot))
    w.short(len(stats))
    for k, slot in stats:
        w.byte(k).byte(slot).name("")
    # side 0 sequences: the start chain, then the focus, win and loss steps, then reinforcements
    seqs = []

    def chain(units, focus):
        for k, slot, (cx, cy) in units:
            seqs.append([0, cx, cy, stats.index((k, slot)), slot, len(seqs) + 1])
        seqs.append([2, focus[0], focus[1], -1])

    chain(placed, p_cells[0] if m["player"] else d_cells[0])
    win = len(seqs)
    seqs.append([2, p_cells[0][0] if m["player"] else d_cells[0][0],
                 p_cells[0][1] if m["player"] else d_cells[0][1], -1])
    loss = len(seqs)
    seqs.append([2, e_cells[0][0], e_cells[0][1], -1])
    # bonus missions (GameScreen missionType 3) run no setup script (slot 1): their armies come in with
    # the battle's start script (slot 2)
    events = [(2 if m["script"] >= 5500 else 1, [0]), (4, [win]), (5, [loss])]
    if later:
        events.append((0, [m["reinforce"][0], 1, len(seqs)]))
        chain(later, r_cells[0])
    w.short(len(events))
    for kind, args in events:
        w.short(kind)
        for a in args:
            w.short(a)
    w.short(len(seqs))
    for s in seqs:
        assert len(s) == ARG_COUNTS[s[0]] + 1
        for v in s:
            w.short(v)
    # side 1: no events and no sequences (a side-1 script would make the game ask for a side)
    w.short(0).short(0)
    # regions: deployment cells and start cells of each player slot (formation -1 = none)
    regions = [(0, c) for c in d_cells + p_cells] + [(1, c) for c in e_cells + r_cells]
    w.short(len(regions))
    for slot, (cx, cy) in regions:
        w.byte(-1).byte(slot).short(cx).short(cy)
    w.short(0)                              # no path block
    w.short(0).short(0)                     # no spawn points, no exit points
    assert all(0 <= c[0] < width and 0 <= c[1] < height for _, c in regions)
    return bytes(w.buf)


# ================================================================================================
# Images

KEY_A = 0x00D40B            # GameController.themeColorKeysA[0]: becomes the symbol colour
KEY_B = 0x0015FF            # GameController.themeColorKeysB[0]: becomes the background colour

FRAME_BROWN = 0x5A3A1E      # list frames (normal)
FRAME_GREEN = 0x2E5A2E      # list frames (selected style)


def hue(i, n, s=0.75, v=0.9):
    """A colour from an even spread of hues, for telling n things apart."""
    h = (i * 360.0 / n) % 360
    c = v * s
    xx = c * (1 - abs((h / 60.0) % 2 - 1))
    r, g, b = [(c, xx, 0), (xx, c, 0), (0, c, xx), (0, xx, c), (xx, 0, c), (c, 0, xx)][int(h // 60)]
    m = v - c
    return (int((r + m) * 255) << 16) | (int((g + m) * 255) << 8) | int((b + m) * 255)


KIND_COLOURS = [hue(k, 29) for k in range(29)]


def unit_frame(c, kind, x0, size=64):
    """A unit: a circle in the side colour (recoloured per side) and a square in the kind's colour."""
    c.circle(x0 + size // 2, size // 2, size // 2 - 4, KEY_B)
    c.rect(x0 + size // 2 - 12, size // 2 - 12, 24, 24, KIND_COLOURS[kind])


DIGITS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111",
          "101101111001001", "111100111001111", "111100111101111", "111001001001001",
          "111101111101111", "111101111001111"]
GLYPH_CELL = 8               # each digit cell of the team font image: 6 px glyph + 2 px gap


def team_font():
    """6112: digits 0-9 (3x5 dots drawn 2x), ink in palette entry 0 (Level.loadMapImage)."""
    ink = 0xFFFFFF
    c = Canvas(GLYPH_CELL * 10, 10)
    for d, bits in enumerate(DIGITS):
        for i, bit in enumerate(bits):
            if bit == "1":
                c.rect(d * GLYPH_CELL + (i % 3) * 2, (i // 3) * 2, 2, 2, ink)
    return c.png(ink_first=ink)


def glyph_table():
    """6111: short N; N x {short width + 1, short source x}; -1 = no glyph (width of glyph 34)."""
    w = Writer()
    w.short(256)
    for ch in range(256):
        if ord("0") <= ch <= ord("9"):
            w.short(GLYPH_CELL + 1).short((ch - ord("0")) * GLYPH_CELL)
        else:
            w.short(5).short(-1)
    return bytes(w.buf)


MAP_REGIONS = [  # MenuScreen2.baseRegionX/baseRegionY/baseRegionWidth/baseRegionHeight: x, y, w, h per region
    (430, 400, 268, 297), (200, 494, 243, 280), (292, 684, 289, 284), (594, 584, 219, 174),
    (18, 330, 183, 283), (130, 945, 270, 390), (130, 6, 400, 270), (666, 8, 334, 372)]
REGION_COLOURS = [0xE8D9A0, 0xCFE3A6, 0xF0C9A0, 0xD9E8C0, 0xE6C8D8, 0xF3E3B3, 0xC9DDE8, 0xDCCFB8]
SEA = 0x3A6EA5


def menu_map(sx, sy, w, h):
    """6500 / 6501: the region rectangles in the image's own pixels, region 0 drawn on top."""
    c = Canvas(w, h, SEA)
    for r in range(7, -1, -1):
        x, y, rw, rh = MAP_REGIONS[r]
        c.rect(int(x * sx), int(y * sy), int(rw * sx), int(rh * sy), REGION_COLOURS[r])
    return c.png()


CURSOR_STATES = [0xFFA000, 0xFF8000, 0xFF8000, 0xFF8000, 0xFF8000, 0xFFEB3B, 0xFFEB3B,
                 0x40E040, 0x40E0E0]   # TileMap.mapState 0..8: 5 plain, 1-4 path, 7 placing, 8 view


def shield_part(kind, n):
    """Heraldry layers drawn by GameController.drawPortrait on a 163 x 223 canvas at (47, 59)."""
    if kind == "background":   # 6201 + background type: the shield, in the background colour
        c = Canvas(70, 90)
        if n % 2 == 0:
            c.rect(0, 0, 70 - 2 * (n // 2), 90 - 2 * (n // 2), KEY_B)
        else:
            c.circle(35, 45, 35 - n // 2, KEY_B)
    elif kind == "symbol":     # 6301 + symbol type: the symbol, in the symbol colour
        c = Canvas(70, 90)
        r = 8 + (n % 7) * 3
        if n % 2 == 0:
            c.circle(35, 45, r, KEY_A)
        else:
            c.rect(35 - r, 45 - r, 2 * r, 2 * r, KEY_A)
    else:                      # 6401 + kingdom: a bar under the shield, drawn at an offset
        xs = [9, 42, 42, 47, 47, 44, 47, 47, 47][n]
        ys = [9, 42, 45, 33, 55, 55, 59, 58, 55][n]
        c = Canvas(xs + 70, ys + 120)
        c.rect(5 + xs, 96 + ys, 60, 18, hue(n, 9, 0.6, 0.8))
    return c.png()


def images():
    """Every image entry of ros.dat: id -> PNG bytes."""
    img = {}
    # --- list frames (MenuScreen.initMenu) -----------------------------------------------------
    # 5007: three square buttons in a row: 0 back (red), 1 select (green), 2 spare (grey)
    img[5007] = strip(3, 48, 48, lambda c, f, x: c.circle(x + 24, 24, 21,
                                                           [0xC62828, 0x2E7D32, 0x757575][f])).png()
    img[5029] = Canvas(128, 32, FRAME_BROWN).png()          # 4 corner frames of 32 x 32
    for i in (5030, 5031, 5034, 5035):                      # edge tiles
        img[i] = Canvas(32, 32, FRAME_BROWN).png()
    img[5043] = Canvas(128, 32, FRAME_GREEN).png()
    for i in (15043, 15044, 15045, 15046):
        img[i] = Canvas(32, 32, FRAME_GREEN).png()
    img[5019] = Canvas(24, 24).circle(12, 12, 11, 0xEF6C00).png()     # left / right arrows
    img[5020] = Canvas(24, 24).rect(2, 2, 20, 20, 0x1565C0).png()     # top
    img[5021] = Canvas(24, 24).rect(2, 2, 20, 20, 0x6A1B9A).png()     # bottom
    img[5022] = Canvas(12, 24, 0x4E342E).png()                        # scroll thumb
    img[5023] = Canvas(24, 24).rect(2, 2, 20, 20, 0xF9A825).png()     # selected
    # --- map screen (MenuScreen2.show / render) -------------------------------------------------
    img[5014] = Canvas(64, 64).circle(32, 32, 30, 0xFAFAFA).png()     # speech bubble
    img[5050] = Canvas(64, 64, 0xBCAAA4).png()                        # mission frame
    img[5042] = Canvas(32, 32).circle(16, 16, 15, 0xFF7043).png()     # centring arrow
    collectible_colours = [0xFFD54F, 0x90A4AE, 0xE53935, 0x8D6E63, 0x4FC3F7, 0xAB47BC]
    img[5032] = strip(6, 52, 52, lambda c, f, x: c.circle(x + 26, 26, 22, collectible_colours[f])).png()
    img[5049] = Canvas(64, 72).rect(6, 6, 52, 60, 0xC9A227).png()     # merchant
    img[5036] = strip(6, 52, 52, lambda c, f, x: c.rect(x + 8, 8, 36, 36, hue(f, 6))).png()
    img[5052] = strip(13, 52, 52, lambda c, f, x: c.circle(x + 26, 26, 20, hue(f, 13, 0.5))).png()
    img[5037] = strip(17, 52, 52, lambda c, f, x: c.rect(x + 10, 10, 32, 32, hue(f, 17, 0.6))).png()
    img[6500] = menu_map(1.0, 1.0, 1000, 1340)
    img[6501] = menu_map(400.0 / 700.0, 0.5102764, 571, 684)
    img[6515] = Canvas(32, 32).rect(4, 2, 24, 28, 0xFFC107).png()     # flag of a won region
    img[6522] = Canvas(10, 10, 0xFFFFFF).png()                        # chevron
    # --- fonts and cursor (GameController.initFonts) --------------------------------------------
    img[5044] = strip(36, 12, 12, lambda c, f, x: c.rect(x, 0, 12, 12, CURSOR_STATES[f // 4])).png()
    img[6526] = strip(2, 64, 64, lambda c, f, x: c.circle(x + 32, 32, 28,
                                                           [0x1E88E5, 0xE53935][f])).png()
    img[6112] = team_font()
    # --- units (palette images: GameController.recolorTheme) ------------------------------------
    img[5038] = strip(29, 64, 64, lambda c, f, x: unit_frame(c, f, x)).png()
    img[5039] = Canvas(64, 64).circle(32, 32, 28, KEY_B).png()
    for kind in range(29):
        # 7000 + 3 kind + 0/1/2: walk, action and special strips; 96 px wide gives one frame
        # for every frame width the loader uses (64/72 and 88/96). The walk strip holds the four
        # frames Unit.getFrameIndex cycles through while walking (72 px wide for kind 8).
        c = Canvas(96, 64)
        unit_frame(c, kind, 0)
        fw = 72 if kind == 8 else 64
        img[7000 + 3 * kind] = strip(4, fw, 64, lambda w, f, x: unit_frame(w, kind, x + (fw - 64) // 2)).png()
        for part in (1, 2):
            img[7000 + 3 * kind + part] = c.png()
    # --- heraldry (GameController.drawPortrait) --------------------------------------------------
    for n in range(9):
        img[6201 + n] = shield_part("background", n)
        img[6401 + n] = shield_part("kingdom", n)
    for n in range(57):
        img[6301 + n] = shield_part("symbol", n)
    return img


def battle_sprites():
    """5017: short n; n x int size; n x {short frame width; short frame height; PNG}."""
    frames = [Canvas(32, 32).circle(16, 16, 12 + i % 4, hue(i, 31, 0.8, 1.0)).png()
              for i in range(31)]
    w = Writer()
    w.short(len(frames))
    for f in frames:
        w.int(len(f) + 4)
    for f in frames:
        w.short(32).short(32)
        w.buf += f
    return bytes(w.buf)


def plain_assets():
    """PNG files in assets/ read by name (GameController.getImage, SaveFiles.openAsset)."""
    return {
        "button0.png": Canvas(200, 60, 0xE6D3A3).png(),           # normal state
        "button1.png": Canvas(200, 60, 0xF5D76E).png(),           # pressed state
        "arrow_right.png": Canvas(64, 64).circle(32, 32, 30, 0xE07020).png(),
        "heraldry_shadow.png": Canvas(163, 223, 0x303030).png(),  # Sprite.createBlank's size
    }


# ================================================================================================
# Sounds

SOUND_IDS = [25, 734, 58, 91, 763, 114, 144, 178, 212, 245, 279, 313, 334, 356, 388, 420, 453,
             480, 507, 0, 536, 593, 620, 647, 788, 566, 674, 701, 815, 878]   # loadAudioTable


def tone(freq, rate=8000, seconds=0.12):
    """Canonical 44-byte WAV header, mono 16-bit PCM, then the samples and nothing after them."""
    n = int(rate * seconds)
    fade = rate // 100
    samples = bytearray()
    for i in range(n):
        env = min(1.0, i / fade, (n - 1 - i) / fade)
        samples += struct.pack("<h", int(8000 * env * math.sin(2 * math.pi * freq * i / rate)))
    head = b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVE"
    head += b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
    head += b"data" + struct.pack("<I", len(samples))
    return head + bytes(samples)


# ================================================================================================
# Resource pack (libs/framework/PackedResources)

def pack(entries):
    """int count; count x {int id; int type << 24 | offset; int size}; data. Type 0 = raw;
    type 1 = zlib data then the int size unpacked, used where it saves a quarter or more.
    Entries with equal bytes share one copy."""
    data, where = bytearray(), {}
    index = []
    for rid in sorted(entries):
        blob = entries[rid]
        if blob not in where:
            z = zlib.compress(blob, 9) + struct.pack("<i", len(blob))
            stored = (1, z) if len(z) * 4 <= len(blob) * 3 else (0, blob)
            where[blob] = (stored[0], len(data), len(stored[1]))
            data += stored[1]
        kind, off, size = where[blob]
        assert off < 1 << 24
        index.append((rid, kind << 24 | off, size))
    w = Writer()
    w.int(len(index))
    for rid, off, size in index:
        w.int(rid).int(off).int(size)
    assert len(w.buf) <= 100 * 1024        # the whole index comes in the first 100 KB read
    return bytes(w.buf + data)


# ================================================================================================
# Read-back checks: the same reads as the Java code, on the files just written

class Reader:
    """libs.framework.DataReader."""

    def __init__(self, data):
        self.data, self.pos = data, 0

    def byte(self):
        v = struct.unpack_from("<b", self.data, self.pos)[0]
        self.pos += 1
        return v

    def short(self):
        v = struct.unpack_from("<h", self.data, self.pos)[0]
        self.pos += 2
        return v

    def int(self):
        v = struct.unpack_from("<i", self.data, self.pos)[0]
        self.pos += 4
        return v

    def chars(self):
        n = self.byte()
        s = self.data[self.pos:self.pos + n].decode("latin-1")
        self.pos += n
        return s

    def left(self):
        return len(self.data) - self.pos


def unpack(blob):
    """PackedResources: the index, then readEntry for every id."""
    r = Reader(blob)
    count = r.int()
    index = [(r.int(), r.int(), r.int()) for _ in range(count)]
    base = 4 + 12 * count
    out = {}
    for rid, packed, size in index:
        start = base + (packed & 0xFFFFFF)
        assert start + size <= len(blob)
        out[rid] = blob[start:start + size]
        if (packed >> 24) & 0xFF == 1:
            out[rid] = zlib.decompress(out[rid][:-4])
            assert len(out[rid]) == struct.unpack("<i", blob[start + size - 4:start + size])[0]
    return out


def get_string(res, sid):
    """GameController.getString."""
    if sid == 194:
        return " " * 10
    r = Reader(res[5004])
    n = r.short()
    offsets = [r.int() for _ in range(n)] + [0] * (1044 - n)
    base = 2 + 4 * n
    length = offsets[sid + 1] - offsets[sid] if sid < 1043 else len(res[5004]) - offsets[sid]
    if length <= 0:
        return ""
    return res[5004][base + offsets[sid]:base + offsets[sid] + length].decode("utf-8")


def load_menu(blob, key):
    """MenuLoader.loadItem."""
    r = Reader(blob)
    count = r.short()
    offsets = [r.short() for _ in range(count)]
    assert key < count
    r.pos = 2 * count + 2 + offsets[key]
    h = [r.short()]
    assert h[0] == 0
    h += [r.short() for _ in range(12)]
    n = r.short()
    for _ in range(n):
        r.short()
    items = []
    for _ in range(n):
        e = [r.short() for _ in range(5)]
        assert e[0] not in (1, 2)
        pad = [r.short() for _ in range(4)] if r.short() > 0 else None
        items.append((e, pad))
    rows = [[r.short() for _ in range(4)] for _ in range(r.short())]
    return h, items, rows


def check_png(blob, palette_image=False):
    """Chunk CRCs, IDAT size, and for palette images PngDecoder's byte scans."""
    assert blob[:8] == b"\x89PNG\r\n\x1a\n"
    p, chunks = 8, {}
    while p < len(blob):
        n = struct.unpack_from(">I", blob, p)[0]
        kind, data = blob[p + 4:p + 8], blob[p + 8:p + 8 + n]
        assert struct.unpack_from(">I", blob, p + 8 + n)[0] == zlib.crc32(kind + data) & 0xFFFFFFFF
        chunks[kind] = (p, data)
        p += 12 + n
    w, h = struct.unpack(">II", chunks[b"IHDR"][1][:8])
    assert len(zlib.decompress(chunks[b"IDAT"][1])) == h * (w + 1)
    if palette_image:
        plte_at, plte = chunks[b"PLTE"]
        # decodeWithPalette: the first "PLTE" in the file must be the chunk type
        assert blob.find(b"PLTE") == plte_at + 4
        # readPalette: from the palette data, the first known chunk name ends the palette
        names = [s.encode() for s in ("IHDR PLTE IDAT IEND cHRM gAMA iCCP sBIT sRGB bKGD hIST "
                                      "tRNS pHYs sPLT tIME iTXt tEXt zTXt").split()]
        start = plte_at + 8
        i = start
        while blob[i:i + 4] not in names:
            i += 1
        assert i - start - 8 == len(plte), "palette scan stops early"
    return w, h, chunks


def palette_of(blob):
    plte = check_png(blob, True)[2][b"PLTE"][1]
    return [int.from_bytes(plte[i:i + 3], "big") for i in range(0, len(plte), 3)]


def read_level(res, sid, terrain):
    """Level(game, id, board) in its fixed order; returns what the checks need."""
    r = Reader(res[sid])
    lv = dict(type=r.short(), turns=r.short(), points=r.short())
    lv["rewards"] = [r.short() for _ in range(r.short())]
    lv["give"], lv["random"] = r.short(), r.short() != 0
    sides = []
    for _ in range(r.byte()):
        sides.append(dict(name=r.chars(), player=r.byte(), deploy=r.short(), colour=r.int(),
                          extra=r.int(), goal=r.short()))
    players = []
    for _ in range(r.byte()):
        players.append(dict(name=r.chars(), side=r.byte(), sym_colour=r.byte(), bg_colour=r.byte(),
                            sym_type=r.byte(), bg_type=r.byte(), kingdom=r.byte()))
    stats = [(r.byte(), r.byte(), r.chars()) for _ in range(r.short())]
    scripts = []
    for side in range(2):
        events = []
        for _ in range(r.short()):
            t = r.short()
            events.append((t, [r.short() for _ in range(3 if t in (0, 6, 8, 9) else
                                                          2 if t == 7 else 1)]))
        seqs = []
        for _ in range(r.short()):
            op = r.short()
            seqs.append([op] + [r.short() for _ in range(ARG_COUNTS[op])])
        scripts.append((events, seqs))
    regions = [(r.byte(), r.byte(), r.short(), r.short()) for _ in range(r.short())]
    assert r.short() == 0 and r.short() == 0 and r.short() == 0 and r.left() == 0
    lv.update(sides=sides, players=players, stats=stats, scripts=scripts, regions=regions)
    return lv


def check_level(res, sid, mid, terrain, units):
    lv = read_level(res, sid, terrain)
    # the briefing's Level(game, id) reads the same header and sides
    assert len(lv["sides"]) == 2 and len(lv["players"]) == 2
    assert lv["sides"][0]["player"] == 0 and lv["sides"][1]["player"] == 1
    assert get_string(res, lv["sides"][0]["goal"]) and get_string(res, lv["sides"][1]["goal"])
    assert lv["turns"] > 0 and lv["give"] <= len(lv["rewards"])
    for reward in lv["rewards"]:
        assert 0 <= reward < 29 or 100 <= reward < 106
    for p in lv["players"]:
        assert 0 <= p["side"] < 2 and 0 <= p["sym_colour"] < 10 and 0 <= p["bg_colour"] < 10
        assert 0 <= p["sym_type"] < 57 and 0 <= p["bg_type"] < 9 and 0 <= p["kingdom"] < 10
    for kind, slot, _ in lv["stats"]:
        assert 0 <= kind < 29 and 0 <= slot < 2
    # map (TileMap.loadMap)
    m = Reader(res[mid])
    w, h = m.short(), m.short()
    cells = [m.byte() for _ in range(w * h)]
    tiles = [m.byte() for _ in range(w * h)]
    assert m.left() == 0 and all(0 <= c < len(terrain) for c in cells + tiles)
    events, seqs = lv["scripts"][0]
    assert lv["scripts"][1] == ([], [])       # no side-1 script: no side question
    slots = {}
    for t, args in events:
        assert t in (0, 1, 2, 4, 5)
        slots[t] = args[-1]
        assert 0 <= args[-1] < len(seqs)
    assert (2 if sid >= 5500 else 1) in slots and 4 in slots and 5 in slots
    for s in seqs:
        assert s[-1] == -1 or 0 <= s[-1] < len(seqs)
        if s[0] == 0:
            x, y, row, live = s[1:5]
            kind = lv["stats"][row][0]
            cls = units[kind]["cls"]
            assert 0 <= x < w and 0 <= y < h and live == lv["stats"][row][1]
            assert terrain[cells[y * w + x]]["layers"][5 + cls] > 0, (sid, x, y)
            assert (x, y) not in ((0, h - 1), (w - 1, h - 1))   # corners are rewritten
        elif s[0] == 2:
            assert 0 <= s[1] < w and 0 <= s[2] < h
    for _, slot, x, y in lv["regions"]:
        assert 0 <= slot < 2 and 0 <= x < w and 0 <= y < h
    if lv["sides"][0]["deploy"] > 0:
        assert any(slot == 0 for _, slot, _, _ in lv["regions"])
    return lv


# ================================================================================================

REQUIRED_STRINGS = ([52, 57, 80, 83, 85, 86, 87, 88, 89, 90, 148, 164, 209, 242, 243, 244, 424,
                     491, 489, 490, 612, 637, 639, 640, 641, 642, 648, 710, 711, 712, 713, 720]
                    + list(range(165, 192)) + list(range(264, 272)) + list(range(277, 280))
                    + [281 + 11 * r + i for r in range(8) for i in range(7)]
                    + list(range(439, 451)) + list(range(457, 461)) + list(range(494, 523))
                    + list(range(558, 587)) + list(range(632, 637)) + list(range(660, 684)))


def main():
    strings = read_strings()
    defaults, lists = read_menus()
    units, weapons, terrain = read_units(), read_weapons(), read_terrain()
    layouts = read_layouts()
    sides, missions = read_missions()

    res = {5004: build_strings(strings),
           5005: build_menu("1", defaults, lists),
           5009: build_menu("2", defaults, lists),
           5010: build_units(units, weapons, terrain),
           5017: battle_sprites(),
           6111: glyph_table()}
    res.update(images())
    for m in missions:
        res[m["script"]] = build_level(m, sides, layouts[m["layout"]])
        res[m["map"]] = build_map(layouts[m["layout"]], terrain)

    os.makedirs(OUT, exist_ok=True)
    files = {"ros.dat": pack(res),
             "audio.dat": pack({sid: tone(220 + 20 * i) for i, sid in enumerate(SOUND_IDS)})}
    files.update(plain_assets())
    for name, blob in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(blob)
    if not os.path.exists(FONT):
        sys.exit("missing %s: apt-get install -y fonts-dejavu-core" % FONT)
    shutil.copyfile(FONT, os.path.join(OUT, "font_title.ttf"))
    with open(FONT_LICENSE, encoding="utf-8") as f:
        licence = f.read()
    with open(os.path.join(OUT, "font_title.LICENSE"), "w", encoding="utf-8") as f:
        f.write("font_title.ttf is %s from Debian's fonts-dejavu-core, unmodified.\n"
                "Its copyright and licence (%s) follow.\n\n%s"
                % (os.path.basename(FONT), FONT_LICENSE, licence))

    verify(strings, lists, units, weapons, terrain, missions)


def verify(strings, lists, units, weapons, terrain, missions):
    def read(name):
        with open(os.path.join(OUT, name), "rb") as f:
            return f.read()

    res = unpack(read("ros.dat"))
    # strings
    for sid, text in strings.items():
        assert get_string(res, sid) == text, sid
    for sid in REQUIRED_STRINGS:
        assert get_string(res, sid), "string %d is used by the code but empty" % sid
    # menu lists: every key opens; entries name non-empty strings (1042 is the blank one)
    for rid in (5005, 5009):
        for key in range(MENU_KEYS):
            h, items, rows = load_menu(res[rid], key)
            assert h[1] == key
            assert h[2] == -1 or get_string(res, h[2])
            for e, pad in items:
                assert e[1] == 1042 or get_string(res, e[1]), (rid, key, e)
    for key, need in ((8, 4), (36, 3), (53, 4), (54, 4), (57, 1)):
        assert len(load_menu(res[5005], key)[1]) >= need
    for key, need in ((2, 2), (9, 5), (22, 4), (39, 1), (45, 1)):
        assert len(load_menu(res[5009], key)[1]) >= need
    # units, weapon table, terrain table (Unit.load, Unit.loadAttackTypes, TileMap.loadLayers)
    r = Reader(res[5010])
    n = r.short()
    assert n == 29
    for k in range(n):
        name = r.chars()
        stats = [r.byte() for _ in range(15)]
        cost = r.short()
        for _ in range(3):
            assert r.short() == -1
        upgrades = [r.byte() for _ in range(6)]
        assert name == units[k]["name"] and cost == units[k]["cost"]
        assert stats[2] < 4 and all(a == -1 or 1 <= a <= 29 for a in stats[3:5])
        assert all(0 <= u < 29 for u in upgrades)
    cols, rows_ = r.short(), r.short()
    for _ in range(rows_):
        mx, mn = r.byte(), r.byte()
        r.byte(), r.byte()
        assert 1 <= mn <= mx
        for _ in range(cols):
            r.short()
    tile_set, frame_w, types, layers = r.short(), r.short(), r.short(), r.short()
    assert tile_set == 0 and types == len(terrain) and layers >= 6
    table = [[r.byte() for _ in range(types)] for _ in range(layers)]
    colours = [r.int() for _ in range(types)]
    assert r.left() == 0 and all(0 <= table[3][t] < cols for t in range(types))
    # battle sprites (GameScreen.loadSprites): at least 31 frames, frame width <= image width
    r = Reader(res[5017])
    count = r.short()
    sizes = [r.int() for _ in range(count)]
    assert count >= 31
    for s in sizes:
        fw, fh = r.short(), r.short()
        blob = r.data[r.pos:r.pos + s - 4]
        r.pos += s - 4
        assert check_png(blob)[0] >= fw
    assert r.left() == 0
    # team font: glyphs inside the image
    r = Reader(res[6111])
    glyphs = [(r.short() - 1, r.short()) for _ in range(r.short())]
    font_w = check_png(res[6112], True)[0]
    assert len(glyphs) == 256 and glyphs[34][1] == -1
    assert all(src == -1 or src + width <= font_w for width, src in glyphs)
    # images
    need = {5007: (144, 48), 5029: (128, 32), 5032: (312, 52), 5038: (29 * 64, 64),
            5049: (64, 72), 5036: (6 * 52, 52), 5052: (13 * 52, 52), 5037: (17 * 52, 52),
            5044: (36 * 12, 12), 6526: (128, 64), 6500: (1000, 1340), 6501: (571, 684)}
    palette_ids = ([5038, 5039, 6112] + list(range(6201, 6210)) + list(range(6301, 6358))
                   + list(range(6401, 6410)) + list(range(7000, 7087)))
    for rid in (5007, 5014, 5019, 5020, 5021, 5022, 5023, 5029, 5030, 5031, 5032, 5034, 5035,
                5036, 5037, 5042, 5043, 5044, 5049, 5050, 5052, 6500, 6501, 6515, 6522, 6526,
                15043, 15044, 15045, 15046):
        size = check_png(res[rid])[:2]
        assert need.get(rid, size) == size, rid
    for rid in palette_ids:
        pal = palette_of(res[rid])
        if 7000 <= rid or rid in (5038, 5039) or 6201 <= rid <= 6209:
            assert KEY_B in pal, rid
        if 6301 <= rid <= 6357:
            assert KEY_A in pal, rid
    assert check_png(res[5038])[0] == 29 * 64
    for rid in range(7000, 7087):
        assert check_png(res[rid])[0] >= 96
    for x, y, w, h in MAP_REGIONS:
        assert x + w <= 1000 and y + h <= 1340
    # levels and maps of every mission the map screen offers
    offered = ([5700 + m for m in range(3)] + [5300 + i for i in range(24)]
               + [5500 + i for i in range(24)])
    by_script = {m["script"]: m for m in missions}
    assert sorted(by_script) == sorted(offered)
    for sid in offered:
        m = by_script[sid]
        expect = (sid - 5700 + 5800 if sid >= 5700 else sid - 5300 + 5400 if sid < 5500
                  else sid - 5500 + 5600)
        assert m["map"] == expect
        check_level(res, sid, m["map"], terrain, units)
    # sounds (WavPlayer.readHeader)
    sounds = unpack(read("audio.dat"))
    assert sorted(sounds) == sorted(SOUND_IDS)
    for blob in sounds.values():
        fmt, ch, rate = struct.unpack_from("<HHI", blob, 20)
        bits = struct.unpack_from("<H", blob, 34)[0]
        assert fmt == 1 and ch in (1, 2) and 8000 <= rate <= 48000 and bits in (8, 16)
        at = blob.find(b"data")
        assert struct.unpack_from("<i", blob, at + 4)[0] == len(blob) - at - 8 > 0
    for name in ("button0.png", "button1.png", "arrow_right.png", "heraldry_shadow.png"):
        check_png(read(name))
    print("ros.dat %d bytes, %d entries; audio.dat %d bytes, %d sounds; all checks passed"
          % (len(read("ros.dat")), len(res), len(read("audio.dat")), len(sounds)))


if __name__ == "__main__":
    main()
