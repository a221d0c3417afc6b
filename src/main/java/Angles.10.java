/*
 * Holds the game's shared state as static fields and drives several screen-level tasks from it.
 * Script commands fill `holdKeys`, and they either show a dialog text, whose inline `%...-%`
 * commands set the portrait animations, or run a timed caption sequence that `updateTextScroll`
 * fades in and out and advances. `startScriptWait` arms a key-input wait in the `bestSlot*`
 * fields, and `updateScriptWait` must then be called every frame until it dispatches a success or
 * failure script. Save data is a 137-byte array: difficulty, bonus, bit-packed map and shown-text
 * flags, and a 16-bit unlock mask all have fixed offsets in it. The menu screens read keys, change
 * menu modes and draw each frame.
 */
import javax.microedition.lcdui.Image;

public class Angles extends AppLifecycle {

    public static Image backImage = null;
    public static int menuId;

    static byte mode = 0;

    private static byte prevMenuMode;

    static Particle[] sprites2;

    static int frameCounter = 0;
    static int cameraX = 0;
    static int category = -1;
    static boolean confirming = false;
    static int animFrame = 0;
    static int count = 0;
    static byte phase = 0;
    static byte fadeTarget = -1;
    static Particle cursorSprite;
    static Particle backupActor;
    static Particle bottomCursor;
    static int lastButton = -1;
    static Particle backPanel;
    static SpriteSheet textFont = new SpriteSheet();
    public static boolean hasPurchased = false;
    static PlayerCharacter player;
    static SpriteSheet[] sprites = new SpriteSheet[88];
    public static int categoryIndex = -1;
    public static int areaIndex = 0;

    public static int bonusCount = 0;
    public static int difficulty = 1;
    public static int originX = 0;
    public static Actor[][] mapObjects;
    public static byte[] groupCounts;
    public static byte[] mapData = null;
    public static int playerX = 0;
    public static int playerY = 0;
    static boolean cameraDone = false;
    public static Actor[] activeObjects = new Actor[10];

    static int bufferedCount = 0;
    public static boolean dialogFlag = false;
    public static Actor[] buttons;
    public static Actor[] effectFrames;
    public static int holdCount;
    public static int columnCount;
    public static int holdKey;
    public static boolean canPause = false;
    public static int cheatIndex = 0;
    public static final int[] cheatCode = new int[]{16, 17, 16, 5};
    static boolean debugOn = false;
    public static int[] scoreDigits = new int[3];
    public static int hp = 0;
    public static int killCount2 = 0;
    static boolean flashing = false;
    static int coinCount = 0;
    static Particle bgImageLayer;
    static PixelEffect gauge;
    static int gaugeIndex = 0;
    public static int ammoTotal = 0;
    public static int bombCount = 0;
    public static int mapWidth = 0;
    public static int comboCount = 0;
    public static int[] cooldowns = new int[4];
    static int battleCounter;
    public static boolean eventPending = false;
    public static boolean holdFlag = false;
    public static int dialogIndex = 0;
    /**
     * Copied from `cmd[4..7]` by `applyScriptCommand`: [0] command kind, [1] first text index, [2]
     * last text index of a caption sequence, [3] caption length in 3-frame steps.
     */
    public static short[] holdKeys = new short[4];

    public static int currentIndex = -1;
    public static String currentText2 = "";
    static Particle dialogUpSprite;
    static Particle allyActor;
    /**
     * One value per portrait, [0] for `dialogUpSprite` and [1] for `allyActor`, taken from a
     * numeric text command; a positive value is negated when the other portrait becomes the
     * speaker.
     */
    static int[] arrowTimers = new int[]{0, 0};

    static boolean rivalFlag = false;
    static int revealedChars = 0;
    static int roundTimer = 0;
    static int roundIndex = 0;
    static boolean isScrolling = false;
    static String currentText = "";
    static boolean busy = false;
    static int blockCursor = 0;
    /**
     * Wait state set by `startScriptWait`: A is the mode, B the script run on success, C the
     * script run on failure, D the key watched (-1 means no wait), E the frame limit, F the press
     * count or choice count.
     */
    static short bestSlotA = -1;
    static short bestSlotB = -1;
    static short bestSlotC = -1;
    static short bestSlotD = -1;
    static short bestSlotE = -1;
    static int bestCount = 0;
    static short bestSlotF = -1;
    static int bestTotal = 0;
    private static byte[] packedData;
    /**
     * 137 bytes: byte 0 zero means no save, 84 difficulty, 85 bonusCount, 92–93 shown-text flags,
     * 94 on map flags, 135–136 the unlock mask.
     */
    public static byte[] saveBytes;
    public static boolean demoMode = false;
    public static boolean flashing2 = false;
    /**
     * Indexed as [categoryIndex][row][flag]; `unpackSaveBits` writes into whichever array this
     * refers to.
     */
    static byte[][][]

