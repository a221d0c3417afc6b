"""Level data of archive "/5": tile layers (entries 1..5) and map-object records (entry 6 + cat).

Imported by the data generator. Exports:
  LAYER_ENTRIES  entries 1..5 of "/5" (shared by all 13 categories)
  OBJECTS        category -> bytes of entry 6 + category
  SCENE_RECTS    category -> one (x, y, w, h) per area of the world, the rooms' type-59 records first
                 (frame rects of the world-map scene frame 30 + cat of sheet "/3" e30)
  TEXTS          text id -> string that the records show (merge into "/0")
Run it ("python3 levels.py") to parse every entry back and check it against the code's rules.

All numbers below come from the code (Angles.5 loadMapObjects, Angles.6 createActor and
buildObjectGrid, Actor, Npc, PlayerCharacter.onEnter, Angles.7 dispatchCommand, Angles.10
applyScriptCommand); where the code leaves a field unread it is 0 ("plainest value").

Record layout (loadMapObjects): s8 n, then n x s16 LE; [0] type, [1] id, [2] x, [3] y (pixels,
world coordinates; createActor turns them into fixed point). Every actor record has at least 8
shorts (Npc reads script[5] of any attacker, the player included).

WORLD LAYOUT (pixels; every area is 320 high, top 0, bottom 320 > 288; the floor band that
pickups keep to is y 192..320; every object sits on the line y = 240):
  R_MAIN = (0, 0, 720, 320)       main room
  R_SIDE = (800, 0, 720, 320)     second room
  R_EXT  = (-320, 0, 1040, 320)   holds R_MAIN and its own part x -320..-1 (left of R_MAIN)
  R_FAR  = (1600, 0, 720, 320)    third room (layout B only)
Layout A (categories 0..6):  area 0 = R_MAIN, area 1 = R_SIDE, area 2 (last) = R_EXT
Layout B (categories 7..12): area 0 = R_SIDE, area 1 = R_FAR,  area 2 (last) = R_MAIN
Why: the loader sets areaIndex = hoverIndex, which is 0 for a new game, the stage list, the town
timer and Continue, but is the left world's last area index (2) when the player takes the last
exit of a world (PlayerCharacter ~1586, nextCategories chain 0->2->1, 3->8, ..., 8..12->1). So in
layout A the last area R_EXT also contains the player start: the player is inside the current
area on both paths (objects go to the FIRST area that contains them, so everything in R_MAIN
belongs to area 0; in area 2 only the part left of x = 0 has objects: exit E4). Categories 7..12
start in the last area (runLoadingSteps step 22: areaIndex = areaPoints.length - 1), so in
layout B the main room is area 2.
All categories have 3 areas (<= 4, the smallest slotFlags row; <= 30 for mapObjects/visited).

EXITS (type per level group: 61 in cats 0,1,2,7,12; 52 in 3,8; 71 in 4,9; 81 in 5,10; 78 in 6,11).
Fields: [5] side, [6] 1 = open from the start, [7] 0, [8] target area, [9] target exit id,
[10..13] trigger box relative to the exit: (-16, -48, 32, 96), i.e. x-16..x+16, y-48..y+48.
The player walks into the box (no key). Arrival with target side 0: x = target x + 36
(= -16 + 32 + ImageTables.sizes[0] 20); side 2: x = target x - 34 (= -16 - sizes[2] 18); y
unchanged (all areas share y 0..320).
Side 0 is a door on an area's left edge, walked into leftwards; side 2 one on the right edge,
walked into rightwards. A door leads to a target of the other side, so the player comes out
beside the target, still walking away from it (a key held through a door carries him on), and
the arrival point never overlaps the target's own box.
  Layout A (the way through a world: right through area 0 to E1, right through area 1 to E3):
    E1 id 11  area 0  at (712, 240), side 2 -> area 1 exit 12; arrive (860, y). At 712, not 696,
              so that the town's point 28 (680) can be touched without touching the door.
    E2 id 12  area 1  at (824, 240)   -> area 0 exit 11; arrive (678, y)
    E3 id 13  area 1  at (1496, 240), side 2 -> area 2 exit 14. area 2 is the last area: outside
              the town this loads the next world (nextCategories), entered at area 2 = R_EXT with
              the player at that category's start (360, 240). In the town: arrive (-260, y).
    E4 id 14  area 2  at (-296, 240)  -> area 0 exit 11; arrive (678, y)
  Layout B (only when LATE_EXITS is True, see there; its doors predate the pairing rule above
  and need the same change before the check passes):
    E1 id 11  area 2 (main) at (24, 240)   -> area 0 exit 12; arrive (860, y)
    E2 id 12  area 0  at (824, 240)        -> area 1 exit 13; arrive (1660, y)
    E3 id 13  area 1  at (1624, 240)       -> area 2 exit 11 = last area: loads the next world
Side 0/2 exits get their decoration partner (type + 1) from loadMapObjects.

CONTENT PER CATEGORY (ids are script[1]; every id is unique in its category)
  Battle rooms, categories 0, 2, 3, 4, 5, 6 in area 0 (R_MAIN) and 8, 9, 10, 11 in area 2
  (R_MAIN); same positions everywhere:
    player (type 0, id 1)        (360, 240)
    pick-up 101 (id 51)          (120, 240)  +5 to abilityCharges[0] (walk left to it; pick-ups
                                             within 100 px drift to the player, at 5 px taken)
    pick-up 105 (id 52)          (200, 240)  +1 HP potion, abilityCharges[4]
                                 (no animation until a state is set: createActor sets none for
                                 101..106, so they are collected but not drawn)
    enemy type 2 (id 21)         (480, 240)  120 px right of the start (Npc, melee)
    enemy type 2 (id 22)         (600, 240)
    helper type 3 (id 75)        (400, 240), categories below 7 (Angles.camera, as in the town):
                                 when the player falls (state 60) it plays states 13 and 19,
                                 whose effect sets Angles.setDelay; at 0 the player stands up
    gate 67 (id 31)              box x 656..704, y 192..304; enemies 21, 22; event 41. When both
                                 enemies are down (health 0 or state 60) and the player's hit box
                                 touches the box, it runs scene event 41 once and goes to state 90.
    scene event 66 (id 41)       slot/run-once flag 0, order 0, runs text command 42
    text 65 (id 42)              kind 0: dialog text SCENE_TEXT_ID (514), one page; key 5 reveals,
                                 key 5 again closes
    scene step 66 (id 43)        slot 0, tick 1, no commands: ends the event (bars go away) on the
                                 tick after the dialog is closed
  Category 4 also, in area 1 (R_SIDE): lever 74 (id 61) at (1040, 240), script[4] = 25 (starts
    in state 1: key 5 while touching x-15..x+15, y-5..y+5 gives counter 0 +1 and state 0; key 5
    again gives it back and state 1); boss 75 (id 62) at (1280, 240) (Angles.boss; the player
    mounts it with key 5 within x-35..x+35, y-15..y+5); rails 73 (ids 63..73) at x 1280..1440
    every 16 px, y 240, script[4] = 22 (straight, Npc.updateSpecial): the mounted cart, facing 0,
    rolls 8 px a frame while the point 8 px ahead lies in a rail's box, then turns round and lets
    the player off. Category 9 has the same lever in its area 0 (R_SIDE) at (1040, 240), no boss
    (only category 4 uses Angles.boss).
  Category 5 also: teleporter 83 (id 64) in area 0 at (280, 240), switch ids [6..8] -1 (so
    Actor.checkNearby puts it in state 1 at once), to area 1 id 65, box [11..14] (-16, -48, 32,
    96); its target, teleporter 83 (id 65) in area 1 at (1100, 240), has target area -1 (inert).
    Walking left from the start into the box puts the player at (1100, 239) in area 1.
  Categories 7 and 12 (actor group 7 holds only type 8, which buildObjectGrid always puts in area
    20): no enemies; the gate lists no enemies (-1) and opens at once. Player, pick-ups, gate,
    scene as above, in area 2 (R_MAIN).
  Town, category 1 (group 3: shop points and sign; no enemy sheets):
    area 0 (R_MAIN): player (id 1) (360, 240); E1; NPC point 25 (id 71) (200, 240),
      NPC point 26 (id 72) (520, 240), NPC point 28 (id 73) (680, 240): key 5 while the
      point's hit box touches the player's opens screen 16 with currentLevel = type;
      helper type 3 (id 75) (400, 240): Angles.camera; key 0 (id 6) sends it through state 15,
      which opens the world map (screen 15), and key 0 there closes it.
    area 1 (R_SIDE): E2; E3 (to area 2, no world change in the town); sign 30 (id 74) at
      (1040, 240), script[4] = 8 = animation: GlyphTables.signEntries[8 - 3] = {10, 0} ->
      signTable row 0 col 2 = 40 -> key 5 shows text 284 + 40 = 324;
      gate 67 (id 31) box x 1200..1248, y 192..304, no enemies -> scene event 41 (text 514).
    area 2 (R_EXT): E4.
    area 3 (R_FAR): empty; the world map (updateMenuScene) marks 4 town areas (textBuffers[1]).
Sprite groups used (resources-plan section 2): 0 (player, pick-ups via slot 25), the level
group (exits, lever, boss) and the actor group (enemies 2: group 2; points 25/26/28 and sign 30:
group 3). Type 67, 59, 65, 66 need no sheet.
"""
import struct

