/*
 * Runs several menu screens as per-frame methods that read key presses through AppLifecycle,
 * change shared static state and then redraw the whole screen. updateEquipment runs a six-slot
 * equipment screen, updateShop2 builds and runs a scrolling purchase list, and updateTabs runs a
 * three-page perk tree. Small helpers turn sprite frame elements into rectangles and draw striped
 * panels, stat columns and wrapped text inside them. The screens share cursor2, count, busy and
 * the list fields, so each resets them when it leaves. Purchases and equipment changes end with
 * player.saveState, then saveGameData, then saveRecordData. initCursor must run before
 * initSprites, which does nothing while listCursor is null.
 */
import javax.microedition.lcdui.Image;

public class Angles
        extends AppLifecycle {
    public static Image backImage = null;
    public static int menuId;
    public static int subMode;
    static byte mode = 0;
    /**
     * Selected row in whichever list screen is active; each screen moves it freely on key presses
     * and then wraps it into range before drawing.
     */
    private static int cursor2;
    static Particle[] effectParticles;
    static int frameCount = 0;
    static int frameCounter = 0;
    static int animTimer2 = 0;
    /**
     * -1 means the equipment overview with six slots; 0 to 5 means that slot's item list is open,
     * and 5 is the suit slot, which is handled differently throughout updateEquipment.
     */
    static int category = -1;
    /**
     * True while the equipment comparison panel is shown; in that state updateEquipment only
     * reacts to key 19 (cancel) and keys 5/18 (apply).
     */
    static boolean confirming = false;
    /**
     * Purchase list built lazily by updateShop2, with room for 62 entries; null means it is
     * rebuilt on the next frame, so setting it back to null on exit forces a fresh list.
     */
    static short[][] tileGrid = (short[][]) null;
    /**
     * Number of filled entries at the front of tileGrid; also used as the modulus when the shop
     * cursor wraps.
     */
    static int sharedIndex = 0;
    /**
     * Index of the first of the five visible shop rows.
     */
    static int count = 0;
    /**
     * Current perk tree page; updateTabs lets it go out of range on a key press and wraps it back
     * into 0 to 2 on the same frame.
     */
    static byte phase = 0;
    /**
     * Selected node on the current perk page, or -1 while updateTabs is in page-browsing mode
     * (subMode 0).
     */
    static byte fadeTarget = -1;
    static Particle cursorSprite;
    /**
     * Accumulates frameDelta in updateTabs and is reset on every handled key, so it measures idle
     * time before a node description appears.
     */
    static int scrollOffset = 0;
    static Particle listCursor;
    static Particle clampScrollY;
    static Particle backupActor;
    static boolean bossActive;
    /**
     * Seven byte buffers indexed by categoryIndex; buildOptionList treats each zero entry as a
     * free index.
     */
    static byte[][] textBuffers = {new byte[21], new byte[4], new byte[21], new byte[16], new byte[30], new byte[16],
            new byte[22]};
    static int[] freeIndexes;
    static Particle backPanel;
    static SpriteSheet textFont = new SpriteSheet();
    static Particle activePanel;
    static int[] colorTable1 = {12176844, 362688, 1987704, 1130591, 729651};
    static int[] palette = {12176844, 942992, 1192779};
    static boolean musicOn = true;
    static PlayerCharacter player;
    /**
     * Sheet slots looked up by index: 5 holds menu frames, 28 the perk tree and 30 the list cursor
     * sprites.
     */
    static SpriteSheet[] sprites = new SpriteSheet[88];
    public static int categoryIndex = -1;
    public static int areaIndex = 0;
    public static int cheatIndex = 0;
    static int bufferedCount = 0;
    public static boolean dialogFlag = false;
    public static Actor[] buttons;
    public static int originX;
    public static int holdKey = 0;
    public static Particle menuSprite;
    static int cameraX;
    static boolean hasBackImage;
    static int cameraOffset;
    static int clipX;
    static int clipY;
    static boolean cursorReady = false;
    public static int choiceOffset;
    /**
     * While true, a key press dismisses the dialog text through clearDialogText instead of acting
     * on the screen.
     */
    static boolean busy = false;
    private static byte[] packedData;

    /**
     * Rebuilds the slot's item list every frame from the player's ability bits, handles one key
     * press, and then draws the overview, the item list or the comparison panel, depending on
     * category and confirming.
     */
    static void updateEquipment() {
        int itemCount = 0;
        // Up to six item ids; only the first itemCount entries are valid, and the rest stay -1.
        int[] itemIds = {-1, -1, -1, -1, -1, -1};
        if (Angles.category == -1) {
            // In the overview the six slots act as the list, so the cursor wraps over six
            // positions.
            itemCount = 6;
        } else if (Angles.category == 5) {
            itemCount = 4;
            for (int i = 0; i < itemCount; i++) {
                itemIds[i] = i;
            }
        } else {
            // Other slots list only the indices 0 to 4 whose ability bit is set, in order; for
            // example, bits 0 and 3 set give itemIds {0, 3, -1, ...} and itemCount 2.
            for (int i = 0; i < 5; i++) {
                if (Angles.player.hasAbilityBit(Angles.category, i)) {
                    itemIds[itemCount] = i;
                    itemCount++;
                }
            }
        }
        if (!Angles.confirming) {
            if (AppLifecycle.isKeyPressed(1)) {
                if (Angles.busy) {
                    clearDialogText();
                } else {
                    Angles.cursor2--;
                }
            } else if (AppLifecycle.isKeyPressed(2)) {
                if (Angles.busy) {
                    clearDialogText();
                } else {
                    Angles.cursor2++;
                }
            } else if (AppLifecycle.isKeyPressed(19)) {
                if (Angles.busy) {
                    clearDialogText();
                } else {
                    switch (Angles.category) {
                        case -1:
                            setMenuMode(Angles.menuId);
                            if (Angles.menuId == 7) {
                                if (Angles.categoryIndex == 1) {
                                    AppLifecycle.playSound("/34", 0, 2);
                                } else {
                                    AppLifecycle.playSound("/34", 0, 1);
                                }
                            }
                            break;
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            Angles.category = -1;
                            Angles.cursor2 = 0;
                            break;
                        default:
                            break;
                    }
                }
            } else if (!AppLifecycle.isKeyPressed(5) && !AppLifecycle.isKeyPressed(18)) {
                if (AppLifecycle.getKeyCode() != -1 && Angles.busy) {
                    clearDialogText();
                }
            } else if (Angles.busy) {
                clearDialogText();
            } else {
                switch (Angles.category) {
                    case -1:
                        // open the selected slot and collect its items
                        Angles.category = Angles.cursor2;
                        Angles.cursor2 = 0;
                        // The list is rebuilt right away so the cursor wrap and drawing later in
                        // this same frame use the slot's own item count, not the overview's six.
                        itemCount = 0;
                        if (Angles.category == 5) {
                            itemCount = 4;
                            for (int i = 0; i < itemCount; i++) {
                                itemIds[i] = i;
                            }
                            break;
                        }
                        for (int i = 0; i < 5; i++) {
                            if (Angles.player.hasAbilityBit(Angles.category, i)) {
                                itemIds[itemCount] = i;
                                itemCount++;
                            }
                        }
                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Confirming in an empty slot does nothing.
                        if (itemCount != 0) {
                            // Choosing the suit already worn shows a message instead of the
                            // comparison panel; a second press while it is shown only dismisses
                            // it.
                            if (itemIds[Angles.cursor2] == PlayerCharacter.currentSuit && 5 == Angles.category) {
                                if (Angles.busy) {
                                    clearDialogText();
                                    break;
                                }
                                setDialogText("\u4f60\u6b63\u5728\u4f7f\u7528\u8be5\u88c5\u5907 \n");
                                break;
                            }
                            Angles.confirming = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (AppLifecycle.isKeyPressed(19)) {
            Angles.confirming = false;
        } else if (AppLifecycle.isKeyPressed(5) || AppLifecycle.isKeyPressed(18)) {
            if (Angles.category == 5) {
                // release the sprites of the suit being replaced
                for (int i = 0; i < ItemConfig.suitSpriteIds[PlayerCharacter.currentSuit].length; i++) {
                    // Clearing these entries drops the outgoing suit's sprite sheets before
                    // currentSuit changes, because the indexes come from the old suit's row in
                    // suitSpriteIds.
                    if (Angles.sprites[ItemConfig.suitSpriteIds[PlayerCharacter.currentSuit][i] + spriteSlotOffset(1)] != null) {
                        Angles.sprites[ItemConfig.suitSpriteIds[PlayerCharacter.currentSuit][i] + spriteSlotOffset(1)] = null;
                    }
                }
                // The suit list is the identity list 0 to 3, so the cursor row is the suit id
                // itself.
                PlayerCharacter.currentSuit = (byte) Angles.cursor2;
            } else {
                int itemId = itemIds[Angles.cursor2];
                // Choosing the item that is already equipped unequips it by storing -1; any other
                // choice replaces the slot's item.
                if (Angles.player.equippedItems[ItemConfig.slotIndexes[Angles.category]] == itemId) {
                    Angles.player.equippedItems[ItemConfig.slotIndexes[Angles.category]] = -1;
                } else {
                    Angles.player.equippedItems[ItemConfig.slotIndexes[Angles.category]] = itemId;
                }
            }
            Angles.confirming = false;
            // The save order is player state first, then game data, then the record store.
            if (Angles.player != null) {
                Angles.player.saveState();
                saveGameData();
                saveRecordData();
            }
        }
        // Adding itemCount before the modulo makes stepping past the top land on the last row.
        // With four items, -1 becomes (−1+4)%4 = 3 and 4 becomes 0. An empty list pins the cursor
        // to 0, which also avoids a modulo by zero.
        if (itemCount == 0) {
            Angles.cursor2 = 0;
        } else {
            Angles.cursor2 = (Angles.cursor2 + itemCount) % itemCount;
        }
        drawBackdrop();
        Angles.sprites[5].paintFrame(AppLifecycle.graphics, 1, 0, 0, 0);
        if (Angles.category != -1) {
            if (Angles.confirming) {
                // Element 1 of frame 99 is the comparison panel, split into six rows: a header
                // row, stat rows, and the hint text in the last row.
                int[][] rects = getFrameRects(5, 99, 0);
                drawStripedPanel(rects[1][0], rects[1][1], rects[1][2], rects[1][3], 6);
                Angles.sprites[5].paintFrame(AppLifecycle.graphics, 99, 0, 0, 0);
                int rowHeight = rects[1][3] / 6;
                if (Angles.category == 5) {
                    // Builds one sentence naming the current suit and the selected suit, which is
                    // wrapped to the panel width and centred in the panel.
                    String text = new StringBuffer().append("\u5c06\\1").append(AppLifecycle.getText(ItemConfig.suitNameIds[PlayerCharacter.currentSuit]))
                            .append("\\0\u66ff\u6362\u4e3a\\1").append(AppLifecycle.getText(ItemConfig.suitNameIds[Angles.cursor2])).append("\\0").toString();
                    short[] lines = Angles.textFont.wrapText(text, rects[1][2] - 6, rects[1][3]);
                    Angles.textFont.drawWrappedLines(AppLifecycle.graphics, text, lines, rects[1][0] + rects[1][2] / 2, rects[1][1] + rects[1][3] / 2, 0, lines[0], 17);
                } else {
                    String currentLabel = AppLifecycle.getText(23);
                    Angles.textFont.drawString(AppLifecycle.graphics, currentLabel, rects[1][0] + rects[1][2] / 2, rects[1][1] + rowHeight / 2, 3);
                    String selectedLabel = AppLifecycle.getText(22);
                    Angles.textFont.drawString(AppLifecycle.graphics, selectedLabel, rects[1][0] + rects[1][2] / 2 + 60, rects[1][1] + rowHeight / 2, 3);
                    drawStatLabels(rects[1][0] + 20, rects[1][1], rects[1][2] - 6, rects[1][3]);
                    // The right column shows the selected item's stats only when it differs from
                    // what is equipped; the left column always shows the equipped item, if there
                    // is one.
                    if (Angles.player.equippedItems[ItemConfig.slotIndexes[Angles.category]] != itemIds[Angles.cursor2]) {
                        drawStatValues(rects[1][0] + rects[1][2] / 2 + 60, rects[1][1], rects[1][2] - 6, rects[1][3], itemIds[Angles.cursor2]);
                    }
                    int equipped = Angles.player.equippedItems[ItemConfig.slotIndexes[Angles.category]];
                    if (equipped != -1) {
                        drawStatValues(rects[1][0] + rects[1][2] / 2, rects[1][1], rects[1][2] - 6, rects[1][3], equipped);
                    }
                }
                String hint = AppLifecycle.getText(30);
                Angles.textFont.drawString(AppLifecycle.graphics, hint, rects[1][0] + rects[1][2] / 2, rects[1][1] + rects[1][3] - rowHeight / 2, 3);
            } else {
                // List mode uses frame 98: element 1 is a five-row list and element 2 is a
                // description box filled with a solid colour.
                int[][] rects = getFrameRects(5, 98, 0);
                drawStripedPanel(rects[1][0], rects[1][1], rects[1][2], rects[1][3], 5);
                fillColorRect(rects[2][0], rects[2][1], rects[2][2], rects[2][3], 2300443);
                Angles.sprites[5].paintFrame(AppLifecycle.graphics, 98, 0, 0, 0);
                int rowHeight = rects[1][3] / 5;
                for (int i = 0; i < itemCount; i++) {
                    String prefix = "";
                    String name;
                    if (Angles.category == 5) {
                        name = AppLifecycle.getText(ItemConfig.suitNameIds[i]);
                        if (itemIds[i] == PlayerCharacter.currentSuit) {
                            name = new StringBuffer().append(name).append("\uff08\u5f53\u524d\uff09").toString();
                        }
                    } else {
                        // Field 3 of an itemTable entry is the name text id; drawItemDescription
                        // reads field 4 for the description.
                        name = AppLifecycle.getText(GlyphTables.itemTable[Angles.category][itemIds[i]][3]);
                        if (itemIds[i] == Angles.player.equippedItems[ItemConfig.slotIndexes[Angles.category]]) {
                            name = new StringBuffer().append(name).append("\uff08\u5f53\u524d\uff09").toString();
                        }
                    }
                    if (i == Angles.cursor2) {
                        // Frame 57 is the cursor marker, drawn 10 pixels in from the list's left
                        // edge and moved down one row height per cursor step.
                        Angles.sprites[5].paintFrame(AppLifecycle.graphics, 57, rects[1][0] + 10, rects[1][1] + Angles.cursor2 * rowHeight + 20, 0);
                    }
                    Angles.textFont.drawString(AppLifecycle.graphics, name, rects[1][0] + rects[1][2] / 2, rects[1][1] + rowHeight / 2 + rowHeight * i, 3);
                }
                if (Angles.category == 5) {
                    String description = AppLifecycle.getText(ItemConfig.suitDescIds[Angles.cursor2]);
                    short[] lines = Angles.textFont.wrapText(description, rects[2][2] - 6, rects[2][3]);
                    Angles.textFont.drawWrappedLines(AppLifecycle.graphics, description, lines, rects[2][0] + rects[2][2] / 2, rects[2][1], 0, lines[0], 17);
                } else if (itemCount > 0) {
                    drawItemDescription(rects[2][0] + rects[2][2] / 2, rects[2][1], rects[2][2] - 6, rects[1][3], Angles.category, itemIds[Angles.cursor2]);
                }
            }
        } else {
            // The overview writes a name into elements 1 to 6 of frame 1: the worn suit is always
            // shown, and other slots are shown only when something is equipped.
            for (int i = 0; i < 6; i++) {
                if (i == 5) {
                    int[] rect = new int[4];
                    Angles.sprites[5].getFrameRect(1, i + 1, rect, 0);
                    String name = AppLifecycle.getText(ItemConfig.suitNameIds[PlayerCharacter.currentSuit]);
                    Angles.textFont.drawString(AppLifecycle.graphics, name, rect[0] + rect[2] / 2, rect[1] + rect[3] / 2, 3);
                } else if (Angles.player.equippedItems[ItemConfig.slotIndexes[i]] != -1) {
                    int[] rect = new int[4];
                    Angles.sprites[5].getFrameRect(1, i + 1, rect, 0);
                    String name = AppLifecycle.getText(GlyphTables.itemTable[i][Angles.player.equippedItems[ItemConfig.slotIndexes[i]]][3]);
                    Angles.textFont.drawString(AppLifecycle.graphics, name, rect[0] + rect[2] / 2, rect[1] + rect[3] / 2, 3);
                }
            }
            // Slot markers are 43 pixels apart starting at y 72; for example, slot 2 puts the
            // marker at 72 + 2 × 43 = 158.
            Angles.sprites[5].paintFrame(AppLifecycle.graphics, 57, 80, 72 + Angles.cursor2 * 43, 0);
        }
        drawDialogPanel();
        drawButtonLabels(230, 231);
    }

    /**
     * Returns one four-int rectangle per element of the given frame, read from sheet base +
     * offset; callers use each as x, y, width and height.
     */
    static int[][] getFrameRects(int base, int frame, int offset) {
        int elementCount = Angles.sprites[base + offset].getFrameElementCount(frame);
        int[][] rects = new int[elementCount][4];
        for (int i = 0; i < elementCount; i++) {
            Angles.sprites[base + offset].getFrameRect(frame, i, rects[i], 0);
        }
        return rects;
    }

    /**
     * Integer division leaves any remainder uncoloured by the stripes; for example, height 100
     * with 6 rows gives rowHeight 16, so the bottom 4 pixels keep the base fill.
     */
    static void drawStripedPanel(int x, int y, int width, int height, int rows) {
        int rowHeight = height / rows;
        fillColorRect(x, y, width, height, 1313805);
        for (int i = 0; i < rows; i++) {
            // Only odd rows get the second colour, over the base fill drawn across the whole
            // panel.
            if (i % 2 != 0) {
                fillColorRect(x, y + i * rowHeight, width, rowHeight, 2300443);
            }
        }
    }

    /**
     * Restores the previous colour afterwards, so callers that set a colour before calling keep
     * it.
     */
    static void fillColorRect(int x, int y, int width, int height, int color) {
        int previousColor = AppLifecycle.getColor();
        AppLifecycle.setColor(color);
        AppLifecycle.fillRect(x, y, width, height);
        AppLifecycle.setColor(previousColor);
    }

    static void drawItemDescription(int x, int y, int width, int height, int itemCategory, int item) {
        String text = AppLifecycle.getText(GlyphTables.itemTable[itemCategory][item][4]);
        short[] lines = Angles.textFont.wrapText(text, width, height);
        Angles.textFont.drawWrappedLines(AppLifecycle.graphics, text, lines, x, y, 0, lines[0], 17);
    }

    /**
     * Row 0 is left for the column headers, so labels start at row 1 of a six-row panel. Each
     * statRows entry is a pair {itemTable field index, label text id}.
     */
    static void drawStatLabels(int x, int y, int width, int height) {
        int[][] rows = ItemConfig.statRows[Angles.category];
        int rowHeight = height / 6;
        for (int i = 0; i < rows.length; i++) {
            String label = AppLifecycle.getText(rows[i][1]);
            Angles.textFont.drawString(AppLifecycle.graphics, label, x, y + rowHeight * (i + 1) + rowHeight / 2, 6);
        }
    }

    /**
     * Values come from the item's row under slotIndexes[category] and use the field index in each
     * statRows entry; every value except the last row gets a "+" prefix.
     */
    static void drawStatValues(int x, int y, int width, int height, int item) {
        int[][] rows = ItemConfig.statRows[Angles.category];
        int rowHeight = height / 6;
        for (int i = 0; i < rows.length; i++) {
            String value = new StringBuffer().append(i != rows.length - 1 ? "+" : "").append(GlyphTables.itemTable[ItemConfig.slotIndexes[Angles.category]][item][rows[i][0]])
                    .toString();
            Angles.textFont.drawString(AppLifecycle.graphics, value, x, y + rowHeight * (i + 1) + rowHeight / 2, 3);
        }
    }

    /**
     * Does the same as drawItemDescription, but takes the text id directly and wraps it into the
     * given box.
     */
    static void drawWrappedText(int x, int y, int width, int height, int textId) {
        String text = AppLifecycle.getText(textId);
        short[] lines = Angles.textFont.wrapText(text, width, height);
        Angles.textFont.drawWrappedLines(AppLifecycle.graphics, text, lines, x, y, 0, lines[0], 17);
    }

    /**
     * Shop screen: on the first frame it collects every item type below 10 that the player does
     * not own and whose requirements are met. It then scrolls a five-row window over that list and
     * buys the selected entry with the four ability charges.
     */
    static void updateShop2() {
        boolean exit = false;
        // The list is built only when tileGrid is null; the screen's own sound is prepared at the
        // same time.
        if (Angles.tileGrid == null) {
            AppLifecycle.stopSound();
            AppLifecycle.prepareSound("/34", 2);
            Angles.tileGrid = new short[62][];
            for (int i = 0; i < GlyphTables.itemTable.length; ++i) {
                for (int j = 0; j < GlyphTables.itemTable[i].length; ++j) {
                    final short[] reff = PlayerCharacter.getItemStats(i, j);
                    if (i < 10) {
                        final short t0 = (short)reff[6];
                        // Field 6 is a requirement mask. 0 means always offered. Bits 0x1, 0x2 and
                        // 0x4 need sumFrameCounts(0) above 0, 1 and 2, and 0x8 needs it to equal
                        // 5. Bits 0x10 to 0x80 need hasRequirements with 8 to 11. Any single
                        // satisfied bit is enough.
                        if (Angles.player != null && !Angles.player.hasAbilityBit(i, j) && (t0 == 0 || ((t0 & 0x1) != 0x0 && sumFrameCounts(0) > 0) || ((t0 & 0x2) != 0x0 && sumFrameCounts(0) > 1) || ((t0 & 0x4) != 0x0 && sumFrameCounts(0) > 2) || ((t0 & 0x8) != 0x0 && sumFrameCounts(0) == 5) || ((t0 & 0x10) != 0x0 && hasRequirements(8, 0)) || ((t0 & 0x20) != 0x0 && hasRequirements(9, 0)) || ((t0 & 0x40) != 0x0 && hasRequirements(10, 0)) || ((t0 & 0x80) != 0x0 && hasRequirements(11, 0)))) {
                            // Entries with bit 0x100 are offered only while the packedData counter
                            // at field 2 is still zero.
                            if ((t0 & 0x100) != 0x0) {
                                if (Angles.packedData[reff[2]] == 0) {
                                    Angles.tileGrid[Angles.sharedIndex++] = reff;
                                }
                            }
                            else {
                                Angles.tileGrid[Angles.sharedIndex++] = reff;
                            }
                        }
                    }
                }
            }
        }
        // While a dialog is shown, any key only dismisses it.
        if (Angles.busy && AppLifecycle.getKeyCode() != -1) {
            clearDialogText();
        }
        else if (AppLifecycle.isKeyPressed(1)) {
            --Angles.cursor2;
            if (Angles.cursor2 < Angles.count) {
                --Angles.count;
                if (Angles.count < 0) {
                    Angles.count = ((Angles.sharedIndex > 5) ? (Angles.sharedIndex - 5) : 0);
                    Angles.cursor2 = Angles.sharedIndex - 1;
                }
            }
        }
        else if (AppLifecycle.isKeyPressed(2)) {
            ++Angles.cursor2;
            if (Angles.cursor2 >= Angles.count + 5) {
                ++Angles.count;
                if (Angles.count + 5 > Angles.sharedIndex) {
                    Angles.count = 0;
                    Angles.cursor2 = 0;
                }
            }
        }
        else if (AppLifecycle.isKeyPressed(5) || AppLifecycle.isKeyPressed(18)) {
            // Confirming on an empty list does nothing.
            if (Angles.sharedIndex > 0) {
                final short[] r = Angles.tileGrid[Angles.cursor2];
                short k0 = 0;
                short k2 = 0;
                short k3 = 0;
                short k4 = 0;
                // the position of the four prices depends on the item type
                switch (r[0]) {
                    case 0: {
                        k0 = (short)r[8];
                        k2 = (short)r[9];
                        k3 = (short)r[10];
                        k4 = (short)r[11];
                        break;
                    }
                    case 1: {
                        k0 = (short)r[9];
                        k2 = (short)r[10];
                        k3 = (short)r[11];
                        k4 = (short)r[12];
                        break;
                    }
                    case 2: {
                        k0 = (short)r[9];
                        k2 = (short)r[10];
                        k3 = (short)r[11];
                        k4 = (short)r[12];
                        break;
                    }
                    case 3: {
                        k0 = (short)r[10];
                        k2 = (short)r[11];
                        k3 = (short)r[12];
                        k4 = (short)r[13];
                        break;
                    }
                    case 4: {
                        k0 = (short)r[9];
                        k2 = (short)r[10];
                        k3 = (short)r[11];
                        k4 = (short)r[12];
                        break;
                    }
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9: {
                        k0 = (short)r[7];
                        k2 = (short)r[8];
                        k3 = (short)r[9];
                        k4 = (short)r[10];
                        break;
                    }
                }
                if (r[0] < 10) {
                    final short k5 = (short)r[6];
                    // All four charges must cover their prices; otherwise nothing is spent and a
                    // message is shown instead.
                    if (Angles.player != null && Angles.player.abilityCharges[0] >= k0 && Angles.player.abilityCharges[1] >= k2 && Angles.player.abilityCharges[2] >= k3 && Angles.player.abilityCharges[3] >= k4) {
                        // Fields 0 and 1 of the entry are the item type and index, so buying sets
                        // the same ability bit that updateEquipment reads later.
                        Angles.player.setAbilityBit((int)r[0], (int)r[1]);
                        final PlayerCharacter player = Angles.player;
                        player.abilityCharges[0] -= k0;
                        final PlayerCharacter player2 = Angles.player;
                        player2.abilityCharges[1] -= k2;
                        final PlayerCharacter player3 = Angles.player;
                        player3.abilityCharges[2] -= k3;
                        final PlayerCharacter player4 = Angles.player;
                        player4.abilityCharges[3] -= k4;
                        setDialogText("\\1\u8d2d\u4e70\u6210\u529f\uff01\\0\n");
                        // remove the bought entry from the list
                        final short[][] system = new short[62][];
                        for (int i = 0; i < Angles.cursor2; ++i) {
                            system[i] = Angles.tileGrid[i];
                        }
                        // Shifts every later entry down by one to close the gap; the last of the
                        // 62 slots stays null.
                        for (int i = Angles.cursor2 + 1; i < 62; ++i) {
                            system[i - 1] = Angles.tileGrid[i];
                        }
                        Angles.tileGrid = system;
                        --Angles.sharedIndex;
                    }
                    else {
                        setDialogText("\\1\u9b54\u6676\u77f3\u4e0d\u8db3\uff01\\0\n");
                    }
                }
                else {
                    ++Angles.packedData[r[GlyphTables.COUNTER_FIELD]];
                }
            }
        }
        else if (AppLifecycle.isKeyPressed(19)) {
            exit = true;
            Angles.tileGrid = null;
            Angles.sharedIndex = 0;
            if (Angles.menuId == 7) {
                Angles.musicOn = false;
                setMenuMode(6);
            }
            else {
                setMenuMode(Angles.menuId);
            }
            Angles.count = 0;
            Angles.cursor2 = 0;
        }
        // Same wrap as in updateEquipment, with sharedIndex as the list length.
        if (Angles.sharedIndex == 0) {
            Angles.cursor2 = 0;
        }
        else {
            Angles.cursor2 = (Angles.cursor2 + Angles.sharedIndex) % Angles.sharedIndex;
        }
        drawBackdrop();
        Angles.sprites[5].paintFrame(AppLifecycle.graphics, 2, 0, 0, 0);
        final int[] arr = new int[4];
        Angles.sprites[5].getFrameRect(2, 1, arr, 0);
        final int[] arr2 = new int[4];
        Angles.sprites[5].getFrameRect(2, 2, arr2, 0);
        fillColorRect(arr[0], arr[1], arr[2], arr[3], 0);
        fillColorRect(arr2[0], arr2[1], arr2[2], arr2[3], 0);
        // On the exit frame tileGrid is already null, so only the backdrop is drawn.
        if (!exit) {
            // Element 1 of frame 2 is a five-row list and element 2 is the description box; dy
            // starts at the centre of the first row.
            final int propY = arr[3] / 5;
            int dx = arr[0] + arr[2] / 2;
            int dy = arr[1] + propY / 2;
            if (Angles.tileGrid != null) {
                // Draws at most five rows, starting at the window offset count.
                int Nnn = (Angles.sharedIndex > 5) ? 5 : Angles.sharedIndex;
                for (int i2 = Angles.count; i2 < Nnn + Angles.count; ++i2) {
                    String upS = "";
                    String downS = "";
                    if (Angles.tileGrid[i2][0] < 10) {
                        upS = AppLifecycle.getText(Angles.tileGrid[i2][3]);
                        downS = AppLifecycle.getText(Angles.tileGrid[i2][4]);
                    }
                    else if (Angles.tileGrid[i2][0] == 10) {
                        final String current = AppLifecycle.getText(Angles.tileGrid[i2][GlyphTables.MODE_ITALIC]);
                        final int id = current.indexOf("\n");
                        if (id != -1) {
                            upS = current.substring(0, id);
                            downS = current.substring(id);
                        }
                    }
                    // The selected row gets a highlight bar, and its description is wrapped into
                    // element 2.
                    if (i2 == Angles.cursor2) {
                        fillColorRect(arr[0], dy - propY / 2, arr[2], propY, 8487297);
                        final String s0 = downS;
                        final short[] t2 = Angles.textFont.wrapText(s0, arr2[2], arr2[3]);
                        Angles.textFont.drawWrappedLines(AppLifecycle.graphics, s0, t2, arr2[0] + (arr2[2] >> 1), arr2[1], 0, (int)t2[0], 17);
                    }
                    Angles.textFont.drawString(AppLifecycle.graphics, upS, dx, dy, 3);
                    dy += propY;
                }
            }
            drawDialogPanel();
            drawButtonLabels(230, 231);
        }
    }

    /**
     * Perk tree screen. In subMode 0, left and right switch among three pages; in subMode 1, the
     * arrow keys move between linked nodes and confirm raises the selected perk's level. Levels
     * cost nothing here, but each raise is saved straight away.
     */
    static void updateTabs() {
        // The cursor sprite is created once, on the first frame, and is then reused.
        if (Angles.cursorSprite == null) {
            (Angles.cursorSprite = new Particle()).setSprite(Angles.sprites[5]);
            Angles.cursorSprite.setOrigin(0, 0);
            Angles.cursorSprite.setFrame(8, -1);
        }
        Angles.scrollOffset += AppLifecycle.frameDelta;
        int exJump = -1;
        // Keys 3 and 4 change page in browsing mode; in node mode they pick link directions 2 and
        // 3 instead.
        if (AppLifecycle.isKeyPressed(3)) {
            if (Angles.subMode == 0) {
                --Angles.phase;
            }
            else if (Angles.subMode == 1) {
                exJump = 2;
            }
            Angles.scrollOffset = 0;
            clearDialogText();
        }
        else if (AppLifecycle.isKeyPressed(4)) {
            if (Angles.subMode == 0) {
                ++Angles.phase;
            }
            else if (Angles.subMode == 1) {
                exJump = 3;
            }
            Angles.scrollOffset = 0;
            clearDialogText();
        }
        else if (AppLifecycle.isKeyPressed(1)) {
            if (Angles.subMode == 1) {
                exJump = 0;
            }
            Angles.scrollOffset = 0;
            clearDialogText();
        }
        else if (AppLifecycle.isKeyPressed(2)) {
            if (Angles.subMode == 1) {
                exJump = 1;
            }
            Angles.scrollOffset = 0;
            clearDialogText();
        }
        else if (AppLifecycle.isKeyPressed(5) || AppLifecycle.isKeyPressed(18)) {
            if (Angles.subMode == 0) {
                Angles.subMode = 1;
                Angles.fadeTarget = 0;
            }
            else if (Angles.subMode == 1) {
                if (isItemUnlocked(Angles.phase, Angles.fadeTarget)) {
                    // Byte 0 of a unit record is the index into perkLevels that this node raises.
                    final byte[] ch = getUnitRecord(Angles.phase, Angles.fadeTarget);
                    final PlayerCharacter player = Angles.player;
                    final byte b = ch[0];
                    ++player.perkLevels[b];
                    int maxUnlock = 0;
                    // The maximum level is the number of non −1 entries in unitTable[b][2..4], so
                    // it is at most 3; for example, entries at 2 and 3 with −1 at 4 cap the level
                    // at 2.
                    for (int k = 2; k < 5 && GameDataTables.unitTable[b][k] != -1; ++k) {
                        ++maxUnlock;
                    }
                    if (Angles.player.perkLevels[b] > maxUnlock) {
                        Angles.player.perkLevels[b] = maxUnlock;
                    }
                    Angles.scrollOffset = 0;
                    clearDialogText();
                    if (Angles.player != null) {
                        Angles.player.saveState();
                        saveGameData();
                        saveRecordData();
                    }
                }
                else {
                    clearDialogText();
                    Angles.scrollOffset = 0;
                    setDialogText(AppLifecycle.getText(260));
                }
            }
        }
        else if (AppLifecycle.isKeyPressed(19)) {
            if (Angles.subMode == 0) {
                setMenuMode(Angles.menuId);
                if (Angles.menuId == 7) {
                    if (Angles.categoryIndex == 1) {
                        AppLifecycle.playSound("/34", 0, 2);
                    }
                    else {
                        AppLifecycle.playSound("/34", 0, 1);
                    }
                }
            }
            else if (Angles.subMode == 1) {
                Angles.subMode = 0;
                Angles.fadeTarget = -1;
            }
            Angles.scrollOffset = 0;
            clearDialogText();
        }
        // Bytes 8 to 11 of the selected record give the neighbouring node for directions 0 to 3
        // (keys 1, 2, 3 and 4); −1 means there is no neighbour, and the selection stays.
        if (exJump != -1) {
            final byte ni = getUnitRecord(Angles.phase, Angles.fadeTarget)[8 + exJump];
            if (ni != -1) {
                Angles.fadeTarget = ni;
            }
        }
        // Adding 3 before the modulo wraps both ways: page −1 becomes 2 and page 3 becomes 0.
        Angles.phase = (byte)((Angles.phase + 3) % 3);
        // Each page's node positions are the element rectangles of frame phase in sheet 28.
        final int numElem = Angles.sprites[28].getFrameElementCount(Angles.phase);
        final int[][] rects = new int[numElem][4];
        for (int m = 0; m < numElem; ++m) {
            Angles.sprites[28].getFrameRect((int)Angles.phase, m, rects[m], 0);
        }
        drawBackdrop();
        Angles.sprites[5].paintFrame(AppLifecycle.graphics, 37, 0, 0, 0);
        updateHudAt(0, 0);
        Angles.cursorSprite.update();
        Angles.cursorSprite.draw();
        // The current page's tab is drawn at x 105, with the previous and next pages at 44 and
        // 165, wrapping round the three pages.
        Angles.sprites[28].paintModule(AppLifecycle.graphics, Angles.phase, 105, 33, 0);
        Angles.sprites[28].paintModule(AppLifecycle.graphics, (Angles.phase - 1 >= 0) ? (Angles.phase - 1) : 2, 44, 33, 0);
        Angles.sprites[28].paintModule(AppLifecycle.graphics, (Angles.phase + 1 <= 2) ? (Angles.phase + 1) : 0, 165, 33, 0);
        for (int m = 0; m < numElem; ++m) {
            final byte[] node = getUnitRecord(Angles.phase, m);
            boolean isUnlocked = true;
            // A node with a level above 0 is drawn with module byte 5, otherwise with module byte
            // 6; this state also decides how its links are drawn.
            if (Angles.player.perkLevels[node[0]] > 0) {
                Angles.sprites[28].paintModule(AppLifecycle.graphics, node[5], rects[m][0], rects[m][1], 0);
                isUnlocked = true;
            }
            else {
                Angles.sprites[28].paintModule(AppLifecycle.graphics, node[6], rects[m][0], rects[m][1], 0);
                isUnlocked = false;
            }
            // links between nodes, 100 marks an unused entry
            if (node.length - 9 > 0) {
                // From byte 12 on, each consecutive pair of element indexes is joined by a line
                // between those elements' offsets, so the entries form a connected path.
                for (int i9 = 12; i9 < node.length - 1; ++i9) {
                    if (node[i9] != 100 && node[i9 + 1] != 100) {
                        final int[] srcP = { Angles.sprites[28].getFrameElementOffsetX((int)Angles.phase, node[i9]), Angles.sprites[28].getFrameElementOffsetY((int)Angles.phase, node[i9]) };
                        final int[] dstP = { Angles.sprites[28].getFrameElementOffsetX((int)Angles.phase, node[i9 + 1]), Angles.sprites[28].getFrameElementOffsetY((int)Angles.phase, node[i9 + 1]) };
                        drawHighlightEdge(srcP[0], srcP[1], dstP[0], dstP[1], isUnlocked);
                    }
                }
            }
            // The selection marker is centred on the selected node's rectangle.
            if (m == Angles.fadeTarget) {
                final int dx = rects[m][0] + (rects[m][2] >> 1);
                final int dy = rects[m][1] + (rects[m][3] >> 1);
                Angles.sprites[5].paintFrame(AppLifecycle.graphics, 57, dx, dy, 0);
            }
        }
        // After 2000 units of accumulated frameDelta with no key in node mode, the selected perk's
        // text for its current level is shown.
        if (Angles.scrollOffset >= 2000 && Angles.subMode == 1) {
            final byte[] node = getUnitRecord(Angles.phase, Angles.fadeTarget);
            byte dsId = node[1 + Angles.player.perkLevels[node[0]]];
            // Levels 0 and 1 both use byte 1, while levels 2 and 3 use bytes 2 and 3; this
            // replaces the value read from byte 1 + level.
            if (Angles.player.perkLevels[node[0]] == 0 || Angles.player.perkLevels[node[0]] == 1) {
                dsId = node[1];
            }
            else if (Angles.player.perkLevels[node[0]] == 2) {
                dsId = node[2];
            }
            else if (Angles.player.perkLevels[node[0]] == 3) {
                dsId = node[3];
            }
            setDialogText(AppLifecycle.getText(dsId));
        }
        // The four ability charges are drawn as four-digit numbers in columns 57 pixels apart
        // along y 277.
        final int dy2 = 277;
        drawNumber(Angles.player.abilityCharges[0], 4, 35, dy2);
        drawNumber(Angles.player.abilityCharges[1], 4, 92, dy2);
        drawNumber(Angles.player.abilityCharges[2], 4, 149, dy2);
        drawNumber(Angles.player.abilityCharges[3], 4, 206, dy2);
        drawDialogPanel();
        drawButtonLabels(230, 231);
    }

    /**
     * Paints the scene each frame; key 6 switches to menu mode 7, sets Actor.forceAction and
     * clears the sprites.
     */
    static void handleBack() {
        paintScene();
        switch (AppLifecycle.getKeyCode()) {
            case 6:
                setMenuMode(7);
                Actor.forceAction = true;
                clearSprites();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds freeIndexes as every zero index of the current category's buffer except areaIndex,
     * growing the array by one per hit. For example, {0, 1, 0, 0} with areaIndex 2 gives {0, 3}.
     * The result is an empty array when there is no match.
     */
    static void buildOptionList() {
        final int length = Angles.textBuffers[Angles.categoryIndex].length;
        Angles.freeIndexes = new int[0];
        for (int i = 0; i < length; ++i) {
            if (Angles.textBuffers[Angles.categoryIndex][i] == 0 && i != Angles.areaIndex) {
                final int[] t0 = new int[Angles.freeIndexes.length + 1];
                System.arraycopy(Angles.freeIndexes, 0, t0, 0, Angles.freeIndexes.length);
                t0[t0.length - 1] = i;
                Angles.freeIndexes = t0;
            }
        }
    }

    /**
     * Creates the list cursor on sheet 30, centred at 120,160, clears bossActive and refreshes
     * freeIndexes for the current category.
     */
    static void initCursor() {
        (Angles.listCursor = new Particle()).setSprite(Angles.sprites[30]);
        Angles.listCursor.setFrame(0, 1);
        Angles.listCursor.setOrigin(120, 160);
        Angles.bossActive = false;
        buildOptionList();
    }

    /**
     * Runs only after initCursor has created listCursor; the character sprite's frame comes from
     * characterFrames for the current categoryIndex.
     */
    static void initSprites() {
        if (Angles.listCursor != null) {
            (Angles.clampScrollY = new Particle()).setSprite(Angles.sprites[30]);
            Angles.clampScrollY.setFrame(ItemConfig.characterFrames[Angles.categoryIndex][0], 1);
            Angles.clampScrollY.setOrigin(120, 160);
            (Angles.backupActor = new Particle()).setSprite(Angles.sprites[30]);
            Angles.backupActor.setFrame(2, 1);
            Angles.backupActor.setOrigin(120, 160);
        }
    }
}