            mapFlagsGrid = ItemConfig.defaultMapFlags;
    static int mapLayerIndex = 0;
    /**
     * Unlock bitmask: five bits per ID, one for each item type 7 to 11; type 12 sets bit 0.
     */
    private static short checksum = 0;

    public static int cameraOffsetX;

    public static int cameraOffsetY;

    public static boolean cameraLocked;
    public static boolean cameraFollow;
    public static int cameraDelay = 0;
    /**
     * One flag per once-only text used by command kind 1; 1 means already shown. `resetSaveData`
     * sets all ten to 0.
     */
    static byte[] colorWeights = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static Particle cursor;
    static int introIndex = 0;
    static boolean introDone = false;
    private static boolean cameraMoving = false;

    /**
     * Draws the text panel only while `busy`. `lines[0]` is the line count from `wrapText`. The
     * first line is centred, and the remaining `lines[0]-1` lines are drawn left-aligned at x 20
     * one line-height lower.
     */
    static void drawTextPanel2() {
        if (!busy) {
            return;
        }

        short[] lines = textFont.wrapText(currentText, 200, 320);
        int x = 120;
        int panelHeight = textFont.getLinesHeight(lines[0]);
        // the panel grows by 10 pixels a frame until it fits the text
        if (isScrolling) {
            roundIndex += 10;
            if (roundIndex > panelHeight) {
                roundIndex = panelHeight;
                isScrolling = false;
            }
        } else {
            roundIndex = panelHeight;
        }

        // Centres the panel on the 320-pixel screen height, so a 60-pixel panel starts at y 130.
        int y = 160 - (roundIndex >> 1);

        // The panel is 204 pixels wide starting at x 18, centred on x 120 of the 240-pixel screen.
        fillColorRect(x - 100 - 2, y, 204, roundIndex + 1, 0);
        // Clipping to the panel keeps text inside it while `roundIndex` is still growing.
        setClip(x - 100 - 2, y, 204, roundIndex + 1);
        textFont.drawWrappedText(graphics, currentText, lines, 120, y, 0, 1, 17);
        textFont.drawWrappedText(graphics, currentText, lines, x - 100, y + textFont.getLinesHeight(1), 1, lines[0] - 1, 20);

        // The full-screen clip is restored before the caps and borders are drawn, because the cap
        // frames reach above and below the panel.
        setClip(0, 0, 240, 320);
        sprites[5].drawFrame(graphics, 90, 120, y - 3, 0);
        sprites[5].drawFrame(graphics, 91, 120, y + roundIndex, 0);

        setColor(0);
        int w = 2;
        // The `w` terms cancel, so each border line is vertical. Each side gets a black and a
        // white line, drawn one pixel apart.
        drawLine(14, y + 5, (14 - w) + w, y + roundIndex - 8);
        drawLine(16, y + 5, (16 + w) - w, y + roundIndex - 8);
        drawLine(225, y + 5, (225 - w) + w, y + roundIndex - 8);
        drawLine(223, y + 5, (223 + w) - w, y + roundIndex - 8);
        setColor(16777215);
        drawLine(15, y + 5, (15 - w) + w, y + roundIndex - 8);
        drawLine(17, y + 5, (17 + w) - w, y + roundIndex - 8);
        drawLine(224, y + 5, (224 - w) + w, y + roundIndex - 8);
        drawLine(222, y + 5, (222 + w) - w, y + roundIndex - 8);
    }

    /**
     * Called once per frame during a caption sequence. One step lasts 3 frames. With 4 fade
     * colours and `holdKeys[3]` = 20, steps 0–3 fade in, steps 4–15 are white, and steps 16–19 use
     * colours 3 down to 0. At step 20 the next caption starts.
     */
    static void   updateTextScroll() {
        blockCursor++;
        int cursor2 = blockCursor / 3;

        // The whole screen is cleared every frame, so only the caption is visible.
        clearScreen();
        resetGraphics();

        // fade the text in, hold it in white, then fade it out again
        if (cursor2 < ItemConfig.fadeColors.length) {
            textFont.setTextColor(ItemConfig.fadeColors[cursor2]);
        } else if (cursor2 < holdKeys[3] - ItemConfig.fadeColors.length) {
            textFont.setTextColor(16777215);

        } else if (cursor2 < holdKeys[3]) {
            textFont.setTextColor(ItemConfig.fadeColors[(holdKeys[3] - 1) - cursor2]);
        } else if (cursor2 == holdKeys[3]) {
            blockCursor = 0;
            currentIndex++;

            // Kind 2 is reapplied with the same last index, so `applyScriptCommand` loads the next
            // text and resets `blockCursor`. Past the last index, kind -1 ends the sequence.
            if (currentIndex <= holdKeys[2]) {
                applyScriptCommand(new short[]{0, 0, 0, 0, 2, (short) currentIndex, holdKeys[2], 0});
            } else

            {
                applyScriptCommand(new short[]{0, 0, 0, 0, -1, -1, 0, 0});
                textFont.setColorIndex(0);
            }
        }
        // Text is wrapped to 220 pixels and centred vertically on 160.
        short[] lines = textFont.wrapText(currentText2, 220, 320);
        int y = 160 - (textFont.getLinesHeight(lines[0]) >> 1);

        textFont.drawWrappedText(graphics, currentText2, lines, 120, y, 0, lines[0], 17);

    }