TILE = 16
ROWS = 20                      # 320 px
R_MAIN = (0, 0, 720, 320)
R_SIDE = (800, 0, 720, 320)
R_EXT = (-320, 0, 1040, 320)
R_FAR = (1600, 0, 720, 320)
COLS = max(r[2] for r in (R_MAIN, R_SIDE, R_EXT, R_FAR)) // TILE   # 65: the largest area

# Exits in categories 7..12 make createActor crash as the code stands: exit types take their
# animation from GameDataTables.exitActions[categoryIndex] (Actor.mapActionCode), which has
# rows for categories 0..6 only. Set True once that table (or its index) covers 7..12.
LATE_EXITS = False

SCENE_TEXT_ID = 514
# "%up-%%in-%%1-%" (Angles.parseTextCommands): the upper portrait slides in with icon 1; the
# text box shows only while a portrait plays (updateDialogText).
TEXTS = {SCENE_TEXT_ID: "%up-%%in-%%1-%The way is clear."}

LEVEL_GROUP = [12, 12, 12, 13, 14, 15, 16, 12, 13, 14, 15, 16, 12]   # levelSpriteGroups
ACTOR_GROUP = [2, 3, 2, 2, 2, 2, 2, 7, 2, 2, 2, 2, 7]                # levelExtraSpriteGroups
EXIT_TYPE = {12: 61, 13: 52, 14: 71, 15: 81, 16: 78}                 # per level group
WORLD_NEXT = [2, 1, 1, 8, 9, 10, 11, 12, 1, 1, 1, 1, 1]              # ItemConfig.nextCategories

