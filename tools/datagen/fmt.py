"""Byte writers for the game's data formats (all little-endian)."""
import struct


def pack(entries):
    """Pack container: u16 n; u32 off[n+1]; data."""
    out = bytearray(struct.pack("<H", len(entries)))
    off = 0
    offs = []
    for e in entries:
        offs.append(off)
        off += len(e)
    offs.append(off)
    for o in offs:
        out += struct.pack("<I", o)
    for e in entries:
        out += bytes(e)
    return bytes(out)


def u8(v): return struct.pack("<B", v & 0xFF)
def s8(v): return struct.pack("<b", v)
def u16(v): return struct.pack("<H", v & 0xFFFF)
def s16(v): return struct.pack("<h", v)
def u32(v): return struct.pack("<I", v & 0xFFFFFFFF)


def sheet(modules, elements, frames, anims, palette=(0x00000000, 0xFF808080), rect_frames=True):
    """A sprite sheet in the layout SpriteSheet.loadSpriteData reads.

    modules:  list of (w, h, colour index)         image modules, I256 pixels of one colour
    elements: list of (module, ox, oy, flags)       frame elements
    frames:   list of (first element, element count, rects, bounds)
              rects = list of (x, y, w, h) (flag 0x8000), bounds = (x, y, w, h)
    anims:    list of lists of (frame id, time, ox, oy, flags)
    palette:  ARGB entries of the one palette
    """
    flags = 0x01000000 | (0x8000 if rect_frames else 0)
    b = bytearray(u16(0x05DF) + u32(flags))
    b += u16(len(modules))
    for (w, h, c) in modules:
        b += u8(0) + u8(w) + u8(h)
    b += u16(len(elements))
    for (m, ox, oy, fl) in elements:
        b += u8(m) + s8(ox) + s8(oy) + u8(fl)
    if rect_frames:
        allrects = [r for f in frames for r in f[2]]
        b += u16(len(allrects))
        for (x, y, w, h) in allrects:
            b += s8(x) + s8(y) + u8(w) + u8(h)
    b += u16(len(frames))
    for (first, count, rects, bounds) in frames:
        b += u8(count) + u16(first)
        if rect_frames:
            b += s8(len(rects))
    for (first, count, rects, bounds) in frames:
        x, y, w, h = bounds
        b += s8(x) + s8(y) + u8(w) + u8(h)
    steps = [s for a in anims for s in a]
    b += u16(len(steps))
    for (f, t, ox, oy, fl) in steps:
        b += u8(f) + u8(t) + s8(ox) + s8(oy) + u8(fl)
    b += u16(len(anims))
    first = 0
    for a in anims:
        b += u8(len(a)) + u16(first)
        first += len(a)
    # palettes and pixels
    pals = palette if isinstance(palette[0], (tuple, list)) else [palette]
    b += u16(0x8888) + u8(len(pals)) + u8(len(pals[0]))
    for pal in pals:
        for c in pal:
            b += u32(c)
    b += u16(0x5602)
    for (w, h, c) in modules:
        b += u16(w * h) + (c if isinstance(c, bytes) else bytes([c]) * (w * h))
    return bytes(b)


def font(cell, glyphs):
    """BitmapFont bytes: u16 count, s8 cell, u8 depth(1), then per glyph u16 char, u8 w, bitmap.

    glyphs: list of (char, width, rows) where rows[y][x] is 0/1 (row-major over width)."""
    b = bytearray(u16(len(glyphs)) + s8(cell) + u8(1))
    for (ch, w, rows) in glyphs:
        n = 1 + ((w * cell) >> 3)
        bits = bytearray(n)
        i = 0
        for y in range(cell):
            for x in range(w):
                if rows[y][x]:
                    bits[i >> 3] |= 1 << (i & 7)
                i += 1
        b += u16(ord(ch)) + u8(w) + bits
    return bytes(b)