    /**
     * Only `cmd[4..7]` is read here; the first four entries are ignored. Kind -1 clears all text
     * state; kind 0 shows a dialog text after stripping its commands; kind 1 shows a text once;
     * kind 2 loads the next caption of a sequence. Any other kind only updates `holdKeys` and
     * `currentIndex`.
     */
    public static void applyScriptCommand(short[] cmd) {
        for (int i = 0; i < 4; i++) {
            holdKeys[i] = cmd[4 + i];
        }

        currentIndex = holdKeys[1];
        switch (holdKeys[0]) {
            default:
                break;
            case -1:
                currentIndex = -1;
                currentText2 = "";
                holdFlag = false;
                rivalFlag = false;
                revealedChars = 0;
                roundTimer = 0;
                clearDialogText();
                // Both paths break; the hint is hidden only when no event is pending.
                if (!eventPending) {
                    setHint(false, -1);
                    break;
                }
                break;
            case 0:
                if (currentIndex >= 0) {
                    // The raw text goes through `parseTextCommands` first, so portrait animations
                    // change before the text is shown.
                    currentText2 = parseTextCommands(getText(currentIndex));
                    holdFlag = true;
                    rivalFlag = false;
                    revealedChars = 0;
                    roundTimer = 0;
                    if (!eventPending) {
                        setHint(true, -1);
                    }
                }
                break;
            case 1:
                // each of these texts is only shown once
                if (currentIndex >= 0) {
                    // `colorWeights` has ten entries, so kind 1 needs indices 0 to 9. Its texts
                    // sit 284 entries further on in the text table.
                    if (colorWeights[currentIndex] == 0) {
                        colorWeights[currentIndex] = 1;
                        currentText2 = getText(currentIndex + 284);
                        holdFlag = true;
                        rivalFlag = false;
                        revealedChars = 0;
                        roundTimer = 0;
                        if (!eventPending) {
                            setHint(true, -1);
                        }
                        setDialogText(currentText2);
                        break;
                    }
                    // An already-shown text is not shown again: the index is reset and the dialog
                    // text cleared.
                    currentIndex = -1;
                    clearDialogText();
                }
                break;
            case 2:
                if (currentIndex >= 0) {
                    currentText2 = getText(currentIndex);
                    rivalFlag = false;
                    revealedChars = 0;
                    roundTimer = 0;
                    blockCursor = 0;
                }
                break;
            case 3:
                getText(currentIndex);
                break;
        }
    }