Y = 240                  # the line every object stands on
EXIT_BOX = (-16, -48, 32, 96)


# ---- record builders (field lists; see the module comment for meanings) ----

def area(k, rect):
    x, y, w, h = rect
    return [59, 900 + k, x, y, k, w, h]


def actor(t, ident, x, y, f4=0):
    # [4] is the animation for 30/74 (and the layer for 107..111); unread for the others here.
    return [t, ident, x, y, f4, 0, 0, 0]


def exit_(t, ident, x, y, side, target_area, target_id):
    return [t, ident, x, y, 0, side, 1, 0, target_area, target_id] + list(EXIT_BOX)


def teleporter(ident, x, y, target_area, target_id):
    # [6..8] ids of the switches that must be in state 1 (none), [11..14] box relative to x, y.
    return [83, ident, x, y, 0, 0, -1, -1, -1, target_area, target_id] + list(EXIT_BOX)


def gate(ident, x, y, w, h, enemies, event):
    # [4] must be 0 (Actor.runEvent); [10], [11] are unread.
    e = list(enemies) + [-1] * (3 - len(enemies))
    return [67, ident, x, y, 0, w, h] + e + [0, 0, event]


def scene(ident, slot, order, chain):
    return [66, ident, 0, 0, slot, order] + list(chain) + [-1] * (10 - len(chain))


def text(ident, text_id):
    # applyScriptCommand reads [4..7]: kind 0 (dialog), first page, last page, unused.
    return [65, ident, 0, 0, 0, text_id, text_id, 0]


