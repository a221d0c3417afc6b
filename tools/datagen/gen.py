#!/usr/bin/env python3
"""Writes the game's placeholder data files into src/main/resources (run from anywhere).

Needs python3 and a JDK (Glyphs.java renders the font's glyphs through AWT, with the
"WenQuanYi Micro Hei" font of Debian's fonts-wqy-microhei for the CJK characters of the code).
"""
import os
import subprocess
import sys

sys.path.insert(0, os.path.dirname(__file__))
from fmt import pack, sheet, font  # noqa: E402
import strings  # noqa: E402

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))
OUT = os.path.join(ROOT, "src/main/resources")

PAL = (0x00000000, 0xFF3060C0, 0xFFC03030, 0xFF30A040, 0xFFE0C020, 0xFF9040C0, 0xFF808080,
       0xFF404040, 0xFFE0E0E0, 0xFF205020, 0xFF806040)
BLUE, RED, GREEN, YELLOW, PURPLE, GREY, DARK, WHITE, FLOOR, BROWN = range(1, 11)


def box_sheet(w=0, h=0, colour=0, nmod=172, nframes=172, nanims=64, steps=1, time=2, rects=None,
              origin=(0, 0), extra_modules=None, frame_rects=None, elements_per_frame=1,
              labels=None, palettes=1):
    """One sheet: module 0 a w x h box (blank when colour 0), the other modules 1x1 blank.

    Every frame draws module 0 at origin; anim i steps through frame i (steps times)."""
    mods = [(max(w, 1), max(h, 1), colour)] + [(1, 1, 0)] * (nmod - 1)
    if extra_modules:
        for m, spec in extra_modules.items():
            mods[m] = spec
    elements = [(0, origin[0], origin[1], 0)] * elements_per_frame
    if rects is None:
        rects = [(0, 0, 100, 60)] * 8
    frames = []
    for f in range(nframes):
        r = frame_rects.get(f, rects) if frame_rects else rects
        frames.append((0, elements_per_frame, r, (origin[0], origin[1], max(w, 1), max(h, 1))))
    # labels: frame -> text drawn as a module of its own, centred on the frame position
    for f, text in (labels or {}).items():
        m = len(mods) - 1 - len(elements)
        lw, pix = label_pixels(text)
        mods[m] = (lw, 12, pix)
        elements.append((m, -lw // 2, -12, 0))
        frames[f] = (len(elements) - 1, 1, frames[f][2], (-lw // 2, -12, lw, 12))
    anims = [[(i % nframes, time, 0, 0, 0)] * steps for i in range(nanims)]
    return sheet(mods, elements, frames, anims, [PAL] * palettes)


GLYPHS = {}


def label_pixels(text):
    """Pixels (row-major palette indices) of text in the font's glyphs, white on transparent."""
    w = sum(GLYPHS[c][0] + 1 if c in GLYPHS else 6 for c in text)
    rows = [[0] * w for _ in range(12)]
    x = 0
    for c in text:
        if c not in GLYPHS:
            x += 6
            continue
        gw, g = GLYPHS[c]
        for y in range(12):
            for i in range(gw):
                if g[y][i]:
                    rows[y][x + i] = WHITE
        x += gw + 1
    return w, bytes(v for r in rows for v in r)


def actor(colour, w=16, h=24, steps=4):
    """An actor sheet: a coloured box standing on its position, body box 0 and reach box 1."""
    return box_sheet(w, h, colour, origin=(-w // 2, -h), steps=steps,
                     rects=[(-w // 2, -h, w, h), (-w // 2 - 12, -h - 4, w + 24, h + 8)])


def common():
    """/3: the 32 common sheets (slots 0..31)."""
    s = {}
    for i in range(32):
        s[i] = box_sheet()
    s[0] = actor(BLUE)                                  # player
    s[1] = actor(PURPLE, 12, 12)                        # type 3 actors, random picks
    # bursts and bullets; palette 1 is the alpha source of palette 0 (Angles.loadSprite)
    s[3] = box_sheet(6, 6, YELLOW, origin=(-3, -3), palettes=2)
    s[5] = box_sheet(nframes=172, nanims=64, labels=dict(zip(range(110, 117), (
        "New game", "Continue", "Options", "Help", "About", "Exit", "More games"))))  # menus
    s[9] = box_sheet(rects=[(0, 0, 120, 60)] * 8)       # dialog box; rect 0 is the text box
    s[14] = box_sheet(6, 8, WHITE, nframes=172, nanims=128)  # digits
    s[22] = box_sheet(nanims=64, steps=8)               # transition, 8 steps
    s[25] = box_sheet(10, 10, YELLOW, origin=(-5, -10), nanims=64,
                      rects=[(-5, -10, 10, 10), (-5, -10, 10, 10)])  # pick-ups
    # perk tree: frames 0..2 hold 10, 11 and 4 node rects and 40 elements
    s[28] = box_sheet(nmod=172, elements_per_frame=40,
                      frame_rects={0: [(0, 0, 20, 20)] * 10, 1: [(0, 0, 20, 20)] * 11,
                                   2: [(0, 0, 20, 20)] * 4})
    s[29] = box_sheet(8, 8, 0)                          # tiled overlay: module 0 8 px wide
    return s


def weapons():
    """/14: weapon sheets; the weapon animations run 40 steps (PlayerCharacter waits for 11..34)."""
    return [box_sheet(nanims=64, steps=40, time=1) if i < 4 else actor(WHITE, 8, 8)
            for i in range(12)]


def level_pack():
    """/4: sheets shared by the level and actor groups (ids 0..8)."""
    colours = [RED, GREEN, PURPLE, BROWN, GREY, RED, RED, GREEN, YELLOW]
    return [actor(c, 20, 24) for c in colours]


def tiles():
    """/2 entry 0: tile sheet, modules 0..7 of 16x16."""
    cols = [FLOOR, GREY, BROWN, DARK, GREEN, BLUE, RED, YELLOW]
    mods = [(16, 16, c) for c in cols] + [(1, 1, 0)] * 164
    return sheet(mods, [(0, 0, 0, 0)], [(0, 1, [(0, 0, 16, 16)], (0, 0, 16, 16))] * 8,
                 [[(0, 1, 0, 0, 0)]], PAL)


def scene_sheet(scene_rects):
    """Sheet 30: the world-map scene; frames 30..42 list one rect per area of each category."""
    fr = {30 + c: r for c, r in scene_rects.items()}
    return box_sheet(nanims=64, frame_rects=fr)


def glyphs(text):
    chars = sorted(set(c for c in text if ord(c) > 32 and c not in "\n\r"))
    import tempfile
    p = os.path.join(tempfile.mkdtemp(), "chars.txt")
    open(p, "w", encoding="utf-8").write("".join(chars))
    out = subprocess.run(["java", "-Djava.awt.headless=true", os.path.join(HERE, "Glyphs.java"), "12", p,
                          "WenQuanYi Micro Hei"], capture_output=True, text=True, check=True).stdout.split("\n")
    res = []
    i = 0
    while i < len(out) and out[i]:
        code, w = map(int, out[i].split())
        rows = [[int(ch) for ch in out[i + 1 + y]] for y in range(12)]
        res.append((chr(code), w, rows))
        i += 13
    return res


def code_literals():
    import glob, re
    t = ""
    for f in glob.glob(os.path.join(ROOT, "src/main/java/*.java")):
        t += open(f, encoding="utf-8").read()
    lits = re.findall(r'"((?:[^"\\\n]|\\.)*)"', t)
    out = []
    for l in lits:
        out.append(re.sub(r"\\u([0-9a-fA-F]{4})", lambda m: chr(int(m.group(1), 16)), l))
    return "".join(out)


def silence_wav():
    """A tenth of a second of silence, 8 kHz 8-bit mono."""
    import io
    import wave
    b = io.BytesIO()
    w = wave.open(b, "wb")
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(8000)
    w.writeframes(bytes([128]) * 800)
    w.close()
    return b.getvalue()


def write(name, data):
    with open(os.path.join(OUT, name.lstrip("/")), "wb") as f:
        f.write(data)


def main():
    import levels
    os.makedirs(OUT, exist_ok=True)
    text = strings.table()
    alltext = "".join(t.decode("utf-8") for t in text) + code_literals() + \
        "".join(chr(i) for i in range(33, 127))
    gl = glyphs(alltext)
    for ch, w, rows in gl:
        GLYPHS[ch] = (w, rows)
    c = common()
    c[30] = scene_sheet(levels.SCENE_RECTS)
    write("/3", pack([c[i] for i in range(32)]))
    write("/14", pack(weapons()))
    write("/4", pack(level_pack()))
    write("/2", pack([tiles()]))
    write("/5", pack([b""] + list(levels.LAYER_ENTRIES) + [levels.OBJECTS[k] for k in range(13)]))
    # logo: fonts[0] draws module 2 and plays anim 0 once; fonts[1] frame 0
    logo = box_sheet(100, 40, WHITE, origin=(-50, -20),
                     extra_modules={2: (100, 40, BLUE)}, steps=8, time=2)
    write("/37", pack([logo, box_sheet()]))
    write("/0", pack(text))
    write("/35", pack([font(12, gl)]))
    silence = silence_wav()
    write("/34", pack([silence] * 3))
    write("/1", pack([b""]))
    write("/36", pack([b"", b""]))
    for n in ("/20", "/21", "/22"):
        write(n, pack([b""] * 5))


if __name__ == "__main__":
    main()