    // strips commands written as %name-% from the text and applies them to the portraits
    static String parseTextCommands(String str) {
        int len = str.length();
        String cleanedStr = "";
        String cmd = "";
        int[] actions = new int[]{-1, -1, -1, -1};
        int i = 0;
        int state = 0;
        // State 0 copies characters to the output; a '%' switches to state 1. State 1 collects
        // command characters until a '-' that is followed by '%'.
        while (i < len) {
            char ch = str.charAt(i++);
            boolean done = false;
            if (state == 0) {
                if (ch == '%') {
                    state = 1;
                } else {
                    cleanedStr = new StringBuffer().append(cleanedStr)
                            .append(ch).toString();
                }
            } else if (state == 1) {
                if (ch == '-') {
                    if (str.charAt(i) == '%') {
                        i++;
                        state = 0;
                        done = true;
                    } else {
                        debugAssert(false, new StringBuffer()
                                .append("cmd error: cmd is not finished with \"-%\",")
                                .append("text == ").append(str)
                                .toString());
                    }
                } else {
                    cmd = new StringBuffer().append(cmd).append(ch)
                            .toString();
                }
            }
            if (done) {
                // A numeric command sets the portrait value. Words pick the speaker (`up`/`down`),
                // the portrait direction (`in`/`out`) and an effect (`shack`/`jump`). Unknown
                // words are written back into the text unchanged.
                try {
                    actions[3] = Integer.parseInt(cmd);
                } catch (NumberFormatException nfe) {
                    if (cmd.compareTo("up") == 0) {
                        actions[0] = 0;
                    } else if (cmd.compareTo("down") == 0) {
                        actions[0] = 1;
                    } else if (cmd.compareTo("in") == 0) {
                        actions[1] = 0;
                    } else if (cmd.compareTo("out") == 0) {
                        actions[1] = 1;
                    } else if (cmd.compareTo("shack") == 0) {
                        actions[2] = 1;
                    } else if (cmd.compareTo("jump") == 0) {
                        actions[2] = 0;
                    } else {
                        cleanedStr = new StringBuffer().append(cleanedStr)
                                .append("%").append(cmd).append("-%")
                                .toString();
                    }
                }
                cmd = "";
            }
        }
        // An unterminated command at the end of the string is written back with its leading '%'.
        if (state == 1) {
            cleanedStr = new StringBuffer().append(cleanedStr).append("%").append(cmd).toString();
        }


        // For example, "%up-%%in-%Hi" returns "Hi" with actions {0, 0, -1, -1}, which gives the
        // upper portrait animation 2. If no speaker word is present, no portrait changes and a
        // numeric value is dropped.
        if (actions[0] == 0) {


            if (actions[1] == 0) {


                if (actions[2] == 0) {
                    dialogUpSprite.setPosition(120, 160);
                    dialogUpSprite.setAnimation(4, 1);
                } else if (actions[2] == -1) {
                    dialogUpSprite.setPosition(120, 160);
                    dialogUpSprite.setAnimation(2, 1);
                }
            } else if (actions[1] == 1) {
                if (actions[2] == 0) {
                    dialogUpSprite.setPosition(120, 160);
                    dialogUpSprite.setAnimation(5, 1);
                } else if (actions[2] == -1) {
                    dialogUpSprite.setPosition(120, 160);
                    dialogUpSprite.setAnimation(3, 1);
                }
            } else if (actions[1] == -1) {
                if (actions[2] == 1) {
                    dialogUpSprite.setPosition(120, 160);
                    dialogUpSprite.setAnimation(6, 1);
                } else if (actions[2] == -1) {
                    dialogUpSprite.setPosition(120, 160);
                    dialogUpSprite.setAnimation(8, -1);
                }
            }

            // The ally portrait is switched to the looping animation 11 only when its own value is
            // nonzero.
            if (allyActor != null && allyActor.frames != null) {

                if (arrowTimers[1] != 0) {
                    allyActor.setPosition(120, 160);
                    allyActor.setAnimation(11, -1);
                }
            }
            // The speaker takes the new value, and the other portrait's positive value becomes
            // negative.
            arrowTimers[0] = actions[3];
            if (arrowTimers[1] > 0) {
                arrowTimers[1] = -arrowTimers[1];
            }
        } else if (actions[0] == 1) {
            if (actions[1] == 0) {
                if (actions[2] == -1) {
                    allyActor.setPosition(120, 160);
                    allyActor.setAnimation(0, 1);
                }
            } else if (actions[1] == 1) {
                if (actions[2] == -1) {
                    allyActor.setPosition(120, 160);
                    allyActor.setAnimation(1, 1);
                }
            } else if (actions[1] == -1) {
                if (actions[2] == 1) {
                    allyActor.setPosition(120, 160);
                    allyActor.setAnimation(7, 1);
                } else if (actions[2] == -1) {
                    allyActor.setPosition(120, 160);
                    allyActor.setAnimation(9, -1);
                }
            }

            if (dialogUpSprite != null && dialogUpSprite.frames != null) {

                if (arrowTimers[0] != 0) {
                    dialogUpSprite.setPosition(120, 160);
                    dialogUpSprite.setAnimation(10, -1);
                }
            }
            arrowTimers[1] = actions[3];
            if (arrowTimers[0] > 0) {
                arrowTimers[0] = -arrowTimers[0];
            }
        }
        return cleanedStr;
    }


    /**
     * Reads `cmd[4..9]`. Modes 0 and 1 set the hold flag and restart the frame count; mode 2 keeps
     * its counters. A choice menu is opened only when a key is given.
     */
    static void startScriptWait(short[] cmd) {
        bestSlotA = cmd[4];
        bestSlotB = cmd[5];
        bestSlotC = cmd[6];
        bestSlotD = cmd[7];
        bestSlotE = cmd[8];
        bestSlotF = cmd[9];
        if (bestSlotA == 0 || bestSlotA == 1) {
            holdFlag = true;
            bestCount = 0;
        }
        if (bestSlotD != -1) {
            openChoiceMenu(bestSlotD, bestSlotE, bestSlotF > 0, bestSlotF);
            setMenuVisible(true);
        }
    }

