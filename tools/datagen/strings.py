"""Text table "/0": plain placeholder labels; ids whose content nothing tells hold their number."""
T = {}
T[1] = "Resume"; T[2] = "Options"; T[3] = "Help"; T[4] = "About"; T[9] = "Save"
T[10] = "Status"; T[21] = "Items"
T[7] = "Enable sound?"
T[8] = "Press any key"
T[11] = "HP "; T[12] = "MP "; T[14] = "Attack "; T[15] = "Defence "; T[16] = "Magic "
T[17] = "Speed "; T[18] = "Critical "; T[19] = "Dodge "; T[20] = "Block "
T[22] = "Selected"; T[23] = "Current"
T[30] = "5: equip  19: back"
T[34] = "(empty)"
for i in range(40, 49):
    T[i] = "Item %d\nItem %d description" % (i, i)
for i in range(54, 124):
    T[i] = "Perk text %d" % i
for i in range(124, 230):
    T[i] = "Item %d" % i
T[230] = "OK"; T[231] = "Back"
T[238] = "Choose a service"
T[239] = "Sound: "; T[240] = "On"; T[241] = "Off"
for i in range(243, 248):
    T[i] = "Enchant %d" % (i - 242)
T[260] = "This perk is locked"
T[261] = "About\nA placeholder text for this build.\nArt, text and levels are placeholders."
T[262] = "Help\n2/4/6/8 or arrows: move\n5: attack / OK\n1,3,7,9: skills\n*,#: potions\n0: companion\nRight soft key: menu"
T[264] = "Exit the game?"; T[265] = "Really exit? Progress is saved."
T[266] = "More games on the portal?"
T[267] = "Save the game?"
T[283] = "Time"
for i in range(284, 294):
    T[i] = "Tutorial %d" % (i - 283)
for i in range(324, 333):
    T[i] = "Sign %d" % i
for i in range(437, 514):
    T[i] = "Sign %d" % i
COUNT = 520


def table():
    import levels
    T.update(levels.TEXTS)
    return [(T.get(i, str(i))).encode("utf-8") for i in range(COUNT)]
