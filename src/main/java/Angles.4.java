/*
 * Runs the game's front screens on shared static state: resource loading, logo, confirm dialog,
 * multi-step loaders with a progress readout, a horizontally scrolling area-selection scene and
 * three cursor menus. Each update method is meant to be called once per frame and draws straight
 * to the inherited graphics context. The loaders advance one stage per call through the shared
 * step and cursorStep counters, write a percentage to loadProgress and reset both counters before
 * switching screens. Screens chain through setScreen: resource load to 2, logo to 3, intro loader
 * to 4, any key to 5, level loader to 7. Packs must be opened before loadSprite or getImage and
 * closed afterwards.
 */
import javax.microedition.lcdui.Image;

public class Angles extends AppLifecycle {
    public static Image backImage = null;
    /**
     * Screen id that runThirdSequence switches to instead of its default 10; it is cleared back to
     * -1 once used, so it applies to one load only.
     */
    public static int pendingAction = -1;
    /**
     * Selects the loader updateSequence runs: 0 intro, 1 second, 2 third; any other value only
     * draws the progress screen.
     */
    static byte mode = 0;
    /**
     * Menu cursor shared by the three menus in handleSceneInput. It may briefly hold -1 or a value
     * one past the end until that menu's modulo wrap brings it back into range.
     */
    private static int cursor2;
    static Particle hintSprite;
    static int currentScreen = -1;
    static int pendingCount = 0;
    static int frameCount = 0;
    static int offsetX = 0;
    static int offsetY = 0;
    static int selectedIndex = -1;
    static boolean selectionMade = false;
    static short[][] shortTable = (short[][]) null;
    static int rowCount = 0;
    static int columnCount = 0;
    static byte stateFlag = 0;
    static byte lastChoice = -1;
    static Particle effectSprite;
    static int effectTimer = 0;
    static Particle listCursor;
    static Particle backupActor;
    static Particle activePanel;
    static Particle bottomCursor;
    static Particle infoSprite;
    /**
     * While true, updateMenuScene rebuilds the cursor, the layout and the scroll offset on every
     * call, which overrides any scrolling done with the keys.
     */
    static boolean bossActive;
    /**
     * One rect per module of the current scene frame, stored as x, y, width, height. The last
     * entry's width is used as the full scene width for centring and for the scroll limits.
     */
    static int[][] areaBounds;
    static byte[][] byteTables = {new byte[21], new byte[4], new byte[21], new byte[16], new byte[30], new byte[16],
            new byte[22]};
    /**
     * Indices into areaBounds; updateMenuScene draws a marker at the centre of each one and reads
     * it without a null check while listCursor is set.
     */
    static int[] freeIndexes;
    /**
     * Horizontal scroll offset of the scene, added to every area x when painting and placing the
     * cursor.
     */
    static int layer;
    public static int currentLevel = -1;
    static int previousLevel = -1;
    static Particle markerSprite;
    static SpriteSheet textFont = new SpriteSheet();
    static Particle backPanel;
    static SpriteSheet[] fonts = new SpriteSheet[2];
    /**
     * Five colours for the stripe lines drawn one per row above the confirm dialog's bottom bar.
     */
    static int[] colorTable1 = {12176844, 362688, 1987704, 1130591, 729651};
    /**
     * Fill colours for the three nested boxes behind each confirm-dialog label, from the outermost
     * box inwards.
     */
    static int[] palette = {12176844, 942992, 1192779};
    public static boolean hasPurchased = false;
    /**
     * Stage counter shared by every loader; each one sets it back to 0 when it finishes so the
     * next loader starts at its first stage.
     */
    static int step = 0;
    /**
     * Index into the sprite-id list that the current loader stage is walking; reset to 0 whenever
     * a list is finished.
     */
    static int cursorStep = 0;
    /**
     * Percentage shown by drawLoadingProgress. It is a byte, so it holds values up to 127; the
     * loaders set fixed values near the end.
     */
    static byte loadProgress = 0;
    /**
     * Animated box behind the percentage text. The loaders set it to null when they finish so the
     * next loading screen rebuilds it.
     */
    static Particle cursorActor = null;
    /**
     * When false, runLoadingSteps skips saving, the pack loads and most sprite loads, and only
     * walks the id lists. Its last stage sets it back to true.
     */
    static boolean musicOn = true;
    static PlayerCharacter player;
    static SpriteSheet[] sprites = new SpriteSheet[88];
    public static int categoryIndex = -1;
    public static int areaIndex = 0;
    public static int bonusCount = 0;
    public static int bonusTotal = 0;
    static Actor activeLevelData = null;
    public static int[][] areaPoints;
    public static int originX = 0;
    public static int originY = 0;
    /**
     * Category chosen for the next load; copied into categoryIndex by runSecondSequence and by
     * runLoadingSteps stage 1.
     */
    public static int lastAreaA = -1;
    public static int hoverIndex = -1;
    /**
     * Together with bottomLimit, the player's start position for the next level; it is used only
     * when both values are above 0.
     */
    public static int anchorIndex = -1;
    public static int bottomLimit = -1;
    public static boolean overlayVisible = false;
    public static int overlayIndex = -1;
    static int overlayTimer = 0;
    public static int rewardValue;
    public static boolean rewardShown = false;
    public static int rewardCount = 0;
    public static final int[] rewardIcons = {16, 17, 16, 5};
    public static int[] rewardSlots = new int[3];
    public static int rewardIndex = 0;
    static int listOffset = 0;
    static int itemCount;
    static boolean listOpen;
    static boolean hintShown = false;
    static int hintStep;
    static int hintTarget = -1;
    static boolean hintDone = false;
    public static boolean panelReady;
    public static int panelValue;
    public static boolean panelConfirmed;
    public static int panelLevel;
    public static int panelSlot;
    public static Particle panelSprite;
    public static int panelTimer;
    public static int panelTarget;
    public static boolean autoEnabled = false;
    public static int autoIndex = -1;
    public static int autoMoney = 0;
    public static int autoCount = 0;
    static byte[][][] glyphData = ItemConfig.glyphTables;