    /**
     * Runs every frame while a wait is armed (D != -1) and exits straight away otherwise. Every
     * resolution sets D back to -1, so each script is dispatched only once.
     */
    static void updateScriptWait() {
        if (bestSlotD == -1) {
            return;
        }


        if (bestSlotA == -1) {
            bestSlotB = -1;
            bestSlotC = -1;
            bestSlotD = -1;
            bestSlotE = -1;
            holdFlag = false;
            return;
        }


        // Mode 0 waits without a time limit for key D, then runs script B.
        if (bestSlotA == 0) {
            setChoiceCount(0);
            if (isKeyPressed(bestSlotD)) {
                bestSlotD = -1;
                holdFlag = false;
                dispatchCommand(findScript(bestSlotB));
                setChoiceCount(1);
                return;
            }
            return;
        }


        // Mode 1 checks key D first, so the right key is never counted as a wrong one. Any other
        // key, or E frames without input, runs script C if set. For example, with E = 60 the 60th
        // frame without input fails.
        if (bestSlotA == 1) {
            setChoiceCount(0);
            if (isKeyPressed(bestSlotD)) {
                bestSlotD = -1;
                holdFlag = false;
                dispatchCommand(findScript(bestSlotB));
                setChoiceCount(1);
            } else if (getPressedKey() != -1 || bestCount >= bestSlotE) {
                bestSlotD = -1;
                holdFlag = false;
                if (bestSlotC != -1) {
                    dispatchCommand(findScript(bestSlotC));
                }
                clearSealedFlags();
                setChoiceCount(2);
            }
            bestCount++;
            return;
        }


        // Mode 2 counts presses of key D. Reaching F presses within E frames runs B; otherwise C
        // runs once the count passes E. For example, E = 90 and F = 10 means ten presses in 90
        // frames.
        if (bestSlotA == 2) {
            bestCount++;
            setChoiceCount(0);
            if (isKeyPressed(bestSlotD)) {
                bestTotal++;
            }
            if (bestCount > bestSlotE || bestTotal >= bestSlotF) {
                if (bestTotal >= bestSlotF && bestCount <= bestSlotE) {
                    bestCount = 0;
                    bestSlotD = -1;
                    holdFlag = false;
                    if (bestSlotB != -1) {
                        dispatchCommand(findScript(bestSlotB));
                        setChoiceCount(1);
                        return;
                    }
                    return;
                }
                bestCount = 0;
                bestSlotD = -1;
                holdFlag = false;
                if (bestSlotC != -1) {
                    dispatchCommand(findScript(bestSlotC));
                }
                clearSealedFlags();
                setChoiceCount(2);
            }
        }
    }

    /**
     * Acts only in categories 7 and 12. Each object with `params[0]` equal to 8 is cast to `Npc`
     * and set to 60% of `baseStats[0]`, so 250 becomes 150. The same map entries are then set in
     * `mapData` and cleared in row 0 of the current category's flags. `refreshMapObjects` always
     * runs.
     */
    static void clearSealedFlags() {
        if ((categoryIndex == 7 || categoryIndex == 12)) {
            for (int i = 0; i < mapObjects[areaIndex].length; i++) {
                Actor o = mapObjects[areaIndex][i];
                if (o != null && o.params[0] == 8) {
                    Npc go = (Npc) o;
                    go.health = (go.baseStats[0] * 6) / 10;

                    mapData[7] = 1;
                    mapData[12] = 1;
                    mapData[13] = 1;
                    mapData[14] = 1;
                    mapData[15] = 1;

                    mapFlagsGrid[categoryIndex][0][7] = 0;
                    mapFlagsGrid[categoryIndex][0][12] = 0;
                    mapFlagsGrid[categoryIndex][0][13] = 0;
                    mapFlagsGrid[categoryIndex][0][14] = 0;
                    mapFlagsGrid[categoryIndex][0][15] = 0;


                }
            }
        }
        refreshMapObjects();
    }

    public static void saveRpay() {
        saveRecord("Rpay", packedData);
    }

    public static void loadRpay() {
        // A missing record falls back to the default pay data.
        packedData = loadRecord("Rpay");
        if (packedData == null) {
            packedData = ItemConfig.defaultPayData;
        }
    }

    public static void saveRagnarok() {
        // Writes `saveBytes` as they stand, so the packed bits and the unlock mask must already be
        // written into the array.
        saveRecord("Ragnarok", saveBytes);
    }

    /**
     * A missing record gives 137 zero bytes. A zero in byte 0 marks demo mode, and difficulty and
     * the unpacked flags are then not read. `demoMode` is never cleared here.
     */
    public static void loadRagnarok() {
        saveBytes = loadRecord("Ragnarok");
        if (saveBytes == null) {
            saveBytes = new byte[137];
        }
        if (saveBytes[0] == 0) {
            demoMode = true;
            saveBytes[84] = -1;
        }
        if (!demoMode) {
            difficulty = saveBytes[84];
            bonusCount = saveBytes[85];

            unpackSaveBits();
            loadLevelCounter();
        }
    }

    public static void resetSaveData() {
        saveBytes = new byte[137];
        demoMode = true;
        mapFlagsGrid = ItemConfig.defaultMapFlags;
        colorWeights = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        checksum = 0;
    }