def encode(records):
    out = bytearray()
    for r in records:
        assert 0 < len(r) < 128
        out += struct.pack("<b", len(r))
        for v in r:
            out += struct.pack("<h", v)
    return bytes(out)


# ---- levels ----

def main_room(cat, with_enemies):
    """Start, pick-ups, enemies, gate and scene event in R_MAIN."""
    recs = [actor(0, 1, 360, Y),
            actor(101, 51, 120, Y),
            actor(105, 52, 200, Y)]
    enemies = []
    if with_enemies:
        recs += [actor(2, 21, 480, Y), actor(2, 22, 600, Y)]
        enemies = [21, 22]
    recs += [gate(31, 656, 192, 48, 112, enemies, 41)]
    if cat < 7:
        recs += [actor(3, 75, 400, Y)]
    return recs


def scene_records():
    return [scene(41, 0, 0, [42]), text(42, SCENE_TEXT_ID), scene(43, 0, 1, [])]


def build(cat):
    ex = EXIT_TYPE[LEVEL_GROUP[cat]]
    recs = []
    if cat <= 6:
        recs += [area(0, R_MAIN), area(1, R_SIDE), area(2, R_EXT)]
        if cat == 1:
            recs += [area(3, R_FAR)]     # the town has 4 areas (Angles.textBuffers[1])
            recs += [actor(0, 1, 360, Y),
                     actor(25, 71, 200, Y), actor(26, 72, 520, Y), actor(28, 73, 680, Y),
                     actor(30, 74, 1040, Y, 8),
                     actor(3, 75, 400, Y),
                     gate(31, 1200, 192, 48, 112, [], 41)]
        else:
            recs += main_room(cat, True)
        if cat == 4:
            recs += [actor(74, 61, 1040, Y, 25), actor(75, 62, 1280, Y)]
            recs += [actor(73, 63 + k, 1280 + 16 * k, Y, 22) for k in range(11)]
        if cat == 5:
            recs += [teleporter(64, 280, Y, 1, 65), teleporter(65, 1100, Y, -1, -1)]
        recs += [exit_(ex, 11, 712, Y, 2, 1, 12),
                 exit_(ex, 12, 824, Y, 0, 0, 11),
                 exit_(ex, 13, 1496, Y, 2, 2, 14),
                 exit_(ex, 14, -296, Y, 0, 0, 11)]
    else:
        recs += [area(0, R_SIDE), area(1, R_FAR), area(2, R_MAIN)]
        recs += main_room(cat, ACTOR_GROUP[cat] == 2)
        if cat == 9:
            recs += [actor(74, 61, 1040, Y, 25)]
        if LATE_EXITS:
            recs += [exit_(ex, 11, 24, Y, 0, 0, 12),
                     exit_(ex, 12, 824, Y, 0, 1, 13),
                     exit_(ex, 13, 1624, Y, 0, 2, 11)]
    recs += scene_records()
    return recs


RECORDS = {cat: build(cat) for cat in range(13)}
OBJECTS = {cat: encode(RECORDS[cat]) for cat in range(13)}

