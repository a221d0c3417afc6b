/*
 * Draws and handles input for three full-screen views: a character status sheet, a synthesis list
 * that spends four kinds of charge to unlock recipe entries, and an enchanting view that fits
 * owned plug-ins into the slots of an owned item. Each call to updateScreen dispatches on
 * currentScreen, reads at most one key, adjusts the shared cursor statics, wraps them back into
 * range, and then paints the frame. The same statics (cursor2, pendingCount, frameCount and the
 * rest) are reused by both list screens, so leaving a screen resets the ones it owns. Entries come
 * from GlyphTables.allTables: tables 0 to 4 hold items and tables 5 to 9 hold recipes or plug-ins,
 * both indexed by category. initPanels must run before screens 6 or 7 are shown, because both
 * paint sprites2.
 */
import javax.microedition.lcdui.Image;

public class Angles extends AppLifecycle {

    public static Image backImage = null;
    public static int menuId;
    public static int subMode;
    static byte mode = 0;
    /**
     * Category index shared by screens 6 and 7. Each call wraps it back into 0..4, so one step
     * past either end lands on the other end.
     */
    private static int cursor2;
    /**
     * Selects the branch of updateScreen. Values other than 1, 2, 6 and 7 draw nothing and read no
     * input.
     */
    static int currentScreen = -1;
    /**
     * Two animated panels built by initPanels from sheet 5. Element 0 keeps action 0, and element
     * 1 is switched to action 1 + cursor2 every frame so it follows the category.
     */
    static Particle[] sprites2;
    /**
     * Selected row. On screen 6 it is a recipe index into the category table. On screen 7 it is a
     * position in the compacted list of owned items (buttonStt), not a raw item index.
     */
    static int pendingCount = 0;
    /**
     * First of the three visible recipe rows on screen 6. updateScreen keeps pendingCount inside
     * frameCount..frameCount+2.
     */
    static int frameCount = 0;
    /**
     * Selected slot of the chosen item on screen 7 while subMode is 1 or 2. It wraps modulo that
     * item's slot count.
     */
    static int frameCountB = 0;
    /**
     * Selected position among the owned plug-ins on screen 7 in subMode 2. It counts only owned
     * plug-ins, not every table row.
     */
    static int cameraXB = 0;
    /**
     * True while the synthesis confirmation box is open. The movement keys are ignored while it is
     * set, and the next confirm key carries out the purchase.
     */
    static boolean confirming = false;
    static int count = 0;
    static int frameCounter = 0;
    static Particle activePanel;
    static Particle backPanel;
    static SpriteSheet textFont = new SpriteSheet();
    static SpriteSheet[] fonts = new SpriteSheet[2];
    static int[] palette = {12176844, 942992, 1192779};
    static Particle cursorActor = null;
    static boolean musicOn = true;
    static PlayerCharacter player;
    /**
     * Sprite sheets indexed by number. These screens draw mostly from sheet 5, which holds
     * backgrounds, bar fills, cursors and the scroll thumb.
     */
    static SpriteSheet[] sprites = new SpriteSheet[88];
    public static int categoryIndex = -1;
    public static int gameLevel = 1;
    public static int originX = 0;
    static int animFrame = 0;
    public static boolean dialogFlag = false;
    public static Actor[] buttons;
    public static int holdKey;
    public static int cheatIndex = 0;
    static int battleCounter;
    static int[][][] cellData = new int[10][10][4];
    static Particle cursorTarget;
    static boolean cursorReady;
    static int clipX;
    /**
     * When set, the next handled key only clears the dialog text, so a message can be dismissed
     * before it is acted on again. Screen 6 still applies the movement as well.
     */
    static boolean busy = false;