    // map flags are stored one bit each from byte 94 on, every row starting on a new byte;
    // the shown-text flags are stored five to a byte from byte 92 on
    public static void unpackSaveBits() {
        // `usedLastBit` reflects only the last flag of a row. It stops a second byte advance when
        // the row ended exactly on a byte boundary. A 10-flag row uses byte 94 and two bits of
        // byte 95, and the next row starts at 96; an 8-flag row fills byte 94 alone.
        int bitPos = 0;
        int usedLastBit = 0;
        int byteIndex = 94;
        int index = 92;

        int len1 = mapFlagsGrid.length;
        for (int i = 0; i < len1; i++) {
            usedLastBit = 0;
            int len2 = mapFlagsGrid[i].length;
            for (int j = 0; j < len2; j++) {
                bitPos = 0;
                int len3 = mapFlagsGrid[i][j].length;
                for (int k = 0; k < len3; k++) {
                    usedLastBit = 0;
                    mapFlagsGrid[i][j][k] = (byte) ((saveBytes[byteIndex] >> bitPos++) & 1);
                    if (bitPos == 8) {
                        bitPos = 0;
                        byteIndex++;
                        usedLastBit = 1;
                    }
                }
                if (usedLastBit == 0) {
                    byteIndex++;
                }
            }
        }
        index = 92;
        bitPos = 0;
        // Ten flags at five per byte fill bytes 92 and 93.
        for (int i2 = 0; i2 < 10; i2++) {
            colorWeights[i2] = (byte) ((saveBytes[index] >> bitPos++) & 1);
            if (bitPos == 5) {
                index++;
                bitPos = 0;
            }
        }
    }

    /**
     * Must walk the grid in the same order and with the same byte advances as `unpackSaveBits`.
     * Bits are ORed in, so a flag cleared in memory stays set unless the target bytes were zero
     * beforehand.
     */
    public static void packSaveBits() {
        int bitPos = 0;
        int usedLastBit = 0;
        int byteIndex = 94;
        int index = 92;

        int len1 = mapFlagsGrid.length;
        for (int i = 0; i < len1; i++) {
            usedLastBit = 0;
            int len3 = mapFlagsGrid[i].length;
            for (int j = 0; j < len3; j++) {
                bitPos = 0;
                int len4 = mapFlagsGrid[i][j].length;
                for (int k = 0; k < len4; k++) {
                    usedLastBit = 0;
                    saveBytes[byteIndex] = (byte) (saveBytes[byteIndex] | ((mapFlagsGrid[i][j][k] & 1) << bitPos++));
                    if (bitPos == 8) {
                        bitPos = 0;
                        byteIndex++;
                        usedLastBit = 1;
                    }
                }
                if (usedLastBit == 0) {
                    byteIndex++;
                }
            }
        }
        index = 92;
        bitPos = 0;
        for (int i3 = 0; i3 < 10; i3++) {
            saveBytes[index] = (byte) (saveBytes[index] | ((colorWeights[i3] & 1) << bitPos++));
            if (bitPos == 5) {
                index++;
                bitPos = 0;
            }
        }
    }

    /**
     * Shows text 283 at the left edge, vertically centred on y 50, until the accumulated
     * `frameTime` passes 2000. The timer then resets.
     */
    public static void updateTimerOverlay() {
        if (flashing2) {
            mapLayerIndex += frameTime;
            if (mapLayerIndex > 2000) {
                flashing2 = false;
                mapLayerIndex = 0;
                return;
            }
            textFont.setColorIndex(2);
            textFont.drawString(graphics, getText(283), 0, 50, 6);
            textFont.setColorIndex(0);
        }
    }

    public static void loadLevelCounter() {
        int index = 135;
        // Little-endian: bytes 0x05 and 0x01 give 0x0105. The mask keeps only the high byte of the
        // shifted value.
        checksum = (short) ((saveBytes[index] & 255) | ((saveBytes[index + 1] << 8) & 65280));
    }

    public static void saveLevelCounter() {
        int index = 135;
        saveBytes[index] = (byte) (checksum & 255);
        saveBytes[index + 1] = (byte) ((checksum >> 8) & 255);
    }

    /**
     * Sets bit (type - 7) + ID * 5, so type 9 with ID 1 sets bit 7. In a 16-bit short, IDs 0 to 2
     * fit. Unlocking type 7 while `bonusCount` equals `difficulty - 1` raises difficulty, capped
     * at 3. The mask is written to `saveBytes` straight away.
     */
    public static void unlockItem(int type, int ID) {
        if (type == 12) {
            checksum = (short) (checksum | 1);
        } else {
            int bit = type - 7;
            if (bit == 0 && bonusCount == difficulty - 1) {
                difficulty++;
                if (difficulty > 3) {
                    difficulty = 3;
                }
            }
            checksum = (short) (checksum | (1 << (bit + (ID * 5))));
        }
        saveLevelCounter();
    }

    public static boolean isItemUnlocked(int type, int ID) {
        if (type == 12) {
            return (checksum & 1) > 0;
        }
        return (checksum & (1 << ((type - 7) + (ID * 5)))) > 0;
    }

    /**
     * Counts the unlocked types 7 to 11 for one ID, giving 0 to 5.
     */
    public static byte countUnlocked(int ID) {
        byte i;
        byte count = 0;
        for (i = 7; i < 12; i = (byte) (i + 1)) {
            if (isItemUnlocked(i, ID)) {
                count = (byte) (count + 1);
            }
        }
        return count;
    }