    /**
     * Builds the area cursor and the info sprite from sheet 30. The cursor x is the centre of the
     * current area plus shiftX and its y is 160 plus the area top (480 - 320 = 160). For example,
     * an area at x 40, width 60 with shiftX 100 puts the cursor at x 170. Expects loadLayout to
     * have filled areaBounds and areaIndex to be in range.
     */
    static void createSelectionSprites(int shiftX) {
        bottomCursor = new Particle();
        bottomCursor.setSpriteSheet(Angles.sprites[30]);
        bottomCursor.setAnimation(13, -1);
        bottomCursor.setPosition(shiftX + areaBounds[areaIndex][0] + areaBounds[areaIndex][2] / 2, 480 - 320 + areaBounds[areaIndex][1]);
        infoSprite = new Particle();
        infoSprite.setSpriteSheet(Angles.sprites[30]);
        infoSprite.setAnimation(14, -1);
        infoSprite.setPosition(120, 480 - 320);
    }

    /**
     * Fills areaBounds with one rect per module of the scene frame for the current category, read
     * from sheet 30. It needs sheet 30 loaded and categoryIndex set to a row of sceneFrames.
     */
    static void loadLayout() {
        int elementCount = sprites[30].getFrameModuleCount(ItemConfig.sceneFrames[categoryIndex][2]);
        areaBounds = new int[elementCount][4];
        for (int i = 0; i < elementCount; ++i) {
            sprites[30].getModuleRect(ItemConfig.sceneFrames[categoryIndex][2], i, areaBounds[i], 0);
        }
    }

    /**
     * Drops the scene sprites and the layout arrays. After this updateMenuScene draws nothing
     * until listCursor is set again, and any code that reads areaBounds needs loadLayout first.
     */
    static void clearSprites() {
        listCursor = null;
        backupActor = null;
        activePanel = null;
        bottomCursor = null;
        infoSprite = null;
        areaBounds = null;
        freeIndexes = null;
    }

    /**
     * Draws the area-selection scene for one frame: the scene frame scrolled by layer, a marker on
     * each free area, the two scene actors and the cursor that follows the current area. Left and
     * right keys move layer by 10 within limits taken from the scene width.
     */
    static void updateMenuScene() {
        if (bossActive) {
            initCursor();
            loadLayout();
            // Starts with the scene centred. For example, a last width of 400 gives 120 + 80 + 30
            // = 230.
            layer = 120 + (areaBounds[areaBounds.length - 1][2] - 240) / 2 + 30 + 0;
            int centerX = layer + areaBounds[areaIndex][0] + areaBounds[areaIndex][2] / 2;
            // Re-centres when the current area's centre lies beyond x 150. With layer 230 and an
            // area at x 50, width 40, the centre is 300; since 300 is not above 400, layer drops
            // by 180 to 50, which puts the centre at 120. Centres past the scene width are moved
            // to 180 instead.
            if (centerX > 240 - (0 + 90)) {
                if (centerX > areaBounds[areaBounds.length - 1][2]) {
                    layer -= centerX - 180;
                } else {
                    layer -= centerX - (0 + 120);
                }
            }
        }
        if (listCursor != null) {
            listCursor.update();
            listCursor.paint();
            int framew = areaBounds[areaBounds.length - 1][2];
            // Scroll limits for a 400-wide scene: a left step is blocked once layer is below 0, so
            // layer stops at -10; a right step is blocked once layer is above 220, so layer stops
            // at 230, the starting value.
            if (isKeyHeld(4)) {
                if (!(layer - 10 - framew / 2 < 190 - framew - 0)) {
                    layer -= 10;
                }
            } else if (isKeyHeld(3)) {
                if (!(layer + 10 + framew / 2 > framew + 30 + 0)) {
                    layer += 10;
                }
            }
            // While the opening animation runs, the scene is clipped to its current frame's first
            // module, offset to (120, 160), so it appears through that shape. When the animation
            // ends, the selection sprites are created and the clip covers the whole screen. Each
            // branch sets one clip, matched by the popClip after painting.
            if (listCursor.isAnimationDone()) {
                listCursor.setAnimation(1, -1);
                Angles.initSprites();
                Angles.createSelectionSprites(layer);
                setClip(0, 0, 240, 320);
            } else {
                int[] _tRect = new int[4];
                listCursor.spriteSheet.getModuleRect(listCursor.getFrame(), 0, _tRect, 0);
                setClip(0 + 120 + _tRect[0], 0 + (320 - 160) + _tRect[1], _tRect[2], _tRect[3]);
            }
            // The scene and the area markers use a y offset of 160, the same value
            // createSelectionSprites gets from 480 - 320.
            sprites[30].paintFrame(graphics, ItemConfig.sceneFrames[Angles.categoryIndex][2], layer, 0 + (320 - 160), 0);
            for (int i = 0; i < freeIndexes.length; ++i) {
                sprites[30].paintFrame(graphics, 28, layer + areaBounds[freeIndexes[i]][0] + areaBounds[freeIndexes[i]][2] / 2, (0 + (320 - 160)) + areaBounds[freeIndexes[i]][1] + areaBounds[freeIndexes[i]][3] / 2,
                        0);
            }
            popClip();
            if (backupActor != null) {
                backupActor.update();
                backupActor.paint();
                // Holds the actor on frame 0 of its first animation until the panel has played
                // past frame 3, so the two stay in step.
                if (backupActor.getAnimation() == ItemConfig.sceneFrames[Angles.categoryIndex][0] && activePanel != null) {
                    if (activePanel.getFrameIndex() <= 3) {
                        backupActor.setFrameIndex(0);
                    }
                }
                // After the first animation ends, the actor switches to the category's second
                // animation, played with -1, which the other sprites here also use for looping
                // animations.
                if (backupActor.isAnimationDone()) {
                    backupActor.setAnimation(ItemConfig.sceneFrames[Angles.categoryIndex][1], -1);
                }
            }
            if (activePanel != null) {
                activePanel.update();
                activePanel.paint();
                // The panel is dropped once its animation ends, which also frees the actor from
                // the hold above.
                if (activePanel.isAnimationDone()) {
                    activePanel = null;
                }
            }
            if (bottomCursor != null) {
                setClip(0, 0, 240, 320);
                bottomCursor.update();
                // The cursor is moved every frame so it follows layer while the scene scrolls.
                bottomCursor.setPosition(layer + areaBounds[areaIndex][0] + areaBounds[areaIndex][2] / 2, 160 + areaBounds[areaIndex][1]);
                bottomCursor.paint();
                popClip();
                if (infoSprite != null) {
                    infoSprite.update();
                    infoSprite.paint();
                }
            }
        }
    }