# World-map scene frame rects (frame rect format: s8 x, s8 y, u8 w, u8 h), one per area of the
# world in area order. Worlds 0..6 have as many areas as their row of Angles.textBuffers
# (buildOptionList marks each but the current one), more than the rooms placed here; the first
# rects stand for these rooms. Plain markers, ten in a row.
WORLD_AREAS = [21, 4, 21, 16, 30, 16, 22] + [3] * 6
SCENE_RECTS = {cat: [(-100 + 20 * (k % 10), -40 + 20 * (k // 10), 16, 16) for k in range(WORLD_AREAS[cat])]
               for cat in range(13)}


# ---- tile layers ----

def _collision():
    """Layer 0: 1 = solid. Border (row 0, row 19, col 0, last col) plus two 2x2 blocks high up
    (rows 3-4, cols 10-11 and 30-31, y 48..79), away from the floor band and every object.
    The right edge of the 720-wide areas is their area bound (resolveWalls), not a tile column,
    because the one layer also serves the 1040-wide R_EXT."""
    m = bytearray(COLS * ROWS)
    for r in range(ROWS):
        for c in range(COLS):
            if r in (0, ROWS - 1) or c in (0, COLS - 1):
                m[r * COLS + c] = 1
    for c0 in (10, 30):
        for r in (3, 4):
            for c in (c0, c0 + 1):
                m[r * COLS + c] = 1
    return bytes(m)


COLLISION = _collision()
_TILE_DATA = struct.pack("<HH", COLS, ROWS)
LAYER_ENTRIES = [
    _TILE_DATA,                 # 1: tileData of layer 0
    COLLISION,                  # 2: mapBytes of layer 0 (0 free, 1 solid)
    _TILE_DATA,                 # 3: tileData of layer 1
    COLLISION,                  # 4: mapBytes of layer 1 = module of /2 e0 (0 floor, 1 wall)
    bytes(COLS * ROWS),         # 5: flagData of layer 1 (no transforms)
]


# ---- check: parse back like loadMapObjects and test the code's rules ----

def parse(data):
    recs, pos = [], 0
    while pos < len(data):
        n = struct.unpack_from("<b", data, pos)[0]
        pos += 1
        recs.append([struct.unpack_from("<h", data, pos + 2 * k)[0] for k in range(n)])
        pos += 2 * n
    return recs


EXIT_TYPES = (52, 61, 71, 78, 81)
PARTNER = {52: (53, {0: (17, -55), 2: (-17, -55)}), 61: (62, {0: (49, -46), 2: (-49, -46)}),
           71: (72, {0: (49, -46), 2: (-49, -46)}), 81: (82, {0: (0, 0), 2: (0, 0)}),
           78: (79, {0: (52, -35), 2: (-52, -35)})}
NPC_TYPES = {1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 75}
ENEMY_TYPES = {1, 4, 2, 8, 9, 10, 11, 12, 13, 89, 109, 14, 15, 19, 17, 16, 18, 5, 20, 21, 22, 6, 7}
# createActor: type -> (group, offset) of its sheet; None = no sheet
SHEET = {0: (0, 0), 1: (4, 0), 2: (2, 0), 3: (0, 1), 4: (8, 0), 5: (9, 0), 6: (11, 0),
         7: (10, 0), 8: (7, 0), 9: (2, 1), 10: (2, 1), 11: (2, 4), 12: (2, 2), 13: (2, 3),
         14: (4, 1), 15: (4, 2), 16: (5, 0), 17: (5, 0), 18: (5, 0), 19: (5, 1), 20: (6, 0),
         21: (6, 1), 22: (6, 2), 24: (3, 0), 25: (3, 0), 26: (3, 0), 27: (3, 0), 28: (3, 0),
         30: (3, 1), 52: (13, 2), 53: (13, 2), 54: (13, 3), 56: (13, 5), 57: (13, 6), 59: None,
         60: (12, 2), 61: (12, 2), 62: (12, 2), 67: None, 70: (14, 1), 71: (14, 1), 72: (14, 1),
         73: (14, 1), 74: (14, 1), 75: (14, 1), 76: (16, 1), 78: (16, 1), 79: (16, 1),
         80: (15, 1), 81: (15, 1), 82: (15, 1), 83: (15, 1), 84: (15, 1), 88: (14, 2),
         92: (0, 30), 93: (3, 0), 94: (3, 0), 101: (0, 25), 102: (0, 25), 103: (0, 25),
         104: (0, 25), 105: (0, 25), 106: (0, 25), 111: (14, 1)}
CACHED = (63, 64, 65, 69)
# highest script index each type's readers use (+1)
NEEDS = {59: 7, 0: 6, 2: 6, 30: 5, 25: 2, 26: 2, 28: 4, 67: 13, 74: 5, 75: 2, 65: 8, 66: 16,
         101: 2, 105: 2}
for _t in EXIT_TYPES:
    NEEDS[_t] = 14
NEEDS[83] = 15
SIZES = [0, 32, 12, 5, 2, 3, 2, 3, 2, 1, 1, 1, 1, 3, 9, 3, 2]    # spriteGroupSizes
LEVEL_IDS = {12: range(3), 13: range(9), 14: range(3), 15: range(2), 16: range(2)}
ACTOR_IDS = {2: range(5), 3: range(2), 7: range(2)}
COMMON = [0, 5, 27, 4, 11, 1, 2, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
          25, 26, 28, 29, 30, 31, 3, 24]


def base(g):
    return sum(SIZES[:g + 1])


def loaded_slots(cat):
    s = set(range(32))              # /3: boot, menu, common, effect, extra lists
    if cat != 1:
        s |= {base(1) + i for i in range(12)}
    s |= {base(LEVEL_GROUP[cat]) + i for i in LEVEL_IDS[LEVEL_GROUP[cat]]}
    s |= {base(ACTOR_GROUP[cat]) + i for i in ACTOR_IDS[ACTOR_GROUP[cat]]}
    return s


def inside(rect, x, y):
    l, t, w, h = rect
    return l <= x <= l + w and t <= y <= t + h


def tile_free(rect, x, y):
    lx, ly = x - rect[0], y - rect[1]
    if not (0 <= lx < COLS * TILE and 0 <= ly < ROWS * TILE):
        return False
    return COLLISION[(ly // TILE) * COLS + lx // TILE] != 1


def boxes_touch(a, b):
    return a[0] < b[2] and b[0] < a[2] and a[1] < b[3] and b[1] < a[3]


# player hit boxes tried at arrival points: the universal placeholder's rect (0,0,100,60) and
# a small box around the feet; mirrored (x -> -x - w) when he arrives walking left (target side 2)
PLAYER_BOXES = [(0, 0, 100, 60), (-10, -8, 20, 8)]


def build_grid(cat, recs):
    """createActor + partners + buildObjectGrid; returns (rects, objects per area, cache)."""
    objs, cache, rects = [], {}, {}
    for r in recs:
        t = r[0]
        if t in CACHED or t == 66:
            assert r[1] not in cache, (cat, "cache id twice", r[1])
            cache[r[1]] = r
            continue
        if t in PARTNER and r[5] in (0, 2):
            pt, off = PARTNER[t]
            dx, dy = off[r[5]]
            objs.append([pt, r[1], r[2] + dx, r[3] + dy, 0])
        if t == 59:
            rects[r[4]] = tuple(r[2:4]) + tuple(r[5:7])
        else:
            objs.append(r)
    n = len(rects)
    assert sorted(rects) == list(range(n)), (cat, "area indices")
    grid = [[] for _ in range(n)]
    for o in objs:
        assert o[0] not in (8, 55, 56, 57, 58, 85, 86, 87), (cat, "type not placed by first area")
        for k in range(n):
            if inside(rects[k], o[2], o[3]):
                grid[k].append(o)
                break
        else:
            assert o[0] not in EXIT_TYPES + (0, 67, 75), (cat, "object outside every area", o)
    return [rects[k] for k in range(n)], grid, cache


def start_area_ok(cat, area_index):
    rects, grid, _ = build_grid(cat, RECORDS[cat])
    if cat >= 7:
        area_index = len(rects) - 1          # runLoadingSteps step 22
    p = [r for r in RECORDS[cat] if r[0] == 0][0]
    return inside(rects[area_index], p[2], p[3])


def check():
    report = []
    assert [len(e) for e in LAYER_ENTRIES] == [4, COLS * ROWS, 4, COLS * ROWS, COLS * ROWS]
    for cat in range(13):
        recs = parse(OBJECTS[cat])
        assert recs == RECORDS[cat], cat
        rects, grid, cache = build_grid(cat, recs)
        n = len(rects)
        assert 2 <= n <= 4 and n <= len(SCENE_RECTS[cat]), cat
        for r in rects:
            assert r[1] + r[3] > 288, (cat, "area bottom")
            assert r[2] <= COLS * TILE and r[3] <= ROWS * TILE, (cat, "layer smaller than area")
        slots = loaded_slots(cat)
        ids = {}
        players = [r for r in recs if r[0] == 0]
        assert len(players) == 1
        for k, objs in enumerate(grid):
            extra = {0: 3, 2: 3, 3: 3, 4: 8}.get(cat, 0)     # spawnForSlot ambient actors
            assert len(objs) + extra <= 55, (cat, k, "too many objects")
            for o in objs:
                t = o[0]
                assert len(o) >= NEEDS.get(t, 5), (cat, "record too short", o)
                if SHEET.get(t) is not None:
                    g, off = SHEET[t]
                    slot = off if g == 0 else base(g) + off
                    assert slot in slots, (cat, "sheet not loaded for type", t, slot)
                if t not in [p[0] for p in PARTNER.values()]:
                    assert o[1] not in ids, (cat, "id twice", o[1])
                    ids[o[1]] = o
                if t != 67:
                    assert tile_free(rects[k], o[2], o[3]), (cat, "object on a solid tile", o)
        # the walking line y = 240 is free from x+16 to right-16 in every area
        for r in rects:
            for x in range(r[0] + 16, r[0] + r[2] - 16):
                assert tile_free(r, x, Y), (cat, "solid on the walking line", r, x)
        # player
        p = players[0]
        assert p[1] not in [o[1] for o in sum(grid, []) if o[0] != 0]
        assert inside(rects[0 if cat < 7 else n - 1], p[2], p[3])
        # exits
        for k, objs in enumerate(grid):
            for e in [o for o in objs if o[0] in EXIT_TYPES]:
                assert e[6] == 1 and e[7] == 0 and e[5] in (0, 1, 2, 3)
                ta, tid = e[8], e[9]
                tgt = [o for o in grid[ta] if o[0] in EXIT_TYPES and o[1] == tid]
                assert tgt, (cat, "exit target missing", e)
                tgt = tgt[0]
                if ta == n - 1 and cat != 1:
                    nxt = WORLD_NEXT[cat]
                    assert start_area_ok(nxt, ta), (cat, "world chain arrival", nxt)
                    report.append("cat %d: exit %d (area %d) -> world %d area %d"
                                  % (cat, e[1], k, nxt, ta))
                    continue
                assert e[5] in (0, 2) and tgt[5] == 2 - e[5], (cat, "arrival walks back in", e, tgt)
                ax = tgt[2] + tgt[10] + tgt[12] + 20 if tgt[5] == 0 else tgt[2] + tgt[10] - 18
                ay = Y
                assert inside(rects[ta], ax, ay) and tile_free(rects[ta], ax, ay)
                tb = (tgt[2] + tgt[10], tgt[3] + tgt[11],
                      tgt[2] + tgt[10] + tgt[12], tgt[3] + tgt[11] + tgt[13])
                for bx, by, bw, bh in PLAYER_BOXES:
                    bx = bx if tgt[5] == 0 else -bx - bw
                    assert not boxes_touch(tb, (ax + bx, ay + by, ax + bx + bw, ay + by + bh)), \
                        (cat, "arrival inside the target's box", e)
                report.append("cat %d: exit %d (area %d) -> area %d at x %d"
                              % (cat, e[1], k, ta, ax))
        # gates and scene events
        for g in [o for o in sum(grid, []) if o[0] == 67]:
            assert g[4] == 0
            for eid in g[7:10]:
                if eid != -1:
                    assert eid in ids and ids[eid][0] in NPC_TYPES, (cat, "gate enemy", eid)
            ev = cache.get(g[12])
            assert ev is not None and ev[0] == 66 and ev[5] == 0, (cat, "gate event", g)
        for r in cache.values():
            if r[0] == 66:
                assert 0 <= r[4] < 8, (cat, "run-once flag index")
                for c in r[6:16]:
                    assert c == -1 or c in cache, (cat, "chain id", c)
            if r[0] == 65:
                assert r[4] == 0 and r[5] in TEXTS and r[6] == r[5]
        # per-category needs
        types = {o[0] for o in sum(grid, [])}
        if cat == 4:
            assert 75 in types, "category 4 reads Angles.boss without a null check"
        for o in sum(grid, []):
            if o[0] == 30:
                assert 3 <= o[4] <= 21, "sign animation - 3 indexes GlyphTables.signEntries"
            if o[0] == 74:
                assert o[4] in (23, 24, 25)
    # entry paths: new game (0, area 0), stage list (3..7, area 0), town (1, area 0)
    for cat, a in [(0, 0), (1, 0), (3, 0), (4, 0), (5, 0), (6, 0), (7, 0), (2, 0)]:
        assert start_area_ok(cat, a), (cat, a)
    return report


if __name__ == "__main__":
    for line in check():
        print(line)
    print("tile layer %dx%d; object entry sizes: %s"
          % (COLS, ROWS, {c: len(OBJECTS[c]) for c in range(13)}))
    print("OK")