    public static void drawCursorIcon() {
        // The locked icon takes precedence over the follow icon.
        if (cameraLocked) {
            sprites[1].drawModule(graphics, 36, cameraOffsetX, cameraOffsetY, 0);
        } else if (cameraFollow) {
            sprites[1].drawModule(graphics, 37, cameraOffsetX, cameraOffsetY, 0);
        }
    }

    public static void setDelay(int delay) {
        cameraDelay = delay;
    }

    /**
     * Counts down once per call. At zero, a player in state 60 returns to state 0. The indicator
     * is drawn 10 pixels above the player and 5 pixels to the side that bit 0 of `flags` selects.
     */
    public static void updateDelayEffect() {
        if (cameraDelay > 0) {
            cameraDelay--;
            if (cameraDelay == 0 && player.state == 60) {
                player.setState(0);
                player.onFacingChanged(false);
            }
            sprites[2].drawFrame(graphics, 0, player.screenX + ((player.flags & 1) == 0 ? -5 : 5), player.screenY - 10, 0);
        }
    }


    public static boolean isBusy() {
        return false;
    }

    /**
     * Kind 1 shows text `index` (offset by 284) only once.
     */
    static void runScriptSingle(int index) {
        applyScriptCommand(new short[]{0, 0, 0, 0, 1, (short) index, (short) index, 0});
    }

    /**
     * Key 19 returns to the saved sub-mode and menu. Game states 8 and 9 pick the message, and any
     * other state draws an empty string, placed 10 pixels above centre.
     */
    static void drawLoadScreen() {
        if (isKeyPressed(19)) {
            setSubMode(prevMenuMode);

            setMenuMode(menuId);

        }

        drawBackground();
        String s = "";
        if (gameState == 8) {
            s = getText(262);
        } else if (gameState == 9) {
            s = getText(261);
        }

        short[] lines = textFont.wrapText(s, 230, 310);
        int y = 160 - (textFont.getLinesHeight(lines[0]) / 2) - 10;
        textFont.drawWrappedText(graphics, s, lines, 120, y, 0, lines[0], 17);
        drawButtonLabels(-1, 231);
    }