    /**
     * Handles three cursor menus, chosen by currentLevel 25, 26 and 28. Each draws the backdrop
     * and its frames with a marker at 30-pixel steps, moves cursor2 with keys 1 and 2, returns to
     * screen 7 on key 19 and acts on keys 5 or 18. The sound variant on return is 2 for category 1
     * and 1 for any other category.
     */
    static void handleSceneInput() {
        switch (Angles.currentLevel) {
            case 25:
                // This menu wraps its cursor before drawing, so a step from 0 to -1 is shown as
                // row 2 on the next frame.
                cursor2 = (cursor2 + 3) % 3;
                Angles.drawBackdrop();
                Angles.sprites[5].paintFrame(graphics, 94, 0, 0, 0);
                Angles.sprites[5].paintFrame(graphics, 96, 0, 0, 0);
                Angles.sprites[5].paintFrame(graphics, 57, 80, 94 + cursor2 * 30, 1);
                Angles.drawButtonLabels(230, 231);
                if (AppLifecycle.isKeyPressed(1)) {
                    --cursor2;
                } else if (AppLifecycle.isKeyPressed(2)) {
                    ++cursor2;
                } else if (AppLifecycle.isKeyPressed(19)) {
                    Angles.setScreen(7);
                    if (categoryIndex == 1) {
                        Angles.playSound("/34", 0, 2);
                    } else {
                        Angles.playSound("/34", 0, 1);
                    }
                } else if (AppLifecycle.isKeyPressed(5) || AppLifecycle.isKeyPressed(18)) {
                    // Maps the row through menuOptions[4]; the screen ids in the switch come from
                    // that table. Other values are stored in currentScreen without changing
                    // screens.
                    currentScreen = ItemConfig.menuOptions[4][(cursor2 + 3) % 3];
                    switch (currentScreen) {
                        case 1:
                            Angles.setScreen(13);
                            Angles.prepareSound("/34", 2);
                            break;
                        case 3:
                            Angles.setScreen(7);
                            if (categoryIndex == 1) {
                                Angles.playSound("/34", 0, 2);
                            } else {
                                Angles.playSound("/34", 0, 1);
                            }
                            break;
                        case 8:
                            Angles.setScreen(14);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 26:
                Angles.drawBackdrop();
                Angles.sprites[5].paintFrame(graphics, 92, 0, 0, 0);
                Angles.sprites[5].paintFrame(graphics, 57, 80, 60 + cursor2 * 30, 1);
                Angles.drawButtonLabels(230, 231);
                if (AppLifecycle.isKeyPressed(1)) {
                    --cursor2;
                } else if (AppLifecycle.isKeyPressed(2)) {
                    ++cursor2;
                } else if (AppLifecycle.isKeyPressed(19)) {
                    Angles.setScreen(7);
                    if (categoryIndex == 1) {
                        Angles.playSound("/34", 0, 2);
                    } else {
                        Angles.playSound("/34", 0, 1);
                    }
                } else if (AppLifecycle.isKeyPressed(5) || AppLifecycle.isKeyPressed(18)) {
                    // This menu switches on the raw cursor row instead of a lookup table, and
                    // wraps by the length of menuLabels after handling input.
                    switch (cursor2) {
                        case 0:
                            Angles.setScreen(12);
                            break;
                        case 1:
                            Angles.setScreen(7);
                            if (categoryIndex == 1) {
                                Angles.playSound("/34", 0, 2);
                            } else {
                                Angles.playSound("/34", 0, 1);
                            }
                            break;
                        default:
                            break;
                    }
                }
                cursor2 = (cursor2 + ItemConfig.menuLabels.length) % ItemConfig.menuLabels.length;
                break;

            case 28:
                Angles.drawBackdrop();
                Angles.sprites[5].paintFrame(Angles.graphics, 94, 0, 0, 0);
                Angles.sprites[5].paintFrame(Angles.graphics, 95, 0, 0, 0);
                Angles.sprites[5].paintFrame(Angles.graphics, 57, 80, 56 + cursor2 * 30, 1);
                // Rects of frame 94's modules in sheet 5. Rect 2 gets one image at its left edge
                // and another 8 pixels in from its right edge; rect 1 is filled with a solid
                // colour and carries text 238.
                int[][] _wayLeftRects = Angles.getRects(5, 94, 0);
                Angles.sprites[10].paintFrame(graphics, 9, _wayLeftRects[2][0] + _wayLeftRects[2][2] - 8, _wayLeftRects[2][1], 1);
                Angles.sprites[9].paintFrame(graphics, 5, _wayLeftRects[2][0], _wayLeftRects[2][1], 0);
                Angles.fillColorRect(_wayLeftRects[1][0], _wayLeftRects[1][1], _wayLeftRects[1][2], _wayLeftRects[1][3], 2300443);
                // The text's y is a third of the way down rect 1, and its x is the fixed screen
                // centre 120.
                Angles.drawCenteredText(120, _wayLeftRects[1][1] + _wayLeftRects[1][3] / 3, _wayLeftRects[1][2], _wayLeftRects[1][3], 238);
                Angles.drawButtonLabels(230, 231);
                if (AppLifecycle.isKeyPressed(1)) {
                    --cursor2;
                } else if (AppLifecycle.isKeyPressed(2)) {
                    ++cursor2;
                } else if (AppLifecycle.isKeyPressed(19)) {
                    Angles.setScreen(7);
                    if (categoryIndex == 1) {
                        Angles.playSound("/34", 0, 2);
                    } else {
                        Angles.playSound("/34", 0, 1);
                    }
                } else if (AppLifecycle.isKeyPressed(5) || AppLifecycle.isKeyPressed(18)) {
                    // Five-row menu: the row is wrapped by 5 before the menuOptions[3] lookup, so
                    // a cursor of -1 selects row 4.
                    currentScreen = ItemConfig.menuOptions[3][(cursor2 + 5) % 5];
                    switch (currentScreen) {
                        case 1:
                        case 2:
                            Angles.setScreen(13);
                            Angles.prepareSound("/34", 2);
                            break;
                        case 3:
                            Angles.setScreen(7);
                            if (categoryIndex == 1) {
                                Angles.playSound("/34", 0, 2);
                            } else {
                                Angles.playSound("/34", 0, 1);
                            }
                            break;
                        case 6:
                        case 7:
                            Angles.setScreen(13);
                            Angles.prepareSound("/34", 2);
                            // Options 6 and 7 also set up the panels and reset both frame counters
                            // before the new screen starts.
                            Angles.initPanels();
                            frameCount = pendingCount = 0;
                            break;
                        default:
                            break;
                    }
                }
                cursor2 = (cursor2 + 5) % 5;
                break;
        }
    }

    /**
     * Linear search of abilityTable for a row whose column 4 equals id and column 7 equals key. It
     * does not stop at the first hit, so with duplicates the last matching row is returned.
     * Returns null when key is -1 or nothing matches.
     */
    static byte[] findRecord(int id, int key) {
        byte[] record = null;
        if (key != -1) {
            for (int i = 0; i < GameDataTables.abilityTable.length; i++) {
                if (GameDataTables.abilityTable[i][4] == id && GameDataTables.abilityTable[i][7] == key) {
                    record = GameDataTables.abilityTable[i];
                }
            }
        }
        return record;
    }

    /**
     * True when every linked target in targetTable[group][index] is met: the player's level2 is at
     * least the row's threshold and the linked ability's perk level is above 0. Entries of -1 are
     * skipped, and the level check runs only inside the loop, so a row whose entries are all -1
     * passes at any level.
     */
    static boolean hasRequirements(int group, int index) {
        boolean ok = true;
        for (int i = 0; i < GameDataTables.targetTable[group][index].length; i++) {
            if (GameDataTables.targetTable[group][index][i] != -1) {
                byte[] record = findRecord(group, GameDataTables.targetTable[group][index][i]);
                if (player.level2 < GameDataTables.thresholdTable[group][index] || player.perkLevels[record[0]] <= 0) {
                    return false;
                }
            }
        }
        return ok;
    }

    /**
     * Draws a 3-pixel bar along an axis-aligned segment, centred on the line by starting one pixel
     * before it, in one colour when highlighted and another otherwise. For (10, 20) to (10, 50)
     * this fills (9, 20, 3, 30); the length leaves out the far end point. A segment that is
     * neither vertical nor horizontal draws nothing.
     */
    static void drawHighlightEdge(int x1, int y1, int x2, int y2, boolean highlight) {
        if (x1 == x2) {
            int edgeStart = AppLifecycle.min(y1, y2);
            int edgeOffset = x1 - 1;
            int edgeLength = AppLifecycle.max(y1, y2) - AppLifecycle.min(y1, y2);
            if (highlight) {
                AppLifecycle.setColor(16771584);
            } else {
                AppLifecycle.setColor(8487297);
            }
            AppLifecycle.fillRect(edgeOffset, edgeStart, 3, edgeLength);
        } else if (y1 == y2) {
            int edgeStart = AppLifecycle.min(x1, x2);
            int edgeOffset = y1 - 1;
            int edgeLength = AppLifecycle.max(x1, x2) - AppLifecycle.min(x1, x2);
            if (highlight) {
                AppLifecycle.setColor(16771584);
            } else {
                AppLifecycle.setColor(8487297);
            }
            AppLifecycle.fillRect(edgeStart, edgeOffset, edgeLength, 3);
        }
    }

    /**
     * Creates the marker from sheet 5 on first use, then moves, advances and paints it at (x, y)
     * on each call. runSecondSequence sets it to null, so it is rebuilt after that load.
     */
    static void updateHudAt(int x, int y) {
        if (markerSprite == null) {
            markerSprite = new Particle();
            markerSprite.setSpriteSheet(sprites[5]);
            markerSprite.setAnimation(0, -1);
        }
        markerSprite.setPosition(x, y);
        markerSprite.update();
        markerSprite.paint();
    }

    /**
     * Frame 0 of sheet 27 drawn twice: once at the origin and once anchored at the bottom-right
     * corner (240, 320) with transform flag 3.
     */
    public static void drawBackdrop() {
        sprites[27].paintFrame(graphics, 0, 0, 0, 0);
        sprites[27].paintFrame(graphics, 0, 240, 320, 3);
    }

    /**
     * Fills the 240 by 320 screen with colour 0.
     */
    public static void clearScreen() {
        Angles.fillFullScreen(0);
    }

    public static void fillFullScreen(int color) {
        Angles.fillColorRect(0, 0, 240, 320, color);
    }

    /**
     * Loads the startup resources in a fixed order: the two save-data loads, the sprite-cache
     * setup, strings, resource "/1" and particle data, the text font, sheet 5 from pack "/3", and
     * the two logo sheets from pack "/37". It then goes to screen 2, where updateLogo plays
     * backPanel.
     */
    static void loadGameResources() {
        backPanel = new Particle();
        Angles.loadRpay();
        Angles.initSoundSettings();
        Angles.loadRagnarok();
        Angles.loadStrings("/0");
        // A failure here is printed and loading continues, so the later steps still run without
        // this data.
        try {
            Angles.loadResource("/1", 0, 1);
            Particle.loadData("/36", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Angles.textFont.loadFont("/35");
        Angles.textFont.setCharMap(ItemConfig.fontCharset);
        Angles.textFont.setPalette(0);
        Angles.prepareSound("/34", 2);
        // The pack has to be open while sprite 5 loads and is closed right after, before the next
        // pack is opened.
        AppLifecycle.openPack("/3");
        Angles.loadSprite(5, ItemConfig.menuSpriteParams[0], false);
        Angles.closePack();

        Angles.openPack("/37");
        fonts[0] = new SpriteSheet();
        fonts[0].loadSheet(Angles.getImage(0), 0);
        fonts[0].buildCache(0);
        // backPanel plays its animation from the first logo sheet; fonts[1] supplies the static
        // logo frame drawn by updateLogo and updateConfirmDialog.
        backPanel.setSpriteSheet(fonts[0]);
        fonts[1] = new SpriteSheet();
        fonts[1].loadSheet(Angles.getImage(1), 0);
        fonts[1].buildCache(0);
        Angles.closePack();
        Angles.setScreen(2);
    }

    /**
     * Only configures the SpriteSheet caches: two caches, with sizes 1000 for cache 0 and 50 for
     * cache 1.
     */
    static void initSoundSettings() {
        SpriteSheet.setCacheCount(2);
        SpriteSheet.setCacheSize(0, 1000);
        SpriteSheet.setCacheSize(1, 50);
    }

    /**
     * For the first 30 frames shows the static logo. On frame 30 it starts backPanel 20 pixels
     * above the top, played once, and from then on plays it until it ends, then moves to screen 3
     * with loader mode 0.
     */
    static void updateLogo() {
        if (backPanel == null) {
            debugPrint(true, "logo can't display!!!!!!!!!!!");
        }
        Angles.fillColorRect(0, 0, 240, 320, 0);
        if (AppLifecycle.frameCounter <= 30) {
            Angles.fillColorRect(0, 0, 240, 320, 0);
            fonts[1].paintFrame(graphics, 0, 120, 0, 0);
            fonts[0].paintModule(graphics, 2, 120 - fonts[0].getModuleWidth(2) / 2, 140, 0);
            if (AppLifecycle.frameCounter == 30) {
                backPanel.setPosition(0, 0 - 20);
                backPanel.setAnimation(0, 1);
            }
        } else if (backPanel != null) {
            backPanel.update();
            backPanel.paint();
            if (backPanel.isAnimationDone()) {
                Angles.setScreen(3);
                mode = 0;
            }
        }
    }

    /**
     * Two-choice prompt over the logo. Keys are ignored for the first 20 frames. Key 18 sets
     * hasPurchased to true and key 19 sets it to false; both return to screen 2 and restart the
     * backPanel animation.
     */
    static void updateConfirmDialog() {
        if (isKeyPressed(18) && AppLifecycle.frameCounter > 20) {
            hasPurchased = true;
            Angles.setScreen(2);
            backPanel.setPosition(0, 0 - 20);
            backPanel.setAnimation(0, 1);
        } else if (isKeyPressed(19) && AppLifecycle.frameCounter > 20) {
            hasPurchased = false;
            Angles.setScreen(2);
            backPanel.setPosition(0, 0 - 20);
            backPanel.setAnimation(0, 1);
        }
        Angles.fillColorRect(0, 0, 240, 320, 0);
        fonts[1].paintFrame(graphics, 0, 120, 0, 0);
        fonts[0].paintModule(graphics, 2, 120 - fonts[0].getModuleWidth(2) / 2, 140, 0);
        if (AppLifecycle.frameCounter > 20) {
            String label = getText(7);
            // Draws five one-pixel lines at y 270 to 274, one per colorTable1 entry, with
            // colorTable1[0] at 270.
            for (int i = 50; i > 50 - colorTable1.length; i--) {
                Angles.setColor(colorTable1[50 - i]);
                Angles.drawLine(0, 320 - i, 240, 320 - i);
            }
            // Three nested boxes per label, each one pixel smaller on every side: (1, 297, 21,
            // 22), then (2, 298, 19, 20), then (3, 299, 17, 18). The right-hand set uses the same
            // sizes starting at x 218.
            for (int i = 0; i < palette.length; i++) {
                Angles.fillColorRect(1 + i, 297 + i, 21 - i * 2, 22 - i * 2, palette[i]);
                Angles.fillColorRect(218 + i, 297 + i, 21 - i * 2, 22 - i * 2, palette[i]);
            }
            textFont.drawString(graphics, label, 120, 320 - 80, 3);
            textFont.drawString(graphics, "是", 5, 308, 6);
            textFont.drawString(graphics, "否", 235, 308, 10);
        }
    }

    /**
     * Draws the bottom bar frame with text ids at x 20 and 220. An index of -1 leaves that side
     * empty. The font palette is forced to 0 and restored afterwards, so the caller's palette is
     * unchanged.
     */
    static void drawButtonLabels(int leftIndex, int rightIndex) {
        int savedPalette = textFont.getPalette();
        textFont.setPalette(0);
        sprites[5].paintFrame(graphics, 97, 0, 0, 0);
        if (leftIndex != -1) {
            String label = getText(leftIndex);
            textFont.drawString(graphics, label, 20, 320 - 15, 3);
        }
        if (rightIndex != -1) {
            String label = getText(rightIndex);
            textFont.drawString(graphics, label, 220, 320 - 15, 3);
        }
        textFont.setPalette(savedPalette);
    }

    /**
     * Intro loader, one stage per call: opens pack "/3", loads sheets 0, 27, 4 and 11 one per
     * call, closes the pack, sets up the hint sprite, then switches to screen 4.
     */
    static void runIntroSequence() {
        if (step == 0) {
            Angles.resetTransitionState();
            loadProgress = 1;
            Angles.openPack("/3");
            step++;
        } else if (step == 1) {
            Angles.loadSprite(0, ItemConfig.menuSpriteParams[0], false);
            loadProgress = 13;
            step++;
        } else if (step == 2) {
            Angles.loadSprite(27, ItemConfig.menuSpriteParams[0], false);
            loadProgress = 25;
            step++;
        } else if (step == 3) {
            Angles.loadSprite(4, ItemConfig.menuSpriteParams[0], false);
            loadProgress = 38;
            step++;
        } else if (step == 4) {
            Angles.loadSprite(11, ItemConfig.menuSpriteParams[0], false);
            Angles.closePack();
            loadProgress = 51;
            step++;
        } else if (step == 5) {
            loadProgress = 86;
            step++;
        } else if (step == 6) {
            // The hint sprite is created only if missing, but its animation is reset on every pass
            // through this stage.
            if (hintSprite == null) {
                hintSprite = new Particle();
                hintSprite.setSpriteSheet(Angles.sprites[5]);
                hintSprite.setPosition(0, 290);
            }
            hintSprite.setAnimation(12, -1);
            loadProgress = 100;
            step++;
        } else if (step == 7) {
            // Finishing clears the progress and the box actor so the next loading screen starts
            // fresh, and sets step back to 0 for the next loader.
            Angles.setMenuMode((byte) 0);
            loadProgress = 0;
            cursorActor = null;
            Angles.setScreen(4);
            step = 0;
        }
    }

    /**
     * Loader for mode 1: frees resources, takes the chosen category and area, loads sheets 11 and
     * 4 from pack "/3", prepares sound, rebuilds the hint sprite, resets timers and then switches
     * to screen 5.
     */
    static void runSecondSequence() {
        if (step == 0) {
            Angles.releaseResources(true);
            loadProgress = 13;
            Angles.openPack("/3");
            step++;
        } else if (step == 1) {
            // The new category and area are committed here, before the sheets are loaded.
            categoryIndex = lastAreaA;
            areaIndex = hoverIndex;
            Angles.loadSprite(11, ItemConfig.menuSpriteParams[0], false);
            loadProgress = 25;
            step++;
        } else if (step == 2) {
            Angles.loadSprite(4, ItemConfig.menuSpriteParams[0], false);
            loadProgress = 38;
            step++;
        } else if (step == 3) {
            loadProgress = 50;
            step++;
        } else if (step == 4) {
            Angles.closePack();
            loadProgress = 64;
            step++;
        } else if (step == 5) {
            Angles.prepareSound("/34", 2);
            loadProgress = 83;
            step++;
        } else if (step == 6) {
            // Both sprites are set to null first, so the null check below always passes and the
            // hint sprite is always rebuilt; the marker is rebuilt later by updateHudAt.
            hintSprite = null;
            markerSprite = null;
            if (hintSprite == null) {
                hintSprite = new Particle();
                hintSprite.setSpriteSheet(Angles.sprites[5]);
                hintSprite.setPosition(0, 290);
            }
            hintSprite.setAnimation(12, -1);
            Angles.resetTimers();
            loadProgress = 100;
            step++;
        } else if (step == 7) {
            Angles.setMenuMode((byte) 0);
            loadProgress = 0;
            cursorActor = null;
            Angles.setScreen(5);
            step = 0;
        }
    }

    /**
     * Loader for mode 2: clears input and battle state and prepares sound. Stages 2 to 5 only
     * advance the percentage. It ends in menu mode 1 on the pending screen, or on screen 10 when
     * none is set.
     */
    static void runThirdSequence() {
        if (step == 0) {
            Angles.clearInput();
            Angles.resetBattleState();
            loadProgress = 13;
            step++;
        } else if (step == 1) {
            Angles.prepareSound("/34", 2);
            loadProgress = 25;
            step++;
        } else if (step == 2) {
            loadProgress = 39;
            step++;
        } else if (step == 3) {
            loadProgress = 52;
            step++;
        } else if (step == 4) {
            loadProgress = 67;
            step++;
        } else if (step == 5) {
            loadProgress = 82;
            step++;
        } else if (step == 6) {
            if (hintSprite == null) {
                hintSprite = new Particle();
                hintSprite.setSpriteSheet(Angles.sprites[5]);
                hintSprite.setPosition(0, 290);
            }
            hintSprite.setAnimation(12, -1);
            loadProgress = 100;
            step++;
        } else if (step == 7) {
            Angles.setMenuMode((byte) 1);
            loadProgress = 0;
            cursorActor = null;
            if (pendingAction != -1) {
                Angles.setScreen(pendingAction);
                pendingAction = -1;
            } else {
                Angles.setScreen(10);
            }
            step = 0;
        }
    }

    /**
     * Draws the progress screen, then runs one stage of the loader chosen by mode.
     */
    static void updateSequence() {
        Angles.drawLoadingProgress();
        if (mode == 0) {
            runIntroSequence();
        } else if (mode == 1) {
            runSecondSequence();
        } else if (mode == 2) {
            runThirdSequence();
        }
    }

    /**
     * Clears the screen, creates the box actor on first use at (120, 280), and centres the
     * percentage text on its current frame's first module. For example, a module rect of (-20, -8,
     * 40, 16) becomes (100, 272, 40, 16), which centres the text at (120, 280).
     */
    static void drawLoadingProgress() {
        Angles.clearScreen();
        if (cursorActor == null) {
            cursorActor = new Particle();
            cursorActor.setSpriteSheet(sprites[5]);
            cursorActor.setPosition(120, 320 - 40);
            cursorActor.setAnimation(15, -1);
        }
        cursorActor.update();
        cursorActor.paint();
        int[] bounds = new int[4];
        sprites[5].getModuleRect(cursorActor.getFrame(), 0, bounds, 0);
        bounds[0] += 120;
        bounds[1] += 320 - 40;
        String label = "" + loadProgress + "%";
        textFont.drawString(graphics, label, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2, 3);
        debugLog("loading step==" + String.valueOf(loadProgress));
    }

    /**
     * Title screen: any pressed key moves to screen 5. The prompt text is shown on frames where
     * frameCounter % 6 is below 3, so it blinks on for three frames and off for three.
     */
    static void drawLoadingScreen() {
        if (Angles.getPressedKey() != -1) {
            Angles.setScreen(5);
        }
        sprites[4].paintFrame(graphics, 0, 0, 0, 0);
        if (frameCounter % 6 < 3) {
            String label = getText(8);
            textFont.drawString(graphics, label, 120, 320 - 30, 17);
        }
    }

    // Loads one stage per call; loadProgress holds the percentage shown on screen.
    static void runLoadingSteps() {
        Angles.drawLoadingProgress();
        // Stage 0 runs with the old category still set: it saves the player unless the category is
        // 0 or 12, drops sheets 4 and 11, and frees resources for any category of 0 or above.
        if (step == 0) {
            if (musicOn) {
                if (player != null) {
                    if (categoryIndex != 0 && categoryIndex != 12) {
                        player.saveState();
                        Angles.saveRpay();
                        Angles.saveRagnarok();
                    }
                }
                if (sprites[4] != null) {
                    sprites[4] = null;
                }
                if (sprites[11] != null) {
                    sprites[11] = null;
                }
            }
            if (categoryIndex >= 0) {
                Angles.releaseResources(musicOn);
            }
            loadProgress = 1;
            step = 1;
        } else if (step == 1) {
            // The old category's bits are packed and saved before categoryIndex is replaced, so
            // every stage after this one works with the new category.
            if (musicOn) {
                if (Angles.categoryIndex != -1) {
                    Angles.packSaveBits();
                    Angles.saveLevelCounter();
                }

                // Leaving category 12 for category 1 resets bonusCount.
                if (Angles.categoryIndex == 12) {
                    if (lastAreaA == 1) {
                        Angles.bonusCount = 0;
                    }
                }
                categoryIndex = lastAreaA;
                areaIndex = hoverIndex;
            }
            loadProgress += 2;
            step = 2;
        } else if (step == 2) {
            if (musicOn) {
                Angles.resetView();
                Angles.setViewport(0, 0, 240, 280);
                Angles.drawHeader();
            }
            loadProgress += 2;
            step = 3;
        } else if (step == 3) {
            Angles.openPack("/14");
            loadProgress += 2;
            step = 4;
        } else if (step == 4) {
            // Loads one weapon sheet per call for the player's weapon type. Category 1 skips the
            // load but still advances cursorStep, so the stage ends after the same number of
            // calls.
            if (categoryIndex != 1) {
                Angles.loadSprite(ItemConfig.weaponSpriteIds[PlayerCharacter.weaponType][cursorStep++], Angles.sumFrameCounts(1), false);
            } else {
                cursorStep++;
            }
            loadProgress += 2;
            if (cursorStep == ItemConfig.weaponSpriteIds[PlayerCharacter.weaponType].length) {
                cursorStep = 0;
                step = 5;
            }
        } else if (step == 5) {
            Angles.closePack();
            loadProgress += 2;
            step = 6;
        } else if (step == 6) {
            Angles.openPack("/3");
            loadProgress += 2;
            step = 7;
        } else if (step == 7) {
            if (musicOn) {

                // Common sheet 8 loads only for categories 7 and 12, and sheets 31 and 28 only for
                // category 1; every other id always loads. Skipped ids still advance cursorStep.
                if (ItemConfig.commonSpriteIds[cursorStep] == 8) {
                    if ((categoryIndex == 7 || categoryIndex == 12)) {
                        Angles.loadSprite(ItemConfig.commonSpriteIds[cursorStep++], Angles.sumFrameCounts(0), false);
                    } else {
                        cursorStep++;
                    }
                } else if (ItemConfig.commonSpriteIds[cursorStep] == 31) {
                    if (categoryIndex == 1) {
                        Angles.loadSprite(ItemConfig.commonSpriteIds[cursorStep++], Angles.sumFrameCounts(0), false);
                    } else {
                        cursorStep++;
                    }
                } else if (ItemConfig.commonSpriteIds[cursorStep] == 28) {
                    if (categoryIndex == 1) {
                        Angles.loadSprite(ItemConfig.commonSpriteIds[cursorStep++], Angles.sumFrameCounts(0), false);
                    } else {
                        cursorStep++;
                    }
                } else {
                    Angles.loadSprite(ItemConfig.commonSpriteIds[cursorStep++], Angles.sumFrameCounts(0), false);
                }

            } else {
                // With musicOn false the common list is skipped; cursorStep is still 0 from the
                // weapon stage.
                step = 8;
            }

            loadProgress += 2;
            if (cursorStep == ItemConfig.commonSpriteIds.length) {
                cursorStep = 0;
                step = 8;
            }
        } else if (step == 8) {
            // The first effect sheet always loads; category 1 skips the rest. With musicOn false
            // the list is scanned until the id 3 entry, which is the only one loaded before moving
            // on.
            if (musicOn) {
                if (cursorStep > 0) {
                    if (categoryIndex == 1) {
                        ++cursorStep;
                    } else {
                        Angles.loadSprite(ItemConfig.effectSpriteIds[cursorStep++], Angles.sumFrameCounts(0), false);
                    }
                } else {
                    Angles.loadSprite(ItemConfig.effectSpriteIds[cursorStep++], Angles.sumFrameCounts(0), false);
                }
            } else {
                if (ItemConfig.effectSpriteIds[cursorStep] == 3) {
                    Angles.loadSprite(ItemConfig.effectSpriteIds[cursorStep], Angles.sumFrameCounts(0), false);
                    cursorStep = 0;
                    step = 9;
                } else {
                    cursorStep++;
                }
            }
            loadProgress += 1;
            if (cursorStep == ItemConfig.effectSpriteIds.length) {
                cursorStep = 0;
                step = 9;
            }
        } else if (step == 9) {
            // Same pattern for the extra sheets: category 1 loads none, and with musicOn false
            // only the id 24 entry is loaded.
            if (musicOn) {
                if (categoryIndex == 1) {
                    cursorStep++;
                } else {
                    Angles.loadSprite(ItemConfig.extraSpriteIds[cursorStep++], Angles.sumFrameCounts(0), false);
                }
            } else {
                if (ItemConfig.extraSpriteIds[cursorStep] == 24) {
                    Angles.loadSprite(ItemConfig.extraSpriteIds[cursorStep], Angles.sumFrameCounts(0), false);
                    cursorStep = 0;
                    step = 10;
                } else {
                    cursorStep++;
                }

            }
            loadProgress += 1;
            if (cursorStep == ItemConfig.extraSpriteIds.length) {
                cursorStep = 0;
                step = 10;
            }
        } else if (step == 10) {
            Angles.closePack();
            loadProgress += 2;
            step++;
        } else if (step == 11) {
            // Opens the current category's level pack only when musicOn is true; the matching
            // closes in stages 13 and 16 are gated the same way.
            if (musicOn) {
                Angles.openPack(ItemConfig.levelPackPaths[categoryIndex]);
            }
            loadProgress += 2;
            step++;
        } else if (step == 12) {
            // Level sheets are loaded with the category's own frame-count parameter. With musicOn
            // false cursorStep still walks the whole list so the stage ends.
            if (musicOn) {
                Angles.loadSprite(ItemConfig.levelSpriteIds[Angles.categoryIndex][cursorStep++], Angles.sumFrameCounts(ItemConfig.levelSpriteParams[Angles.categoryIndex]), false);
            } else {
                ++cursorStep;
            }
            loadProgress += 2;
            if (cursorStep == ItemConfig.levelSpriteIds[Angles.categoryIndex].length) {
                cursorStep = 0;
                step++;
            }
        } else if (step == 13) {
            if (musicOn) {
                Angles.closePack();
            }
            loadProgress += 2;
            step++;
        } else if (step == 14) {
            if (musicOn) {
                Angles.openPack(ItemConfig.levelExtraPackPaths[categoryIndex]);
            }
            loadProgress += 2;
            step++;
        } else if (step == 15) {
            if (musicOn) {
                Angles.loadSprite(ItemConfig.levelExtraSpriteIds[Angles.categoryIndex][cursorStep++], Angles.sumFrameCounts(ItemConfig.levelExtraSpriteParams[Angles.categoryIndex]), false);
            } else {
                ++cursorStep;
            }
            loadProgress += 2;
            if (cursorStep == ItemConfig.levelExtraSpriteIds[Angles.categoryIndex].length) {
                cursorStep = 0;
                step++;
            }
        } else if (step == 16) {
            if (musicOn) {
                Angles.closePack();
            }
            loadProgress += 2;
            step++;
        } else if (step == 17) {
            if (musicOn) {
                Angles.showResults();
            }
            // The percentage jumps to a fixed 87 whatever the increments added up to, and stage 18
            // is skipped.
            loadProgress =87;
            step = 19;
        } else if (step == 18) {
            loadProgress = 90;
            ++step;
        } else if (step == 19) {
            if (musicOn) {
                Angles.updateResultPanel();
            }
            loadProgress =92;
            step = 20;
        } else if (step == 20) {
            if (categoryIndex == 1) {
                Angles.playSound("/34", 0, 2);
            } else {
                Angles.playSound("/34", 0, 1);
            }
            loadProgress = 93;
            step = 21;
        } else if (step == 21) {
            if (musicOn) {
                Angles.initDialogIcons();
            }
            loadProgress =95;
            step = 22;
        } else if (step == 22) {
            if (musicOn) {
                // The saved position is converted to world coordinates only when both values are
                // above 0; otherwise the player keeps its position. Categories 7 to 12 then start
                // on the last area point.
                if (anchorIndex > 0 && bottomLimit > 0) {
                    Angles.areaIndex = Angles.hoverIndex;
                    player.posX = Angles.toWorldCoord(anchorIndex);
                    player.posY = Angles.toWorldCoord(bottomLimit);
                }
                if (categoryIndex == 7 || categoryIndex == 8 || categoryIndex == 9 || categoryIndex == 10 || categoryIndex == 11 || categoryIndex == 12) {
                    Angles.areaIndex = areaPoints.length - 1;
                }
            }
            loadProgress = 97;
            step = 23;
        } else if (step == 23) {
            if (musicOn) {
                // The player becomes the active level data before the save bits are unpacked, then
                // its state is saved except in categories 0 and 12.
                Angles.activeLevelData = player;

                Angles.unpackSaveBits();

                if (Angles.categoryIndex != 0 && Angles.categoryIndex != 12) {
                    player.saveState();
                }
            }
            loadProgress =100;
            step = 24;
        } else if (step == 24) {
            // Ends on screen 7, clears the loader state, and sets musicOn back to true so a false
            // value lasts for one load only.
            Angles.setScreen(7);
            loadProgress = 0;
            cursorActor = null;
            step = 0;
            musicOn = true;
        }
    }
}