    /**
     * Runs one frame of the current screen: input first, then wrapping of the cursors, then
     * drawing, so the frame always paints with indices that are already back in range. Screen 2
     * hands the whole frame to updateInput.
     */
    static void updateScreen() {
        switch (currentScreen) {
            case 1:
                {
                    // character status screen
                    int level = player.level;
                    int hp = player.hp;
                    int maxHp = player.attributes[0];
                    int mp = player.mp;
                    int maxMp = player.attributes[1];
                    int stat2 = player.attributes[2];
                    int stat3 = player.attributes[3];
                    int stat4 = player.attributes[4];
                    int stat5 = player.attributes[5];
                    int experience = player.experience;
                    // Experience needed for the next level grows by 104 per level. Level 1 needs
                    // 500 and level 3 needs 500 + 208 = 708.
                    int experienceToNext = 500 + 104 * (level - 1);
                    int percent6 = player.attributes[6];
                    int percent7 = player.attributes[7];
                    int percent8 = player.attributes[8];
                    int charge0 = player.abilityCharges[0];
                    int charge1 = player.abilityCharges[1];
                    int charge2 = player.abilityCharges[2];
                    int charge3 = player.abilityCharges[3];
                    // Key 19 leaves the status screen through openMenu. Menu 7 also plays a sound
                    // whose last argument depends on categoryIndex.
                    if (AppLifecycle.isKeyPressed(19)) {
                        openMenu(menuId);
                        if (menuId == 7) {
                            if (categoryIndex == 1) {
                                AppLifecycle.playSound("/34", 0, 2);
                            } else {
                                AppLifecycle.playSound("/34", 0, 1);
                            }
                        }
                    }
                    drawBackdrop();
                    int[] frameBounds = new int[4];
                    // getFrameBounds fills frameBounds. Its first two entries then place frame 0
                    // of sheet 10 over the status background.
                    sprites[5].getFrameBounds(0, 1, frameBounds, 0);
                    sprites[5].drawFrame(AppLifecycle.graphics, 0, 0, 0, 0);
                    sprites[10].drawFrame(AppLifecycle.graphics, 0, frameBounds[0], frameBounds[1], 0);
                    int barWidth = 92;
                    int barHeight = 11;
                    // The clip is saved here because the bars below narrow it. It is put back
                    // afterwards so the text and numbers are not cut off.
                    int[] savedClip = {AppLifecycle.getClipX(), AppLifecycle.getClipY(), AppLifecycle.getClipWidth(),
                            AppLifecycle.getClipHeight()};
                    // bars are drawn by clipping the full bar image to the current fraction
                    AppLifecycle.setClip(141, 50, barWidth * hp / maxHp, barHeight);
                    sprites[5].drawFrame(AppLifecycle.graphics, 100, 141, 55, 0);
                    AppLifecycle.setClip(125, 66, barWidth * mp / maxMp, barHeight);
                    sprites[5].drawFrame(AppLifecycle.graphics, 101, 125, 71, 0);
                    // Experience is shown against experienceToNext. At level 3 with 354
                    // experience, the bar is 92*354/708 = 46 px wide.
                    AppLifecycle.setClip(109, 81, barWidth * experience / experienceToNext, barHeight);
                    sprites[5].drawFrame(AppLifecycle.graphics, 102, 109, 87, 0);
                    // Restores the clip saved above so that later drawing in this frame is not
                    // confined to the last bar.
                    AppLifecycle.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
                    int textY = 105;
                    int textX = 20;
                    // The stat lines stack downward from y 105, one font line height apart. Each
                    // line joins a label string from getString with the value.
                    int lineHeight = textFont.getLineHeight();
                    String line = AppLifecycle.getString(11) + hp + "/" + maxHp;
                    textFont.write(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getString(12) + mp + "/" + maxMp;
                    textFont.write(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getString(14) + stat2;
                    textFont.write(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getString(15) + stat3;
                    textFont.write(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getString(16) + stat4;
                    textFont.write(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getString(17) + stat5;
                    textFont.write(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getString(18) + percent6 + "%";
                    textFont.write(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getString(19) + percent7 + "%";
                    textFont.write(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getString(20) + percent8 + "%";
                    textFont.write(AppLifecycle.graphics, line, textX, textY, 6);
                    // The level number is drawn on its own at a fixed spot, with a different
                    // anchor value than the left-aligned stat lines.
                    textFont.write(AppLifecycle.graphics, "" + level, 186, 38, 3);
                    int chargeY = 278;
                    // The four charge counts are drawn 57 px apart in one row, using the same
                    // number routine as the recipe costs on screen 6.
                    drawNumber(charge0, 4, 35, chargeY);
                    drawNumber(charge1, 4, 92, chargeY);
                    drawNumber(charge2, 4, 149, chargeY);
                    drawNumber(charge3, 4, 206, chargeY);
                    drawButtonLabels(-1, 231);
                    break;
                }
            case 2:
                updateInput();
                break;
            case 6:
                {
                    // synthesis screen: pick a recipe of the current category and pay its crystal cost
                    int length = GlyphTables.allTables[cursor2 + 5].length;
                    // Moves the selection back one row. If it passes the top of the window, the
                    // window scrolls up. Scrolling above row 0 wraps to the end: with length 5 the
                    // window becomes rows 2..4 and the selection row 4.
                    if (AppLifecycle.isKeyPressed(1) && !confirming) {
                        pendingCount--;
                        if (pendingCount < frameCount) {
                            frameCount--;
                            if (frameCount < 0) {
                                frameCount = length - 3;
                                pendingCount = length - 1;
                            }
                        }
                        if (busy) {
                            clearDialogText();
                        }
                    } else if (AppLifecycle.isKeyPressed(2) && !confirming) {
                        pendingCount++;
                        if (pendingCount >= frameCount + 3) {
                            frameCount++;
                            if (frameCount + 3 > length) {
                                frameCount = 0;
                                pendingCount = 0;
                            }
                        }
                        if (busy) {
                            clearDialogText();
                        }
                    } else if (AppLifecycle.isKeyPressed(3) && !confirming) {
                        cursor2--;
                        pendingCount = 0;
                        frameCount = 0;
                        if (busy) {
                            clearDialogText();
                        }
                    } else if (AppLifecycle.isKeyPressed(4) && !confirming) {
                        cursor2++;
                        pendingCount = 0;
                        frameCount = 0;
                        if (busy) {
                            clearDialogText();
                        }
                    } else if (AppLifecycle.isKeyPressed(19)) {
                        if (busy) {
                            clearDialogText();
                        } else if (confirming) {
                            confirming = false;
                        } else {
                            openMenu(menuId);
                            if (menuId == 7) {
                                if (categoryIndex == 1) {
                                    AppLifecycle.playSound("/34", 0, 2);
                                } else {
                                    AppLifecycle.playSound("/34", 0, 1);
                                }
                            }
                            frameCount = 0;
                            pendingCount = 0;
                        }
                    } else if (AppLifecycle.isKeyPressed(5) || AppLifecycle.isKeyPressed(18)) {
                        if (busy) {
                            clearDialogText();
                        } else if (!confirming) {
                            confirming = true;
                        } else {
                            confirming = false;
                            // Columns 7 to 10 of a recipe row hold its cost in each of the four
                            // charge kinds, matching abilityCharges[0..3].
                            short cost0 = GlyphTables.allTables[cursor2 + 5][pendingCount][7];
                            short cost1 = GlyphTables.allTables[cursor2 + 5][pendingCount][8];
                            short cost2 = GlyphTables.allTables[cursor2 + 5][pendingCount][9];
                            short cost3 = GlyphTables.allTables[cursor2 + 5][pendingCount][10];
                            // The purchase goes ahead only when every one of the four costs is
                            // covered. No charge is spent if any single one falls short.
                            if (cost0 <= player.abilityCharges[0] && cost1 <= player.abilityCharges[1]
                                    && cost2 <= player.abilityCharges[2] && cost3 <= player.abilityCharges[3]) {
                                // An already-set bit for this recipe blocks the purchase and shows
                                // an "already owned" message, so charges are never spent twice for
                                // the same entry.
                                if (player.hasAbilityBit(cursor2 + 5, pendingCount)) {
                                    showMessage("\\1合成失败\\0\n你已经有该物品！\n");
                                } else {
                                    player.abilityCharges[0] -= cost0;
                                    player.abilityCharges[1] -= cost1;
                                    player.abilityCharges[2] -= cost2;
                                    player.abilityCharges[3] -= cost3;
                                    String itemName = AppLifecycle.getString(GlyphTables.allTables[cursor2 + 5][pendingCount][3]);
                                    showMessage("\\1合成成功！\\0\n" + itemName + "合成成功\n");
                                    // The ownership bit is set after the charges are taken. The
                                    // player state and both save routines then run, so the
                                    // purchase is stored at once.
                                    player.setAbilityBit(cursor2 + 5, pendingCount);
                                    if (player != null) {
                                        player.saveState();
                                        saveRpay();
                                        saveRagnarok();
                                    }
                                }
                            } else {
                                // Reached when any of the four costs exceeds the matching charge.
                                // Nothing is changed except the message shown.
                                showMessage("\\1合成失败\\0\n魔晶石不足！\n");
                            }
                        }
                    }
                    // Adding 5 before the modulo turns a step to -1 into 4, and a step to 5 into
                    // 0.
                    cursor2 = (cursor2 + 5) % 5;
                    // Same wrap for the row: -1 becomes length-1 and length becomes 0. This covers
                    // any row change that the scrolling above did not already settle.
                    pendingCount = (pendingCount + length) % length;
                    // Pulls the window down so the selection is its last visible row, for example
                    // pendingCount 7 gives frameCount 5.
                    if (frameCount + 3 <= pendingCount) {
                        frameCount = pendingCount - 2;
                    }
                    drawBackdrop();
                    sprites[5].drawFrame(AppLifecycle.graphics, 5, 0, 0, 0);
                    sprites2[0].update();
                    sprites2[0].paint();
                    sprites2[1].setAction(1 + cursor2, -1);
                    sprites2[1].update();
                    sprites2[1].paint();
                    // Layout rectangles for frame 5 of sheet 5. Entry 1 is the list area, entry 2
                    // the description box, and entries 3 to 6 the charge counters.
                    int[][] rects = getRects(5, 5, 0);
                    drawBand(rects[1][0], rects[1][1], rects[1][2], rects[1][3], 3);
                    fillColorRect(rects[2][0], rects[2][1], rects[2][2], rects[2][3], 2300443);
                    if (length > 3) {
                        // scroll bar thumb
                        int thumbOffset = 54 * pendingCount / length;
                        // The last row is pinned to the full 54 px so the thumb reaches the
                        // bottom. Otherwise row 9 of 10 would stop at 48.
                        if (pendingCount == length - 1) {
                            thumbOffset = 54;
                        }
                        int thumbX = rects[1][0] + rects[1][2] + 16;
                        int thumbY = rects[1][1] + 4 + thumbOffset;
                        sprites[5].drawFrameMirrored(AppLifecycle.graphics, 109, thumbX, thumbY, 0);
                    }
                    int listX = rects[1][0] + 5;
                    int listY = rects[1][1];
                    // The list area is split into three equal rows, matching the three-row window
                    // kept by frameCount.
                    int rowHeight = rects[1][3] / 3;
                    // Draws only the visible window. Each row shows the name from column 3 and its
                    // four costs in a 2x2 grid beside an icon.
                    for (int row = frameCount; row < frameCount + 3; row++) {
                        String name = AppLifecycle.getString(GlyphTables.allTables[cursor2 + 5][row][3]);
                        textFont.write(AppLifecycle.graphics, name, listX, listY + rowHeight / 2 + rowHeight * (row - frameCount), 6);
                        sprites[5].drawFrame(AppLifecycle.graphics, 35, rects[1][0] + rects[1][2] - 55,
                                listY + 2 + (row - frameCount) * rowHeight, 0);
                        short cost0 = GlyphTables.allTables[cursor2 + 5][row][7];
                        short cost1 = GlyphTables.allTables[cursor2 + 5][row][8];
                        short cost2 = GlyphTables.allTables[cursor2 + 5][row][9];
                        short cost3 = GlyphTables.allTables[cursor2 + 5][row][10];
                        int costX = rects[1][0] + rects[1][2] - 48;
                        int costY = rects[1][1] + 2;
                        drawNumber(cost0, 3, costX, costY + rowHeight * (row - frameCount));
                        drawNumber(cost1, 3, costX + 24, costY + rowHeight * (row - frameCount));
                        drawNumber(cost2, 3, costX, costY + rowHeight * (row - frameCount) + 12);
                        drawNumber(cost3, 3, costX + 24, costY + rowHeight * (row - frameCount) + 12);
                        // The selected row gets the cursor frame, and its description is drawn
                        // into the box below the list.
                        if (row == pendingCount) {
                            sprites[5].drawFrame(AppLifecycle.graphics, 57, rects[1][0] + 5,
                                    rects[1][1] + 15 + rowHeight * (row - frameCount), 7);
                            drawNamedText(rects[2][0] + rects[2][2] / 2, rects[2][1], rects[2][2], rects[2][3],
                                    cursor2 + 5, pendingCount);
                        }
                    }
                    // Current charges are drawn in rectangles 3 to 6 so the player can compare
                    // them with the costs.
                    for (int charge = 0; charge < 4; charge++) {
                        drawNumber(player.abilityCharges[charge], 4, rects[charge + 3][0] + 8, rects[charge + 3][1] + 5);
                    }
                    // The confirmation box repeats the selected recipe's description and its four
                    // costs over the list, with a confirm prompt.
                    if (confirming) {
                        int[][] dialogRects = getRects(5, 99, 0);
                        fillColorRect(dialogRects[1][0], dialogRects[1][1], dialogRects[1][2], dialogRects[1][3], 2300443);
                        sprites[5].drawFrame(AppLifecycle.graphics, 99, 0, 0, 0);
                        drawNamedText(dialogRects[1][0] + dialogRects[1][2] / 2, dialogRects[1][1] + 5,
                                dialogRects[1][2], dialogRects[1][3], cursor2 + 5, pendingCount);
                        int costX = dialogRects[1][0] + 40;
                        int costY = dialogRects[1][1] + 80;
                        textFont.write(AppLifecycle.graphics, "花费：", costX, costY, 6);
                        costX += 50;
                        costY -= 10;
                        sprites[5].drawFrame(AppLifecycle.graphics, 35, costX, costY, 0);
                        short cost0 = GlyphTables.allTables[cursor2 + 5][pendingCount][7];
                        short cost1 = GlyphTables.allTables[cursor2 + 5][pendingCount][8];
                        short cost2 = GlyphTables.allTables[cursor2 + 5][pendingCount][9];
                        short cost3 = GlyphTables.allTables[cursor2 + 5][pendingCount][10];
                        int numberX = costX + 7;
                        int numberY = costY - 24;
                        // The cost grid reuses the list row height as an offset, so its position
                        // depends on the list layout as well as the dialog rectangle.
                        drawNumber(cost0, 3, numberX, numberY + rowHeight);
                        drawNumber(cost1, 3, numberX + 24, numberY + rowHeight);
                        drawNumber(cost2, 3, numberX, numberY + rowHeight + 12);
                        drawNumber(cost3, 3, numberX + 24, numberY + rowHeight + 12);
                        textFont.write(AppLifecycle.graphics, "确认合成？", 120, 200, 3);
                    }
                    drawTextPanel2();
                    drawButtonLabels(230, 231);
                    break;
                }
            case 7:
                {
                    // enchanting screen: subMode 0 picks an owned item, 1 a slot, 2 a plug-in
                    int ownedCount = 0;
                    // Compacted indices of the owned items in this category, padded with -1.
                    // Owning items 1 and 3 gives {1,3,-1,-1,-1} with ownedCount 2, and
                    // pendingCount indexes this array.
                    short[] buttonStt = {-1, -1, -1, -1, -1};
                    for (int item = 0; item < 5; item++) {
                        if (player.hasAbilityBit(cursor2, item)) {
                            buttonStt[ownedCount] = (short) item;
                            ownedCount++;
                        }
                    }
                    int pluginCount = 0;
                    // Counts the owned plug-ins of the category, which are the bits set in table
                    // cursor2 + 5. The subMode 2 cursor wraps modulo this count.
                    int length = GlyphTables.allTables[cursor2 + 5].length;
                    for (int plugin = 0; plugin < length; plugin++) {
                        if (player.hasAbilityBit(cursor2 + 5, plugin)) {
                            pluginCount++;
                        }
                    }
                    // One entry per slot of the selected item, holding the fitted plug-in index or
                    // -1. It keeps length 1 when nothing is selected, so the loops below still run
                    // safely.
                    int[] equippedItem = new int[1];
                    if (buttonStt[pendingCount] != -1) {
                        equippedItem = new int[GlyphTables.allTables[pendingCount][buttonStt[pendingCount]][5]];
                    }
                    for (int slot = 0; slot < equippedItem.length; slot++) {
                        equippedItem[slot] = -1;
                    }
                    // each plug-in fitted to the selected item fills as many slots as its size
                    byte filledSlots = 0;
                    // itemSlots[cursor2][plugin] records which item a plug-in is fitted to. A
                    // plug-in of size 2 fills two consecutive entries, so an item with 3 slots
                    // might read {p, p, -1}.
                    for (int plugin = 0; plugin < length; plugin++) {
                        if (buttonStt[pendingCount] != -1 && player.itemSlots[cursor2][plugin] == buttonStt[pendingCount]) {
                            short[] pluginStats = PlayerCharacter.getItemStats(cursor2 + 5, plugin);
                            for (int size = 0; size < pluginStats[6]; size++) {
                                equippedItem[filledSlots++] = plugin;
                            }
                        }
                    }
                    // While a message is open, any pending key only clears it, and no movement or
                    // action happens this frame.
                    if (busy && AppLifecycle.getPendingKey() != -1) {
                        clearDialogText();
                    } else if (AppLifecycle.isKeyPressed(1)) {
                        switch (subMode) {
                            case 0:
                                pendingCount--;
                                break;
                            case 1:
                                frameCountB--;
                                break;
                            case 2:
                                cameraXB--;
                                break;
                            default:
                                break;
                        }
                    } else if (AppLifecycle.isKeyPressed(2)) {
                        switch (subMode) {
                            case 0:
                                pendingCount++;
                                break;
                            case 1:
                                frameCountB++;
                                break;
                            case 2:
                                cameraXB++;
                                break;
                            default:
                                break;
                        }
                    } else if (AppLifecycle.isKeyPressed(3)) {
                        switch (subMode) {
                            case 0:
                                cursor2--;
                                pendingCount = 0;
                                break;
                            default:
                                break;
                        }
                    } else if (AppLifecycle.isKeyPressed(4)) {
                        switch (subMode) {
                            case 0:
                                cursor2++;
                                pendingCount = 0;
                                break;
                            default:
                                break;
                        }
                    } else if (AppLifecycle.isKeyPressed(19)) {
                        switch (subMode) {
                            case 0:
                                openMenu(menuId);
                                if (menuId == 7) {
                                    if (categoryIndex == 1) {
                                        AppLifecycle.playSound("/34", 0, 2);
                                        break;
                                    }
                                    AppLifecycle.playSound("/34", 0, 1);
                                }
                                break;
                            case 1:
                                subMode = 0;
                                frameCountB = 0;
                                break;
                            case 2:
                                subMode = 1;
                                cameraXB = 0;
                                break;
                            default:
                                break;
                        }
                    } else if (AppLifecycle.isKeyPressed(5) || AppLifecycle.isKeyPressed(18)) {
                        switch (subMode) {
                            case 0:
                                if (ownedCount > 0) {
                                    subMode = 1;
                                }
                                break;
                            case 1:
                                subMode = 2;
                                break;
                            case 2:
                                {
                                    // Rebuilds the list of owned plug-in indices in table order,
                                    // so cameraXB maps to the same plug-in that was drawn at that
                                    // position.
                                    int[] ownedPlugins = new int[pluginCount];
                                    int filled = 0;
                                    for (int plugin = 0; plugin < length; plugin++) {
                                        if (player.hasAbilityBit(cursor2 + 5, plugin)) {
                                            ownedPlugins[filled++] = plugin;
                                        }
                                    }
                                    if (ownedPlugins.length != 0) {
                                        short[] pluginStats = PlayerCharacter.getItemStats(cursor2 + 5, ownedPlugins[cameraXB]);
                                        // Slots that are empty or already hold this plug-in count
                                        // as free. With {p, p, -1}, a different plug-in of size 2
                                        // finds 1 free slot and fails, while p itself finds 3.
                                        int freeSlots = 0;
                                        for (int slot = 0; slot < equippedItem.length; slot++) {
                                            if (equippedItem[slot] == -1 || equippedItem[slot] == ownedPlugins[cameraXB]) {
                                                freeSlots++;
                                            }
                                        }
                                        if (pluginStats[6] > freeSlots) {
                                            showMessage("\\1附魔失败\\0\n插槽不足，不能附魔\n");
                                        } else {
                                            // Fitting works as a toggle. If the selected slot
                                            // already holds this plug-in it is removed (itemSlots
                                            // set to -1). Otherwise it is fitted to the selected
                                            // item, taking it off any other item in the same
                                            // record.
                                            if (equippedItem[frameCountB] == ownedPlugins[cameraXB]) {
                                                showMessage("\\1消去附魔成功\\0\n");
                                                player.itemSlots[cursor2][ownedPlugins[cameraXB]] = -1;
                                            } else {
                                                showMessage("\\1附魔成功\\0\n");
                                                player.itemSlots[cursor2][ownedPlugins[cameraXB]] = buttonStt[pendingCount];
                                            }
                                            if (player != null) {
                                                player.saveState();
                                            }
                                        }
                                        // After any attempt, whether fitted, removed or refused,
                                        // the view returns to slot selection with the plug-in
                                        // cursor reset.
                                        subMode = 1;
                                        cameraXB = 0;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    // Wraps only the cursor of the current subMode. A count of zero pins the
                    // cursor at 0 instead of dividing by zero.
                    switch (subMode) {
                        case 0:
                            cursor2 = (cursor2 + 5) % 5;
                            if (ownedCount == 0) {
                                pendingCount = 0;
                                break;
                            }
                            pendingCount = (pendingCount + ownedCount) % ownedCount;
                            break;
                        case 1:
                            // The slot cursor wraps modulo the selected entry's slot count, read
                            // from column 5, so -1 becomes the last slot.
                            frameCountB = (frameCountB + GlyphTables.allTables[pendingCount][buttonStt[pendingCount]][5])
                                    % GlyphTables.allTables[pendingCount][buttonStt[pendingCount]][5];
                            break;
                        case 2:
                            if (pluginCount == 0) {
                                cameraXB = 0;
                                break;
                            }
                            cameraXB = (cameraXB + pluginCount) % pluginCount;
                            break;
                        default:
                            break;
                    }
                    drawBackdrop();
                    sprites[5].drawFrame(AppLifecycle.graphics, 24, 0, 0, 0);
                    sprites2[0].update();
                    sprites2[0].paint();
                    sprites2[1].setAction(1 + cursor2, -1);
                    sprites2[1].update();
                    sprites2[1].paint();
                    int[][] rects = getRects(5, 24, 0);
                    drawBand(rects[1][0], rects[1][1], rects[1][2], rects[1][3], 5);
                    drawBand(rects[2][0], rects[2][1], rects[2][2], rects[2][3], 6);
                    fillColorRect(rects[3][0], rects[3][1], rects[3][2], rects[3][3], 2300443);
                    // The heading above the item list is a string whose id is offset by the
                    // category.
                    drawCenteredText(rects[1][0] + (rects[1][2] >> 1), rects[1][1] - 22, rects[1][2] + 20, rects[1][3], 243 + cursor2);
                    int row = 0;
                    // Owned items are listed in order, five rows to the panel, in the same order
                    // as buttonStt, so row n matches pendingCount n.
                    for (int item = 0; item < 5; item++) {
                        if (player.hasAbilityBit(cursor2, item)) {
                            String itemName = AppLifecycle.getString(GlyphTables.allTables[cursor2][item][3]);
                            textFont.write(AppLifecycle.graphics, itemName, rects[1][0] + rects[1][2] / 2,
                                    rects[1][1] + 5 + row++ * rects[1][3] / 5, 17);
                            // The description box shows the entry whose column 1 matches the
                            // current selection.
                            if (buttonStt[pendingCount] != -1
                                    && GlyphTables.allTables[cursor2][item][1] == GlyphTables.allTables[pendingCount][buttonStt[pendingCount]][1]) {
                                drawNamedText(rects[3][0] + rects[3][2] / 2, rects[3][1] + 4, rects[3][2] - 4, rects[3][3], cursor2,
                                        GlyphTables.allTables[pendingCount][buttonStt[pendingCount]][1]);
                            }
                            // Once past subMode 0, the slot panel shows the selected item's name
                            // in its first row and then one row per slot. Empty slots show string
                            // 34.
                            if (buttonStt[pendingCount] != -1 && subMode >= 1
                                    && GlyphTables.allTables[cursor2][item][1] == GlyphTables.allTables[pendingCount][buttonStt[pendingCount]][1]) {
                                int slotHeight = rects[2][3] / 6;
                                String selectedName = AppLifecycle.getString(GlyphTables.allTables[cursor2][item][3]);
                                textFont.write(AppLifecycle.graphics, selectedName, rects[2][0] + rects[2][2] / 2,
                                        rects[2][1] + slotHeight / 2, 3);
                                for (int slot = 0; slot < equippedItem.length; slot++) {
                                    String slotName;
                                    if (equippedItem[slot] != -1) {
                                        slotName = AppLifecycle.getString(GlyphTables.allTables[cursor2 + 5][equippedItem[slot]][3]);
                                    } else {
                                        slotName = AppLifecycle.getString(34);
                                    }
                                    textFont.write(AppLifecycle.graphics, slotName, rects[2][0] + rects[2][2] / 2,
                                            rects[2][1] + slotHeight / 2 + slotHeight * (slot + 1), 3);
                                }
                            }
                        }
                    }
                    // The cursor is drawn only on the panel the current subMode controls.
                    if (subMode == 0) {
                        if (ownedCount > 0) {
                            sprites[5].drawFrame(AppLifecycle.graphics, 57, rects[1][0] + 5,
                                    rects[1][1] + 10 + pendingCount * rects[1][3] / 5, 7);
                        }
                    } else if (subMode == 1) {
                        // The slot cursor is offset by one row because the first row of the slot
                        // panel holds the item name.
                        sprites[5].drawFrame(AppLifecycle.graphics, 57, rects[2][0] + 5,
                                rects[2][1] + 10 + (frameCountB + 1) * rects[2][3] / 5, 7);
                    } else if (subMode == 2) {
                        // The plug-in picker is drawn over the other panels. Its rows are sized by
                        // the full table length even though only owned plug-ins are listed.
                        int[][] pluginRects = getRects(5, 98, 0);
                        sprites[5].drawFrame(AppLifecycle.graphics, 98, 0, 0, 0);
                        drawBand(pluginRects[1][0], pluginRects[1][1], pluginRects[1][2], pluginRects[1][3],
                                GlyphTables.allTables[cursor2 + 5].length);
                        fillColorRect(pluginRects[2][0], pluginRects[2][1], pluginRects[2][2], pluginRects[2][3], 2300443);
                        int rowHeight = pluginRects[1][3] / length;
                        int rowY = pluginRects[1][1] + rowHeight / 2;
                        int shown = 0;
                        if (pluginCount != 0) {
                            // The cursor row is found from cameraXB times rowHeight because owned
                            // plug-ins are drawn packed from the top, one rowHeight apart.
                            sprites[5].drawFrame(AppLifecycle.graphics, 57, pluginRects[1][0] + 5, rowY + cameraXB * rowHeight, 7);
                            for (int plugin = 0; plugin < GlyphTables.allTables[cursor2 + 5].length; plugin++) {
                                if (player.hasAbilityBit(cursor2 + 5, plugin)) {
                                    String pluginName = AppLifecycle.getString(GlyphTables.allTables[cursor2 + 5][plugin][3]);
                                    textFont.write(AppLifecycle.graphics, pluginName, pluginRects[1][0] + pluginRects[1][2] / 2, rowY, 3);
                                    rowY += rowHeight;
                                    // shown counts the owned plug-ins drawn so far, so the
                                    // description appears for the one at the cursor position.
                                    if (cameraXB == shown) {
                                        drawNamedText(pluginRects[2][0] + pluginRects[2][2] / 2, pluginRects[2][1],
                                                pluginRects[2][2], pluginRects[2][3], cursor2 + 5, plugin);
                                    }
                                    shown++;
                                }
                            }
                        } else {
                            textFont.write(AppLifecycle.graphics, "\\1无插件，不能附魔\\0\n",
                                    pluginRects[1][0] + pluginRects[1][2] / 2, pluginRects[1][1] + rowHeight, 3);
                        }
                    }
                    drawTextPanel2();
                    drawButtonLabels(230, 231);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Builds the two panels used by screens 6 and 7 from sheet 5, which must already be loaded. It
     * must be called before either screen is drawn.
     */
    static void initPanels() {
        sprites2 = new Particle[2];
        for (int i = 0; i < sprites2.length; i++) {
            sprites2[i] = new Particle();
            sprites2[i].setSprite(sprites[5]);
        }
        // Only panel 0 gets a fixed action here. Panel 1's action is set each frame from cursor2
        // by updateScreen.
        sprites2[0].setAction(0, -1);
    }
}