    static void drawOptionsScreen() {


        // Key 19 leaves the screen, and key 18 toggles `hasPurchased`.
        if (isKeyPressed(19)) {
            setSubMode(prevMenuMode);
            setMenuMode(menuId);

        } else if (isKeyPressed(18)) {
            hasPurchased = !hasPurchased;

        }

        // While `hasPurchased` is false, all sounds are stopped on every frame.
        if (!hasPurchased) {
            Particle.stopAllSounds();

        }
        drawBackground();
        String s = getText(239);
        s = new StringBuffer().append(s).append(hasPurchased ? getText(240) : getText(241))
                .toString();
        textFont.drawString(graphics, s, 120, 160, 3);
        drawButtonLabels(230, 231);
    }

/**
 * Draws `len` zero-padded digits, 6 pixels apart. The leading digit is clamped to 9, so 1234 with
 * `len` 3 draws "934".
 */
static void drawNumber(int n, int len, int x, int y) {
		int dx = x;
		int dy = y;
		for (int i = 0; i < len; i++) {
			int k = 0;
			if (i == len - 1) {
				k = n % 10;
			} else {
				int div = 1;
				for (int i2 = 0; i2 < (len - i) - 1; i2++) {
					div *= 10;
				}
				k = n / div;
				n %= div;
				if (k > 9) {
					k = 9;
				}
			}
			sprites[6].drawModule(graphics, k, dx, dy, 0);
			dx += 6;
		}
	}
	/**
	 * Only category 4 is checked, over the first `groupCounts[areaIndex]` objects of the current
	 * area. It returns true as soon as one with parameter 74 is in state 1.
	 */
	static boolean hasMonsterAt() {
		boolean result = false;
		if (categoryIndex == 4) {
			for (int i = 0; i < groupCounts[areaIndex]; i++) {
				if (mapObjects[areaIndex][i].getParam(0) == 74) {
					if (mapObjects[areaIndex][i].state == 1) {
						return true;
					}
				}

			}
		}
		return result;
	}
	/**
	 * Two levels: a stage (`introIndex`) and then a difficulty (`bonusCount`) once `introDone` is
	 * set. Keys 1/3 and 2/4 step through choices, 5/18 confirm and 19 goes back. The sprites it
	 * uses are created on first use and painted every call.
	 */
	static void updateMenuSelection() {
		int pl = ItemConfig.menuStages.length;
		// At difficulty 1 with fewer than four unlocks for ID 0, the last stage is left out of the
		// cycle.
		if (difficulty == 1 && countUnlocked(0) < 4) {
			pl--;
		}
		if (isKeyPressed(1) || isKeyPressed(3)) {
			if (!introDone) {
				introIndex--;
			} else {
				bonusCount--;
			}
		} else if (isKeyPressed(2) || isKeyPressed(4)) {
			if (!introDone) {
				introIndex++;
			} else {
				bonusCount++;
			}
		} else if (isKeyPressed(5) || isKeyPressed(18)) {
			if (!introDone) {
				introDone = true;
				// Stage 4 with fewer than four unlocks at the current level starts one difficulty
				// lower.
				if (countUnlocked(difficulty - 1) < 4
						&& introIndex == 4) {
					bonusCount = difficulty - 2;
				} else {
					bonusCount = difficulty - 1;
				}
			} else {
				// Confirming the difficulty opens menu mode 11 with the stage's cursor animation.
				setMenuMode(11);
				cursor.setAnimation(ItemConfig.menuAnimations[introIndex], 1);
				introDone = false;
			}
		} else if (isKeyPressed(19)) {
			if (introDone) {
				introDone = false;
			} else {
				if (categoryIndex == 1) {
					playSound("/34", 0, 2);
				} else {
					playSound("/34", 0, 1);
				}
				// Going back from the stage list returns to menu 7 and puts the player back at the
				// position stored in `params[2]` and `params[3]`.
				setMenuMode(7);
				player.posX = toWorldCoord(player.params[2]);
				player.posY = toWorldCoord(player.params[3]);
			}
		}
		if (!introDone) {
			// The index wraps both ways: with `pl` = 5, -1 becomes 4 and 5 becomes 0.
			introIndex = (introIndex + pl) % pl;
		} else {
			// In this case only `difficulty - 1` choices are offered, so the choice wraps over
			// that smaller range.
			if (countUnlocked(difficulty - 1) < 4 && introIndex == 4) {
				bonusCount = (bonusCount + difficulty - 1) % (difficulty - 1);
			} else {
				bonusCount = (bonusCount + difficulty) % difficulty;
			}
		}
		if (cursor == null) {
			cursor = new Particle();
			cursor.setSpriteSheet(sprites[31]);
			cursor.setPosition(0, 0);
		}
		// In game state 21, the cursor returns to looping animation 0.
		if (cursor.getAnimation() != 0 && gameState == 21) {
			cursor.setAnimation(0, -1);
		}
		cursor.updateAnimation();
		if (backupActor == null) {
			backupActor = new Particle();
			backupActor.setSpriteSheet(sprites[30]);
			backupActor.setPosition(120, 160);
		}

		if (backupActor.getAnimation() != ItemConfig.stageInfo[ItemConfig.menuStages[introIndex]][1]) {
			backupActor.setAnimation(ItemConfig.stageInfo[ItemConfig.menuStages[introIndex]][1], 1);
		}
		backupActor.updateAnimation();

		if (bottomCursor == null) {
			bottomCursor=new Particle();
			bottomCursor.setSpriteSheet(sprites[30]);
			bottomCursor.setAnimation(13, -1);
		}

		bottomCursor.setPosition(ItemConfig.menuCursorPositions[introIndex][0], ItemConfig.menuCursorPositions[introIndex][1]);
		bottomCursor.updateAnimation();
		cursor.paint();
		backupActor.paint();
		bottomCursor.paint();
		// The difficulty panel has rows 20 pixels apart. Levels at or above `difficulty` are
		// greyed, and so is the top unlocked level for stage 4 when it is still locked there.
		// Frame 57 marks the row at `bonusCount`.
		if (introDone) {
			int px = 18;
			int py = 130;
			fillColorRect(px, py, 204, 60, 0);
			for (int i = 0; i < ItemConfig.difficultyNames.length; i++) {
				String text = getText(ItemConfig.difficultyNames[i]);
                if (i >= difficulty) {
					textFont.setColorIndex(1);//unselectable colour
				} else {
					textFont.setColorIndex(0);
				}
				if (i == difficulty - 1 && countUnlocked(difficulty - 1) < 4 && introIndex == 4) {
					textFont.setColorIndex(1);
				}
				textFont.drawString(graphics, text, 120, py + 20 * i + 2, 17);
			}
			textFont.setColorIndex(0);

			setClip(0, 0, 240, 320);
			sprites[5].drawFrame(graphics, 90, 120, py - 3, 0);
			sprites[5].drawFrame(graphics, 91, 120, py + 60, 0);

			setColor(0);
			int w = 2;
			drawLine(14, py + 5, (14 - w) + w, py + 60 - 8);
			drawLine(16, py + 5, (16 + w) - w, py + 60 - 8);
			drawLine(225, py + 5, (225 - w) + w, py + 60 - 8);
			drawLine(223, py + 5, (223 + w) - w, py + 60 - 8);
			setColor(16777215);
			drawLine(15, py + 5, (15 - w) + w, py + 60 - 8);
			drawLine(17, py + 5, (17 + w) - w, py + 60 - 8);
			drawLine(224, py + 5, (224 - w) + w, py + 60 - 8);
			drawLine(222, py + 5, (222 + w) - w, py + 60 - 8);
			sprites[5].drawFrame(graphics, 57, 140, py + bonusCount * 20 + 15, 1);
		}
	}

    /**
     * Only sets `cameraMoving`; nothing else in this class reads it.
     */
    public static void setDirtyFlag() {
        cameraMoving = true;
    }
}
