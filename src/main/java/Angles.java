/*
 * Drives the game's per-frame screen logic: update() clears the screen and dispatches on the
 * inherited screenId to one routine per screen. Each routine draws its screen, reads key presses
 * and moves to another screen through setScreen. Nearly all state lives in static fields shared by
 * these routines, so a cursor, menu mode or flag set in one frame is what the next frame's routine
 * reads. setScreen records the screen being left in menuId and resets per-screen counters and the
 * cursor, while setMenuMode keeps the previous mode so prompts can return to the menu they came
 * from. Several prompts take two frames: confirming sets a flag, and the next frame acts on it.
 */

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game screen controller built on AppLifecycle; all of its screen state is static, so it is shared
 * by every instance and is kept across screen changes.
 */
public class Angles extends AppLifecycle {

    public Angles(MIDlet pMidlet, Display pDisplay) {
        super(pMidlet, pDisplay);
    }

    public static Image screenImage = null;
    /**
     * Screen to return to: setScreen stores the screen being left here unless that screen is 3 or
     * 6, and the back actions of the prompts return to it.
     */
    public static int menuId;
    public static int selectedItem = -1;
    public static int subMode;
    static Npc focusEntity = null;
    /**
     * Set by setScreen on entering screen 3, from the screen recorded in menuId: 0 from screen 1,
     * 1 from screens 10 or 25, 2 from screen 7; any other source leaves it unchanged.
     */
    static byte mode = 0;
    /**
     * Used by showOptions as its confirmation step: while false the first prompt shows, and
     * confirming sets it true so the next frame shows the second prompt.
     */
    public static boolean hasSaveData;
    /**
     * Confirmation flag for showContinue: set when the prompt is confirmed, and cleared in the
     * following frame once the switch to screen 3 is made.
     */
    static boolean pauseFlag;
    /**
     * Mode in effect before the last setMenuMode call; showPromo, showOptions and showContinue
     * restore it when backing out.
     */
    private static byte prevMenuMode;
    /**
     * Selects the updateMenu branch: 0 draws the animated menu, 1 the text list menu.
     */
    private static byte menuMode;
    /**
     * Row cursor for the menus and the shop; routines step it by one (by two when demo mode skips
     * row 1) and then wrap it into the row count of the current layout.
     */
    private static int menuCursor;
    /**
     * Set to 1 only by setMenuMode when switching to mode 0 outside demo mode, otherwise 0.
     */
    private static int hintVisible;
    /**
     * Menu cursor animation: state 12 is the idle state in which input is accepted, 13 and 14 are
     * the moves started by keys 3 and 4, and updateMenu puts it back to 12 once a move finishes.
     */
    static Particle hintSprite;
    /**
     * Selects the branch of updateScreen. Values other than 1, 2, 6 and 7 draw nothing and read no
     * input.
     */
    static int currentScreen = -1;
    static Particle[] particles;
    static int particleCount = 0;
    static int frameCounter = 0;
    static int fallFrame = 0;
    static int comboCount = 0;
    static int hintIndex = -1;
    static boolean soundEnabled = false;
    static short[][] levelGrid = null;
    static int scrollTimer = 0;
    static int arrowTick = 0;
    static Particle menuSprite;
    static int bounceCount = 0;
    static Particle introSprite;
    static Particle irisSprite;
    static Particle bottomCursor;
    static Particle activePanel;
    static Particle cursorSprite;
    static boolean dragging;
    static int[][] gridMap;
    static byte[][] slotFlags = {new byte[21], new byte[4], new byte[21], new byte[16], new byte[30], new byte[16],
            new byte[22]};
    static int[] actionButtons;
    static int buttonY;
    /**
     * Screen id that runThirdSequence switches to instead of its default 10; it is cleared back to
     * -1 once used, so it applies to one load only.
     */
    public static int pendingAction = -1;
    static int grabbedItem = -1;
    static Particle infoSprite;
    static SpriteSheet textFont = new SpriteSheet();
    static Particle bgImageLayer;
    /**
     * Two sheets whose palettes resetAllGroups frees before dropping them.
     */
    static SpriteSheet[] fonts = new SpriteSheet[2];
    static int[] paletteColors = {12176844, 362688, 1987704, 1130591, 729651};
    static int[] altPaletteColors = {12176844, 942992, 1192779};
    public static boolean inGameMenu = false;
    static int rowIndex = 0;
    static int rowCount = 0;
    static byte boxState = 0;
    static Particle cursorMarker = null;
    static boolean freshStart = true;
    static int menuTimer = 0;
    static Actor focusSprite;
    static Npc playerEntity;
    static Object currentLayer;
    /**
     * There are 88 slots, indexed by archive entry plus a group offset taken from sumFrameCounts.
     * A full releaseResources keeps slots 0, 5 and 27.
     */
    static SpriteSheet[] sprites = new SpriteSheet[88];
    public static byte[][] tileFlags;
    public static byte[][] tileTypes;
    public static byte[][] tileEvents;
    /**
     * When set, the next handled key only clears the dialog text, so a message can be dismissed
     * before it is acted on again. Screen 6 still applies the movement as well.
     */
    static boolean busy = false;
    /**
     * Current category, starting at -1. setPendingTarget compares a requested area with it, and it
     * selects the first index of mapFlagsGrid.
     */
    public static int categoryIndex = -1;
    /**
     * Sub-area within the category. Effect id 4 also uses it as the mapObjects group it searches
     * for targets.
     */
    public static int areaIndex = 0;
    public static int startChapter = 0;
    public static int startStage = 1;
    public static SpriteSheet textFont2;
    public static int cameraOffsetX = 0;
    public static int cameraOffsetY = 0;
    public static int cameraTarget = 0;
    public static int cameraSpeed = 0;
    public static int panelX = 0;
    public static int panelY = 0;
    public static byte stageType;
    /**
     * In the scrolling-backdrop branch of renderFrame, playerY accumulates frameTime and playerX
     * = playerY / 100 is the backdrop's vertical offset in pixels.
     */
    public static int playerX = 0;
    public static int playerY = 0;
    public static boolean isModal;
    public static int[][] spawnPoints;
    public static Npc[][] entityGrid;
    public static byte[] entityFlags;
    public static short objectCount = 0;
    public static Hashtable objectTable = new Hashtable<>();
    /**
     * Per slot, ids of scripts to be looked up in cache, ordered by their
     * order value.
     */
    public static short[][] mapTiles = null;
    /**
     * Per slot, set to 1 once registerScript has stored an order-0 script in entry 0 of that slot.
     */
    public static byte[] mapData = null;
    public static int scrollPosX = 0;
    public static int scrollPosY = 0;
    /**
     * Six queues, one per layer 0 to 5, each kept sorted by ascending y. They are created lazily
     * on the first updateFrame call.
     */
    public static Vector[] drawQueues;
    public static Npc leaderEntity;
    public static Npc partnerEntity;
    public static Npc rivalEntity;
    /**
     * Category chosen for the next load; copied into categoryIndex by runSecondSequence and by
     * runLoadingSteps stage 1.
     */
    public static int lastAreaA = -1;
    public static int lastAreaB = -1;
    public static int targetEntityX = -1;
    public static int lockedCameraY = -1;
    static int cursorCooldown = 0;
    static boolean cameraMoving = false;
    public static Npc[] entitySlots = new Npc[10];
    public static Object[] backLayers;
    public static Object[] midLayers;
    public static Object[] frontLayers;
    public static boolean cameraLocked = false;
    public static int decayCooldown = -1;
    static int dialogWaitTimer = 0;
    public static boolean cameraDebt = false;
    public static Npc[] enemies;
    public static Npc[] allies;
    public static int hp;
    public static int maxLives;
    public static int playTime;
    public static boolean debugOn = false;
    public static int cheatIndex = 0;
    public static final int[] CHEAT_CODE = {16, 17, 16, 5};
    static boolean inEnding = false;
    public static int[] gaugeValues = new int[3];
    public static int gaugeIndex = 0;
    public static int gemCount = 0;
    static boolean flashing = false;
    static int flashTimer = 0;
    static Particle effectSprite;
    static PixelEffect activeEffect;
    static int effectTimer = 0;
    private static final int[] slotLimits = {8, 8, 8};
    public static int scrollStepX = 0;
    public static int destroyedCount = 0;
    public static int enemiesDefeated = 0;
    public static int comboMax = 0;
    public static int[] counters = new int[4];
    public static Particle crownSprite;
    public static Particle[] iconSprites;
    static byte effectSlotMain = 0;
    static byte effectSlotSub = 1;
    static byte effectSlotCount = 2;
    static byte activeEffectSlot = 0;
    static int freeIndex = 0;
    static boolean loadBg = false;
    static boolean irisActive;
    /**
     * Index into the sprite-id list that the current loader stage is walking; reset to 0 whenever
     * a list is finished.
     */
    static int cursorStep;
    static boolean fadeToStage1;
    static boolean scoreBonusGiven;
    static Particle dialogSprite;
    static int renderMode = 1;
    static boolean inDialog;
    static int dialogTimer;
    static boolean dialogClosing = false;
    static int menuPageChangeCount;
    static boolean rivalFlag;
    static int[][][] cellBounds = new int[10][10][4];
    static Particle bgLayerSprite;
    /**
     * While true, updateFrame still queues actors for drawing but skips all actor, world, hit and
     * shot updates and marker animation.
     */
    static boolean dropped;
    static int clipX;
    static int clipY;
    static int clipW;
    /**
     * Holds the saved clip height: pushClip writes it and popClip restores from it.
     */
    static int clipH;
    static boolean cameraActive = false;
    static boolean debugMode = false;
    static int eventCode = -1;
    static boolean pendingVisible = false;
    public static boolean tutorialShown;
    public static int tabScrollX;
    public static int tabScrollY;
    public static int tempoBarOffset;
    public static boolean flashOn;
    public static int pageCol;
    public static Particle tabSprite;
    public static int cursorCounter;
    public static int cursorCounterMax;
    public static boolean shaking = false;
    public static int shakeTarget = -1;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static boolean shakeDone = false;
    public static int shakeTimer = 0;
    /**
     * Copied from `cmd[4..7]` by `applyScriptCommand`: [0] command kind, [1] first text index, [2]
     * last text index of a caption sequence, [3] caption length in 3-frame steps.
     */
    public static short[] textCommand = new short[4];
    public static int crownCooldown = -1;
    public static String statusText = "";
    static Particle arrowLeft;
    static Particle arrowRight;
    static int[] bounceOffsets = {0, 0};
    static boolean arrowVisible = false;
    static int arrowTimer = 0;
    static int progress2 = 0;
    static boolean loadDone = false;
    static String loadText = "";
    static boolean introActive = false;
    static int introFadeCount = 0;
    static short titleFrame = -1;
    static short subtitleFrame = -1;
    static short logoFrame = -1;
    static short bannerFrame = -1;
    static short footerFrame = -1;
    static int shakeOffsetX = 0;
    static short iconFrame = -1;
    static int bombCount = 0;
    private static byte[] saveBuffer;
    /**
     * Save record read by updateMenu: -1 at offset 85 makes continuing start at chapter 2, stage
     * 1; otherwise 86 holds the saved category, 87 the sub mode, and 88 to 91 two 16-bit values.
     */
    public static byte[] saveBytes;
    public static boolean demoMode = false;
    public static boolean saveDirty = false;
    /**
     * Refers to the same array as ItemConfig.mapFlags, so changes made through either name are
     * seen by both.
     */
    static byte[][][] stageTables = ItemConfig.mapFlags;
    static int stageIndex = 0;
    private static short saveChecksum = 0;
    public static int lastChargeMeter;
    public static int playerHitCount;
    public static boolean stageCleared;
    public static boolean stageFailed;
    public static int resultTimer = 0;
    static byte[] stageUnlocked = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static String resultText = "";
    /**
     * Shop cursor animation; updateShop accepts input only in its states 2, 4, 6, 8 and 10 and
     * otherwise steps it to the next state when the current one finishes.
     */
    static Particle cursor;
    /**
     * Index into ItemConfig.stageCategories for the category that shop entry 4 passes to
     * setPendingTarget.
     */
    static int itemIndex = 0;
    static boolean itemChosen = false;
    private static int typewriterTimer = 0;
    private static boolean typewriterDone = false;

    /**
     * Runs once per frame: clears the screen, then hands the frame to the routine for screenId.
     * Screens 5 and 10 share updateMenu, and 8 and 9 share drawLoadScreen, so each pair differs
     * only through state such as menuMode; ids without a case, such as 17 or 22, leave just the
     * cleared screen.
     */
    void update() throws Exception {
        clearScreen();
        switch (screenId) {
            case 0:
                loadGameResources();
                break;
            case 1:
                updateConfirmDialog();
                break;
            case 2:
                updateLogo();
                break;
            case 3:
                updateSequence();
                break;
            case 4:
                drawLoadingScreen();
                break;
            case 5:
                updateMenu();
                break;
            case 6:
                runLoadingSteps();
                break;
            case 7:
                renderFrame();
                break;
            case 8:
                drawLoadScreen();
                break;
            case 9:
                drawLoadScreen();
                break;
            case 10:
                updateMenu();
                break;
            case 11:
                updateShop();
                break;
            case 12:
                updateTabs();
                break;
            case 13:
                updateScreen();
                break;
            case 14:
                updateMenuSelection();
                break;
            case 15:
                handleBack();
                break;
            case 16:
                handleSceneInput();
                break;
            case 20:
                drawOptionsScreen();
                break;
            case 21:
                updateMenuSelection();
                break;
            case 23:
                showPromo();
                break;
            case 24:
                showOptions();
                break;
            case 25:
                showContinue();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the prompt for text 266 over sprite sheet 11. Confirming with key 18 or 5 opens the
     * external page through platformRequest, then saves with saveRpay and saveRagnarok and ends
     * with AppLifecycle.finishScreen; key 19 restores the previous menu mode and returns to
     * menuId.
     */
    public static void showPromo() {
        sprites[11].paintFrame(graphics, 0, 0, 0, 0);
        int textY = 160;

        String str = getText(266);
        textFont.drawString(graphics, str, 120, textY, 3);
        drawButtonLabels(230, 231);
        if (isKeyPressed(18) || isKeyPressed(5)) {
            // The catch branch runs the same save-and-finish calls, so the data is written and the
            // screen finished even when the platform request throws.
            try {
                MainMidlet.midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
            } catch (Exception e) {
                saveRpay();
                saveRagnarok();
                AppLifecycle.finishScreen();
            }
            saveRpay();
            saveRagnarok();
            AppLifecycle.finishScreen();
        } else if (isKeyPressed(19)) {
            setMenuMode(prevMenuMode);
            setScreen(menuId);
        }
    }

    /**
     * Two-stage prompt keyed on hasSaveData. While it is false, text 264 shows: confirming sets it
     * true, and back returns to the previous menu. The next frame then shows text 265, where both
     * confirm and back save through saveRpay, packSaveBits, saveLevelCounter and saveRagnarok and
     * finish the screen; confirm first opens the external page.
     */
    public static void showOptions() {
        sprites[11].paintFrame(graphics, 0, 0, 0, 0);
        if (hasSaveData) {
            int textY = 160;

            String str = getText(265);
            textFont.drawString(graphics, str, 120, textY, 3);
            drawButtonLabels(230, 5);
            if (isKeyPressed(18) || isKeyPressed(5)) {
                try {
                    MainMidlet.midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
                } catch (Exception e) {
                    saveRpay();
                    packSaveBits();
                    saveLevelCounter();
                    saveRagnarok();
                    AppLifecycle.finishScreen();
                }
                saveRpay();
                packSaveBits();
                saveLevelCounter();
                saveRagnarok();
                AppLifecycle.finishScreen();
            } else if (isKeyPressed(19)) {
                saveRpay();
                packSaveBits();
                saveLevelCounter();
                saveRagnarok();
                AppLifecycle.finishScreen();
            }
        }
        // Checked after the first block, so setting hasSaveData here takes effect only from the
        // next frame, and a frame that runs the second stage never also draws the first.
        if (!hasSaveData) {
            int textY = 160;

            String str = getText(264);
            textFont.drawString(graphics, str, 120, textY, 17);
            drawButtonLabels(230, 231);
            if (isKeyPressed(18) || isKeyPressed(5)) {
                hasSaveData = true;
            } else if (isKeyPressed(19)) {
                setMenuMode(prevMenuMode);
                setScreen(menuId);
            }
        }
    }

    /**
     * Same two-frame pattern, using pauseFlag. On the frame after confirming, the player's state
     * is saved along with saveRpay and saveRagnarok, but only when it exists and categoryIndex is
     * 1. Then the pending target is cleared to -1, the menu hint sprite goes back to idle state
     * 12, screen 3 is entered and the flag is reset for the next use.
     */
    public static void showContinue() {
        if (pauseFlag) {
            if (player != null && categoryIndex == 1) {
                player.saveState();
                saveRpay();
                saveRagnarok();
            }
            setPendingTarget(-1, 0, -1, -1);
            hintSprite.setAnimation(12, -1);
            setScreen(3);
            pauseFlag = false;
        } else if (!pauseFlag) {
            int textY = 160;

            String str = getText(267);
            textFont.drawString(graphics, str, 120, textY, 17);
            drawButtonLabels(230, 231);
            if (isKeyPressed(18) || isKeyPressed(5)) {
                pauseFlag = true;
            } else if (isKeyPressed(19)) {
                setMenuMode(prevMenuMode);
                setScreen(menuId);
            }
        }
    }

    /**
     * Switches to a new screen and resets per-screen state; the caller's routine finishes its
     * frame, and the new screen's routine runs from the next update.
     */
    public static void setScreen(int pScreenId) {
        // screens 3 and 6 are transient, so they are not remembered as the screen to return to
        if (screenId != 3 && screenId != 6) {
            menuId = screenId;
        }

        screenId = pScreenId;
        subMode = 0;
        AppLifecycle.frameCounter = 0;

        // The menu opens with its cursor on row 1 only in mode 0 outside demo mode, since demo
        // mode skips that row; otherwise it starts on row 0.
        if (screenId == 5 && menuMode == 0 && !demoMode) {
            menuCursor = 1;
        } else {
            menuCursor = 0;
        }

        menuTimer = 0;
        selectionMade = false;

        if (screenId == 7) {
            updateSprite(5, 0, 0);
            updateSprite(27, 0, 0);
            updateSprite(11, 0, 0);
        } else if (screenId == 3) {
            // menuId now holds the screen just left (or an earlier one if that was 3 or 6), so
            // mode records which screen led here.
            if (menuId == 1) {
                mode = 0;
            } else if (menuId == 10 || menuId == 25) {
                mode = 1;
            } else if (menuId == 7) {
                mode = 2;
            }
        }

        if (screenId == 6 || screenId == 3) {
            Particle.reset();
        }

        // busy is cleared on every switch, so a value set by the previous screen does not carry
        // over.
        busy = false;
    }

    /**
     * Records the outgoing mode before switching, giving one level of back navigation; calling it
     * with the current mode makes prevMenuMode equal to that mode.
     */
    public static void setMenuMode(byte pMenuMode) {
        prevMenuMode = menuMode;
        menuMode = pMenuMode;

        if (pMenuMode == 0 && !demoMode) {
            hintVisible = 1;
        } else {
            hintVisible = 0;
        }
    }

    /**
     * Per-frame handler for screens 5 and 10, branching on menuMode. Each branch draws its rows,
     * moves menuCursor on key presses, dispatches the chosen ItemConfig.menuOptions entry and wraps
     * menuCursor at the end of the frame.
     */
    public static void updateMenu() {
        switch (menuMode) {
            case 0: {
                sprites[4].paintFrame(graphics, 0, 0, 0, 0);
                // A finished move animation is reset to idle state 12 before being advanced and
                // animated; the row label is drawn only while idle, so it is hidden during a move.
                if (hintSprite.isFinished()) {
                    hintSprite.setAnimation(12, -1);
                }

                hintSprite.updateAnimation();
                hintSprite.draw();
                if (hintSprite.getAnimation() == 12) {
                    // ItemConfig.menuRowFrames maps the cursor row to the frame of sprite sheet 5 drawn
                    // at 120, 302.
                    int animIndex = ItemConfig.menuRowFrames[menuCursor];
                    sprites[5].paintFrame(graphics, animIndex, 120, 302, 0);
                }

                updateHudAt(0, 255);
                // Keys are ignored unless the hint sprite is idle, so one press moves one row and
                // further presses wait until the move animation ends.
                if (isKeyPressed(3) && hintSprite.getAnimation() == 12) {
                    menuCursor--;
                    // Demo mode skips row 1: from row 2, key 3 gives 1 and then 0. From row 0 the
                    // value becomes -1, the check does not apply, and the wrap below turns it into
                    // the last row.
                    if (demoMode && menuCursor == 1) {
                        menuCursor--;
                    }

                    hintSprite.setAnimation(13, 1);
                } else if (isKeyPressed(4) && hintSprite.getAnimation() == 12) {
                    menuCursor++;
                    if (demoMode && menuCursor == 1) {
                        menuCursor++;
                    }

                    hintSprite.setAnimation(14, 1);
                } else if (isKeyPressed(5) && hintSprite.getAnimation() == 12) {
                    // The row's layout entry, not its position, picks the action, so reordering
                    // ItemConfig.menuOptions[0] reorders the menu without touching this switch.
                    int cat = ItemConfig.menuOptions[menuMode][menuCursor];
                    switch (cat) {
                        case 0:
                            resetSaveData();
                            startChapter = 2;
                            startStage = 1;
                            setPendingTarget(0, 0, -1, -1);
                            setScreen(6);
                            break;
                        case 1: {
                            // When offset 85 holds -1, continue starts like a new game (chapter 2,
                            // stage 1) but without calling resetSaveData.
                            if (saveBytes[85] == -1) {
                                startChapter = 2;
                                startStage = 1;
                                setPendingTarget(0, 0, -1, -1);
                            } else {
                                // two little-endian 16-bit values stored at offsets 88 and 90
                                int savedX = saveBytes[88] & 0xFF | (saveBytes[89] << 8 & 0xFF00);
                                // For example, bytes 0x2C and 0x01 at 88 and 89 give 300; the 0xFF
                                // and 0xFF00 masks stop negative bytes from sign-extending, so
                                // each value ranges from 0 to 65535.
                                int savedY = saveBytes[90] & 0xFF | (saveBytes[91] << 8 & 0xFF00);
                                // This local subMode shadows the static field, so the saved sub
                                // mode goes only to setPendingTarget, and the field keeps the
                                // value setScreen gives it.
                                byte subMode = saveBytes[87];
                                byte saveCat = saveBytes[86];
                                // The savedX and savedY values are kept only for saved category 1;
                                // any other category continues with -1, -1 and sub mode 0.
                                if (saveCat != 1) {
                                    savedX = -1;
                                    savedY = -1;
                                    subMode = 0;
                                }
                                setPendingTarget(saveCat, subMode, savedX, savedY);
                            }

                            setScreen(6);
                            break;
                        }
                        case 2:
                            setScreen(20);
                            setMenuMode((byte) 0);
                            break;
                        case 3:
                            setScreen(8);
                            setMenuMode((byte) 0);
                            break;
                        case 4:
                            setScreen(9);
                            setMenuMode((byte) 0);
                            break;
                        case 5:
                            setScreen(24);
                            setMenuMode((byte) 0);
                            break;
                        case 263:
                            setScreen(23);
                            setMenuMode((byte) 0);
                    }
                }

                // Wraps after the move: with n rows, -1 becomes n-1 and n becomes 0; adding n
                // first keeps the % result non-negative.
                menuCursor = (menuCursor + ItemConfig.menuOptions[menuMode].length) % ItemConfig.menuOptions[menuMode].length;
                break;
            }
            case 1: {
                // While inGameMenu is set, Particle.reset runs on every frame that this menu is
                // shown.
                if (inGameMenu) {
                    Particle.reset();
                }

                drawBackdrop();
                sprites[5].paintFrame(graphics, 3, 0, 0, 0);
                int drawY = 60;

                // Rows are drawn top-down from y 60, each moved down by
                // textFont.getTextBlockHeight(2); the cursor row uses palette 1, and the palette
                // is put back to 0 afterwards so later text is unaffected.
                for(int i = 0; i < ItemConfig.menuOptions[1].length; ++i) {
                    if (i == menuCursor) {
                        textFont.selectPalette(1);
                    } else {
                        textFont.selectPalette(0);
                    }

                    String menuText = getText(ItemConfig.menuOptions[1][i]);
                    textFont.drawString(graphics, menuText, 120, drawY, 17);
                    drawY += textFont.getTextBlockHeight(2);
                    if (textFont.getActivePalette() != 0) {
                        textFont.selectPalette(0);
                    }
                }

                drawButtonLabels(230, 231);
                if (isKeyPressed(1)) {
                    menuCursor--;
                } else if (isKeyPressed(2)) {
                    menuCursor++;
                } else if (isKeyPressed(18) || isKeyPressed(5)) {
                    // Actions 2, 3, 4 and 9 call setMenuMode(1) first, so prevMenuMode also
                    // becomes 1 and a back action that restores it lands in this list; actions 10
                    // and 21 set currentScreen before opening screen 13.
                    switch (ItemConfig.menuOptions[menuMode][menuCursor]) {
                        case 1:
                            setScreen(6);
                            musicOn = false;
                            break;
                        case 2:
                            setMenuMode((byte) 1);
                            setScreen(20);
                            break;
                        case 3:
                            setMenuMode((byte) 1);
                            setScreen(8);
                            break;
                        case 4:
                            setMenuMode((byte) 1);
                            setScreen(9);
                            break;
                        case 9:
                            setMenuMode((byte) 1);
                            setScreen(25);
                            break;
                        case 10:
                            currentScreen = ItemConfig.menuOptions[2][1];
                            setScreen(13);
                            break;
                        case 21:
                            currentScreen = 2;
                            setScreen(13);
                    }
                } else if (isKeyPressed(19)) {
                    setScreen(6);
                    musicOn = false;
                }

                menuCursor = (menuCursor + ItemConfig.menuOptions[menuMode].length) % ItemConfig.menuOptions[menuMode].length;
            }
        }

    }

    /**
     * Per-frame handler for screen 11: draws the list, the highlight for menuCursor and the button
     * labels, and takes input only while the cursor particle is in one of its rest states.
     */
    static void updateShop() {
        drawBackdrop();
        sprites[5].paintFrame(graphics, 36, 0, 0, 0);
        cursor.draw();
        int hOffset = 0;
        // Row 4's highlight sits 20 pixels further right, and each row is 30 pixels below the
        // last, so row 2 is drawn at x 80, y 165 and row 4 at x 100, y 225.
        if (menuCursor == 4) {
            hOffset = 20;
        }

        sprites[5].paintFrame(graphics, 57, 80 + hOffset, 105 + menuCursor * 30, 1);
        drawButtonLabels(230, 231);
        // Outside the rest states 2, 4, 6, 8 and 10, a finished animation is moved to the next
        // state number, so an in-between state plays once before input resumes.
        if (cursor.getAnimation() == 2 || cursor.getAnimation() == 4 || cursor.getAnimation() == 10 || cursor.getAnimation() == 8 || cursor.getAnimation() == 6) {
            if (isKeyPressed(1)) {
                menuCursor--;
            } else if (isKeyPressed(2)) {
                menuCursor++;
            } else if (isKeyPressed(5) || isKeyPressed(18)) {
                // The chosen row's entry in ItemConfig.menuOptions[2] is kept in currentScreen and
                // decides the target: 0 opens screen 12, 1 and 2 open 13 (2 also calls
                // showMessage), 3 opens 21, and 4 loads the item at itemIndex through screen 6.
                currentScreen = ItemConfig.menuOptions[2][menuCursor];
                switch (currentScreen) {
                    case 0:
                        setScreen(12);
                        break;
                    case 1:
                        setScreen(13);
                        break;
                    case 2:
                        setScreen(13);
                        AppLifecycle.prepareSound("/34", 2);
                        break;
                    case 3:
                        setScreen(21);
                        break;
                    case 4:
                        setPendingTarget(ItemConfig.stageCategories[introIndex], 0, -1, -1);
                        setScreen(6);
                }
            } else if (isKeyPressed(19)) {
                // Back goes to screen 21, the same target as entry 3.
                setScreen(21);
            }
        } else if (cursor.isFinished()) {
            cursor.setAnimation(cursor.getAnimation() + 1, -1);
        }

        cursor.updateAnimation();
        // The particle advances every frame whether or not input was handled, and menuCursor then
        // wraps over the length of menuLayouts[2] the same way as in updateMenu.
        menuCursor = (menuCursor + ItemConfig.menuOptions[2].length) % ItemConfig.menuOptions[2].length;
    }

/*
 * Draws and handles input for three full-screen views: a character status sheet, a synthesis list
 * that spends four kinds of charge to unlock recipe entries, and an enchanting view that fits
 * owned plug-ins into the slots of an owned item. Each call to updateScreen dispatches on
 * currentScreen, reads at most one key, adjusts the shared cursor statics, wraps them back into
 * range, and then paints the frame. The same statics (menuCursor, pendingCount, frameCount and the
 * rest) are reused by both list screens, so leaving a screen resets the ones it owns. Entries come
 * from GlyphTables.allTables: tables 0 to 4 hold items and tables 5 to 9 hold recipes or plug-ins,
 * both indexed by category. initPanels must run before screens 6 or 7 are shown, because both
 * paint panelSprites.
 */

    /**
     * Allocated at 240x320 on first use by renderFrame while hasBackImage is set, and kept after
     * that.
     */
    public static Image backImage = null;
    /**
     * Two animated panels built by initPanels from sheet 5. Element 0 keeps action 0, and element
     * 1 is switched to action 1 + menuCursor every frame so it follows the category.
     */
    static Particle[] panelSprites;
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
    /**
     * Index of the first of the five visible shop rows.
     */
    static int count = 0;
    static Particle backPanel;
    /**
     * Fill colours for the three nested boxes behind each confirm-dialog label, from the outermost
     * box inwards.
     */
    static int[] palette = {12176844, 942992, 1192779};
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
    /**
     * The player actor. findSprite checks it before any map object, and a sprite command whose
     * resolved sprite has script[0] equal to 0 acts on the player instead.
     */
    static PlayerCharacter player;
    public static int gameLevel = 1;
    /**
     * Horizontal reference in world units; enqueueDrawable compares each actor's screen x against
     * it to cull distant actors.
     */
    public static int originX = 0;
    static int animFrame = 0;
    public static boolean dialogFlag = false;
    public static Actor[] buttons;
    public static int holdKey;
    static int blinkCounter;
    static int[][][] cellData = new int[10][10][4];

    /**
     * Runs one frame of the current screen: input first, then wrapping of the cursors, then
     * drawing, so the frame always paints with indices that are already back in range. Screen 2
     * hands the whole frame to updateEquipment.
     */
    static void updateScreen() {
        switch (currentScreen) {
            case 1:
                {
                    // character status screen
                    int level = player.experienceLevel;
                    int hp = player.health;
                    int maxHp = player.stats[0];
                    int mp = player.mana;
                    int maxMp = player.stats[1];
                    int attack = player.stats[2];
                    int defence = player.stats[3];
                    int magic = player.stats[4];
                    int speed = player.stats[5];
                    int experience = player.expRemainder;
                    // Experience needed for the next level grows by 104 per level. Level 1 needs
                    // 500 and level 3 needs 500 + 208 = 708.
                    int experienceToNext = 500 + 104 * (level - 1);
                    int critical = player.stats[6];
                    int dodge = player.stats[7];
                    int block = player.stats[8];
                    int charge0 = player.abilityCharges[0];
                    int charge1 = player.abilityCharges[1];
                    int charge2 = player.abilityCharges[2];
                    int charge3 = player.abilityCharges[3];
                    // Key 19 leaves the status screen through setScreen. Menu 7 also plays a sound
                    // whose last argument depends on categoryIndex.
                    if (AppLifecycle.isKeyPressed(19)) {
                        setScreen(menuId);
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
                    // getFrameRect fills frameBounds. Its first two entries then place frame 0
                    // of sheet 10 over the status background.
                    sprites[5].getFrameRect(0, 1, frameBounds, 0);
                    sprites[5].paintFrame(AppLifecycle.graphics, 0, 0, 0, 0);
                    sprites[10].paintFrame(AppLifecycle.graphics, 0, frameBounds[0], frameBounds[1], 0);
                    int barWidth = 92;
                    int barHeight = 11;
                    // The clip is saved here because the bars below narrow it. It is put back
                    // afterwards so the text and numbers are not cut off.
                    int[] savedClip = {AppLifecycle.getClipX(), AppLifecycle.getClipY(), AppLifecycle.getClipWidth(),
                            AppLifecycle.getClipHeight()};
                    // bars are drawn by clipping the full bar image to the current fraction
                    AppLifecycle.setClip(141, 50, barWidth * hp / maxHp, barHeight);
                    sprites[5].paintFrame(AppLifecycle.graphics, 100, 141, 55, 0);
                    AppLifecycle.setClip(125, 66, barWidth * mp / maxMp, barHeight);
                    sprites[5].paintFrame(AppLifecycle.graphics, 101, 125, 71, 0);
                    // Experience is shown against experienceToNext. At level 3 with 354
                    // experience, the bar is 92*354/708 = 46 px wide.
                    AppLifecycle.setClip(109, 81, barWidth * experience / experienceToNext, barHeight);
                    sprites[5].paintFrame(AppLifecycle.graphics, 102, 109, 87, 0);
                    // Restores the clip saved above so that later drawing in this frame is not
                    // confined to the last bar.
                    AppLifecycle.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
                    int textY = 105;
                    int textX = 20;
                    // The stat lines stack downward from y 105, one font line height apart. Each
                    // line joins a label string from getText with the value.
                    int lineHeight = textFont.getLineHeight();
                    String line = AppLifecycle.getText(11) + hp + "/" + maxHp;
                    textFont.drawString(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getText(12) + mp + "/" + maxMp;
                    textFont.drawString(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getText(14) + attack;
                    textFont.drawString(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getText(15) + defence;
                    textFont.drawString(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getText(16) + magic;
                    textFont.drawString(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getText(17) + speed;
                    textFont.drawString(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getText(18) + critical + "%";
                    textFont.drawString(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getText(19) + dodge + "%";
                    textFont.drawString(AppLifecycle.graphics, line, textX, textY, 6);
                    textY += lineHeight;
                    line = AppLifecycle.getText(20) + block + "%";
                    textFont.drawString(AppLifecycle.graphics, line, textX, textY, 6);
                    // The level number is drawn on its own at a fixed spot, with a different
                    // anchor value than the left-aligned stat lines.
                    textFont.drawString(AppLifecycle.graphics, "" + level, 186, 38, 3);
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
                updateEquipment();
                break;
            case 6:
                {
                    // synthesis screen: pick a recipe of the current category and pay its crystal cost
                    int length = GlyphTables.allTables[menuCursor + 5].length;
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
                        menuCursor--;
                        pendingCount = 0;
                        frameCount = 0;
                        if (busy) {
                            clearDialogText();
                        }
                    } else if (AppLifecycle.isKeyPressed(4) && !confirming) {
                        menuCursor++;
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
                            setScreen(menuId);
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
                            short cost0 = GlyphTables.allTables[menuCursor + 5][pendingCount][7];
                            short cost1 = GlyphTables.allTables[menuCursor + 5][pendingCount][8];
                            short cost2 = GlyphTables.allTables[menuCursor + 5][pendingCount][9];
                            short cost3 = GlyphTables.allTables[menuCursor + 5][pendingCount][10];
                            // The purchase goes ahead only when every one of the four costs is
                            // covered. No charge is spent if any single one falls short.
                            if (cost0 <= player.abilityCharges[0] && cost1 <= player.abilityCharges[1]
                                    && cost2 <= player.abilityCharges[2] && cost3 <= player.abilityCharges[3]) {
                                // An already-set bit for this recipe blocks the purchase and shows
                                // an "already owned" message, so charges are never spent twice for
                                // the same entry.
                                if (player.hasAbilityBit(menuCursor + 5, pendingCount)) {
                                    setDialogText("\\1合成失败\\0\n你已经有该物品！\n");
                                } else {
                                    player.abilityCharges[0] -= cost0;
                                    player.abilityCharges[1] -= cost1;
                                    player.abilityCharges[2] -= cost2;
                                    player.abilityCharges[3] -= cost3;
                                    String itemName = AppLifecycle.getText(GlyphTables.allTables[menuCursor + 5][pendingCount][3]);
                                    setDialogText("\\1合成成功！\\0\n" + itemName + "合成成功\n");
                                    // The ownership bit is set after the charges are taken. The
                                    // player state and both save routines then run, so the
                                    // purchase is stored at once.
                                    player.setAbilityBit(menuCursor + 5, pendingCount);
                                    if (player != null) {
                                        player.saveState();
                                        saveRpay();
                                        saveRagnarok();
                                    }
                                }
                            } else {
                                // Reached when any of the four costs exceeds the matching charge.
                                // Nothing is changed except the message shown.
                                setDialogText("\\1合成失败\\0\n魔晶石不足！\n");
                            }
                        }
                    }
                    // Adding 5 before the modulo turns a step to -1 into 4, and a step to 5 into
                    // 0.
                    menuCursor = (menuCursor + 5) % 5;
                    // Same wrap for the row: -1 becomes length-1 and length becomes 0. This covers
                    // any row change that the scrolling above did not already settle.
                    pendingCount = (pendingCount + length) % length;
                    // Pulls the window down so the selection is its last visible row, for example
                    // pendingCount 7 gives frameCount 5.
                    if (frameCount + 3 <= pendingCount) {
                        frameCount = pendingCount - 2;
                    }
                    drawBackdrop();
                    sprites[5].paintFrame(AppLifecycle.graphics, 5, 0, 0, 0);
                    panelSprites[0].update();
                    panelSprites[0].draw();
                    panelSprites[1].setAnimation(1 + menuCursor, -1);
                    panelSprites[1].update();
                    panelSprites[1].draw();
                    // Layout rectangles for frame 5 of sheet 5. Entry 1 is the list area, entry 2
                    // the description box, and entries 3 to 6 the charge counters.
                    int[][] rects = getFrameRects(5, 5, 0);
                    drawStripedPanel(rects[1][0], rects[1][1], rects[1][2], rects[1][3], 3);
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
                        sprites[5].paintFrame(AppLifecycle.graphics, 109, thumbX, thumbY, 1);
                    }
                    int listX = rects[1][0] + 5;
                    int listY = rects[1][1];
                    // The list area is split into three equal rows, matching the three-row window
                    // kept by frameCount.
                    int rowHeight = rects[1][3] / 3;
                    // Draws only the visible window. Each row shows the name from column 3 and its
                    // four costs in a 2x2 grid beside an icon.
                    for (int row = frameCount; row < frameCount + 3; row++) {
                        String name = AppLifecycle.getText(GlyphTables.allTables[menuCursor + 5][row][3]);
                        textFont.drawString(AppLifecycle.graphics, name, listX, listY + rowHeight / 2 + rowHeight * (row - frameCount), 6);
                        sprites[5].paintFrame(AppLifecycle.graphics, 35, rects[1][0] + rects[1][2] - 55,
                                listY + 2 + (row - frameCount) * rowHeight, 0);
                        short cost0 = GlyphTables.allTables[menuCursor + 5][row][7];
                        short cost1 = GlyphTables.allTables[menuCursor + 5][row][8];
                        short cost2 = GlyphTables.allTables[menuCursor + 5][row][9];
                        short cost3 = GlyphTables.allTables[menuCursor + 5][row][10];
                        int costX = rects[1][0] + rects[1][2] - 48;
                        int costY = rects[1][1] + 2;
                        drawNumber(cost0, 3, costX, costY + rowHeight * (row - frameCount));
                        drawNumber(cost1, 3, costX + 24, costY + rowHeight * (row - frameCount));
                        drawNumber(cost2, 3, costX, costY + rowHeight * (row - frameCount) + 12);
                        drawNumber(cost3, 3, costX + 24, costY + rowHeight * (row - frameCount) + 12);
                        // The selected row gets the cursor frame, and its description is drawn
                        // into the box below the list.
                        if (row == pendingCount) {
                            sprites[5].paintFrame(AppLifecycle.graphics, 57, rects[1][0] + 5,
                                    rects[1][1] + 15 + rowHeight * (row - frameCount), 7);
                            drawItemDescription(rects[2][0] + rects[2][2] / 2, rects[2][1], rects[2][2], rects[2][3],
                                    menuCursor + 5, pendingCount);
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
                        int[][] dialogRects = getFrameRects(5, 99, 0);
                        fillColorRect(dialogRects[1][0], dialogRects[1][1], dialogRects[1][2], dialogRects[1][3], 2300443);
                        sprites[5].paintFrame(AppLifecycle.graphics, 99, 0, 0, 0);
                        drawItemDescription(dialogRects[1][0] + dialogRects[1][2] / 2, dialogRects[1][1] + 5,
                                dialogRects[1][2], dialogRects[1][3], menuCursor + 5, pendingCount);
                        int costX = dialogRects[1][0] + 40;
                        int costY = dialogRects[1][1] + 80;
                        textFont.drawString(AppLifecycle.graphics, "花费：", costX, costY, 6);
                        costX += 50;
                        costY -= 10;
                        sprites[5].paintFrame(AppLifecycle.graphics, 35, costX, costY, 0);
                        short cost0 = GlyphTables.allTables[menuCursor + 5][pendingCount][7];
                        short cost1 = GlyphTables.allTables[menuCursor + 5][pendingCount][8];
                        short cost2 = GlyphTables.allTables[menuCursor + 5][pendingCount][9];
                        short cost3 = GlyphTables.allTables[menuCursor + 5][pendingCount][10];
                        int numberX = costX + 7;
                        int numberY = costY - 24;
                        // The cost grid reuses the list row height as an offset, so its position
                        // depends on the list layout as well as the dialog rectangle.
                        drawNumber(cost0, 3, numberX, numberY + rowHeight);
                        drawNumber(cost1, 3, numberX + 24, numberY + rowHeight);
                        drawNumber(cost2, 3, numberX, numberY + rowHeight + 12);
                        drawNumber(cost3, 3, numberX + 24, numberY + rowHeight + 12);
                        textFont.drawString(AppLifecycle.graphics, "确认合成？", 120, 200, 3);
                    }
                    drawTextPanel();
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
                        if (player.hasAbilityBit(menuCursor, item)) {
                            buttonStt[ownedCount] = (short) item;
                            ownedCount++;
                        }
                    }
                    int pluginCount = 0;
                    // Counts the owned plug-ins of the category, which are the bits set in table
                    // menuCursor + 5. The subMode 2 cursor wraps modulo this count.
                    int length = GlyphTables.allTables[menuCursor + 5].length;
                    for (int plugin = 0; plugin < length; plugin++) {
                        if (player.hasAbilityBit(menuCursor + 5, plugin)) {
                            pluginCount++;
                        }
                    }
                    // One entry per slot of the selected item, holding the fitted plug-in index or
                    // -1. It keeps length 1 when nothing is selected, so the loops below still run
                    // safely.
                    int[] equippedItem = new int[1];
                    if (buttonStt[pendingCount] != -1) {
                        equippedItem = new int[GlyphTables.allTables[menuCursor][buttonStt[pendingCount]][5]];
                    }
                    for (int slot = 0; slot < equippedItem.length; slot++) {
                        equippedItem[slot] = -1;
                    }
                    // each plug-in fitted to the selected item fills as many slots as its size
                    byte filledSlots = 0;
                    // itemSlots[menuCursor][plugin] records which item a plug-in is fitted to. A
                    // plug-in of size 2 fills two consecutive entries, so an item with 3 slots
                    // might read {p, p, -1}.
                    for (int plugin = 0; plugin < length; plugin++) {
                        if (buttonStt[pendingCount] != -1 && player.itemSlots[menuCursor][plugin] == buttonStt[pendingCount]) {
                            short[] pluginStats = PlayerCharacter.getItemStats(menuCursor + 5, plugin);
                            for (int size = 0; size < pluginStats[6]; size++) {
                                equippedItem[filledSlots++] = plugin;
                            }
                        }
                    }
                    // While a message is open, any pending key only clears it, and no movement or
                    // action happens this frame.
                    if (busy && AppLifecycle.getPressedKey() != -1) {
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
                                menuCursor--;
                                pendingCount = 0;
                                break;
                            default:
                                break;
                        }
                    } else if (AppLifecycle.isKeyPressed(4)) {
                        switch (subMode) {
                            case 0:
                                menuCursor++;
                                pendingCount = 0;
                                break;
                            default:
                                break;
                        }
                    } else if (AppLifecycle.isKeyPressed(19)) {
                        switch (subMode) {
                            case 0:
                                setScreen(menuId);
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
                                        if (player.hasAbilityBit(menuCursor + 5, plugin)) {
                                            ownedPlugins[filled++] = plugin;
                                        }
                                    }
                                    if (ownedPlugins.length != 0) {
                                        short[] pluginStats = PlayerCharacter.getItemStats(menuCursor + 5, ownedPlugins[cameraXB]);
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
                                            setDialogText("\\1附魔失败\\0\n插槽不足，不能附魔\n");
                                        } else {
                                            // Fitting works as a toggle. If the selected slot
                                            // already holds this plug-in it is removed (itemSlots
                                            // set to -1). Otherwise it is fitted to the selected
                                            // item, taking it off any other item in the same
                                            // record.
                                            if (equippedItem[frameCountB] == ownedPlugins[cameraXB]) {
                                                setDialogText("\\1消去附魔成功\\0\n");
                                                player.itemSlots[menuCursor][ownedPlugins[cameraXB]] = -1;
                                            } else {
                                                setDialogText("\\1附魔成功\\0\n");
                                                player.itemSlots[menuCursor][ownedPlugins[cameraXB]] = buttonStt[pendingCount];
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
                            menuCursor = (menuCursor + 5) % 5;
                            if (ownedCount == 0) {
                                pendingCount = 0;
                                break;
                            }
                            pendingCount = (pendingCount + ownedCount) % ownedCount;
                            break;
                        case 1:
                            // The slot cursor wraps modulo the selected entry's slot count, read
                            // from column 5, so -1 becomes the last slot.
                            frameCountB = (frameCountB + GlyphTables.allTables[menuCursor][buttonStt[pendingCount]][5])
                                    % GlyphTables.allTables[menuCursor][buttonStt[pendingCount]][5];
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
                    sprites[5].paintFrame(AppLifecycle.graphics, 24, 0, 0, 0);
                    panelSprites[0].update();
                    panelSprites[0].draw();
                    panelSprites[1].setAnimation(1 + menuCursor, -1);
                    panelSprites[1].update();
                    panelSprites[1].draw();
                    int[][] rects = getFrameRects(5, 24, 0);
                    drawStripedPanel(rects[1][0], rects[1][1], rects[1][2], rects[1][3], 5);
                    drawStripedPanel(rects[2][0], rects[2][1], rects[2][2], rects[2][3], 6);
                    fillColorRect(rects[3][0], rects[3][1], rects[3][2], rects[3][3], 2300443);
                    // The heading above the item list is a string whose id is offset by the
                    // category.
                    drawWrappedText(rects[1][0] + (rects[1][2] >> 1), rects[1][1] - 22, rects[1][2] + 20, rects[1][3], 243 + menuCursor);
                    int row = 0;
                    // Owned items are listed in order, five rows to the panel, in the same order
                    // as buttonStt, so row n matches pendingCount n.
                    for (int item = 0; item < 5; item++) {
                        if (player.hasAbilityBit(menuCursor, item)) {
                            String itemName = AppLifecycle.getText(GlyphTables.allTables[menuCursor][item][3]);
                            textFont.drawString(AppLifecycle.graphics, itemName, rects[1][0] + rects[1][2] / 2,
                                    rects[1][1] + 5 + row++ * rects[1][3] / 5, 17);
                            // The description box shows the entry whose column 1 matches the
                            // current selection.
                            if (buttonStt[pendingCount] != -1
                                    && GlyphTables.allTables[menuCursor][item][1] == GlyphTables.allTables[menuCursor][buttonStt[pendingCount]][1]) {
                                drawItemDescription(rects[3][0] + rects[3][2] / 2, rects[3][1] + 4, rects[3][2] - 4, rects[3][3], menuCursor,
                                        GlyphTables.allTables[menuCursor][buttonStt[pendingCount]][1]);
                            }
                            // Once past subMode 0, the slot panel shows the selected item's name
                            // in its first row and then one row per slot. Empty slots show string
                            // 34.
                            if (buttonStt[pendingCount] != -1 && subMode >= 1
                                    && GlyphTables.allTables[menuCursor][item][1] == GlyphTables.allTables[menuCursor][buttonStt[pendingCount]][1]) {
                                int slotHeight = rects[2][3] / 6;
                                String selectedName = AppLifecycle.getText(GlyphTables.allTables[menuCursor][item][3]);
                                textFont.drawString(AppLifecycle.graphics, selectedName, rects[2][0] + rects[2][2] / 2,
                                        rects[2][1] + slotHeight / 2, 3);
                                for (int slot = 0; slot < equippedItem.length; slot++) {
                                    String slotName;
                                    if (equippedItem[slot] != -1) {
                                        slotName = AppLifecycle.getText(GlyphTables.allTables[menuCursor + 5][equippedItem[slot]][3]);
                                    } else {
                                        slotName = AppLifecycle.getText(34);
                                    }
                                    textFont.drawString(AppLifecycle.graphics, slotName, rects[2][0] + rects[2][2] / 2,
                                            rects[2][1] + slotHeight / 2 + slotHeight * (slot + 1), 3);
                                }
                            }
                        }
                    }
                    // The cursor is drawn only on the panel the current subMode controls.
                    if (subMode == 0) {
                        if (ownedCount > 0) {
                            sprites[5].paintFrame(AppLifecycle.graphics, 57, rects[1][0] + 5,
                                    rects[1][1] + 10 + pendingCount * rects[1][3] / 5, 7);
                        }
                    } else if (subMode == 1) {
                        // The slot cursor is offset by one row because the first row of the slot
                        // panel holds the item name.
                        sprites[5].paintFrame(AppLifecycle.graphics, 57, rects[2][0] + 5,
                                rects[2][1] + 10 + (frameCountB + 1) * rects[2][3] / 6, 7);
                    } else if (subMode == 2) {
                        // The plug-in picker is drawn over the other panels. Its rows are sized by
                        // the full table length even though only owned plug-ins are listed.
                        int[][] pluginRects = getFrameRects(5, 98, 0);
                        sprites[5].paintFrame(AppLifecycle.graphics, 98, 0, 0, 0);
                        drawStripedPanel(pluginRects[1][0], pluginRects[1][1], pluginRects[1][2], pluginRects[1][3],
                                GlyphTables.allTables[menuCursor + 5].length);
                        fillColorRect(pluginRects[2][0], pluginRects[2][1], pluginRects[2][2], pluginRects[2][3], 2300443);
                        int rowHeight = pluginRects[1][3] / length;
                        int rowY = pluginRects[1][1] + rowHeight / 2;
                        int shown = 0;
                        if (pluginCount != 0) {
                            // The cursor row is found from cameraXB times rowHeight because owned
                            // plug-ins are drawn packed from the top, one rowHeight apart.
                            sprites[5].paintFrame(AppLifecycle.graphics, 57, pluginRects[1][0] + 5, rowY + cameraXB * rowHeight, 7);
                            for (int plugin = 0; plugin < GlyphTables.allTables[menuCursor + 5].length; plugin++) {
                                if (player.hasAbilityBit(menuCursor + 5, plugin)) {
                                    String pluginName = AppLifecycle.getText(GlyphTables.allTables[menuCursor + 5][plugin][3]);
                                    textFont.drawString(AppLifecycle.graphics, pluginName, pluginRects[1][0] + pluginRects[1][2] / 2, rowY, 3);
                                    rowY += rowHeight;
                                    // shown counts the owned plug-ins drawn so far, so the
                                    // description appears for the one at the cursor position.
                                    if (cameraXB == shown) {
                                        drawItemDescription(pluginRects[2][0] + pluginRects[2][2] / 2, pluginRects[2][1],
                                                pluginRects[2][2], pluginRects[2][3], menuCursor + 5, plugin);
                                    }
                                    shown++;
                                }
                            }
                        } else {
                            textFont.drawString(AppLifecycle.graphics, "\\1无插件，不能附魔\\0\n",
                                    pluginRects[1][0] + pluginRects[1][2] / 2, pluginRects[1][1] + rowHeight, 3);
                        }
                    }
                    drawTextPanel();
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
        panelSprites = new Particle[2];
        for (int i = 0; i < panelSprites.length; i++) {
            panelSprites[i] = new Particle();
            panelSprites[i].setSprite(sprites[5]);
        }
        // Only panel 0 gets a fixed action here. Panel 1's action is set each frame from menuCursor
        // by updateScreen.
        panelSprites[0].setAnimation(0, -1);
    }

/*
 * Runs several menu screens as per-frame methods that read key presses through AppLifecycle,
 * change shared static state and then redraw the whole screen. updateEquipment runs a six-slot
 * equipment screen, updatePurchaseList builds and runs a scrolling purchase list, and updateTabs runs a
 * three-page perk tree. Small helpers turn sprite frame elements into rectangles and draw striped
 * panels, stat columns and wrapped text inside them. The screens share menuCursor, count, busy and
 * the list fields, so each resets them when it leaves. Purchases and equipment changes end with
 * player.saveState, then saveRpay, then saveRagnarok. initCursor must run before
 * initSprites, which does nothing while listCursor is null.
 */
    static Particle[] effectParticles;
    static int animTimer2 = 0;
    /**
     * -1 means the equipment overview with six slots; 0 to 5 means that slot's item list is open,
     * and 5 is the suit slot, which is handled differently throughout updateEquipment.
     */
    static int category = -1;
    /**
     * Purchase list built lazily by updatePurchaseList, with room for 62 entries; null means it is
     * rebuilt on the next frame, so setting it back to null on exit forces a fresh list.
     */
    static short[][] tileGrid = null;
    /**
     * Number of filled entries at the front of tileGrid; also used as the modulus when the shop
     * cursor wraps.
     */
    static int sharedIndex = 0;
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
    /**
     * Accumulates frameTime in updateTabs and is reset on every handled key, so it measures idle
     * time before a node description appears.
     */
    static int scrollOffset = 0;
    static Particle listCursor;
    static Particle clampScrollY;
    static Particle backupActor;
    /**
     * While true, updateMenuScene rebuilds the cursor, the layout and the scroll offset on every
     * call, which overrides any scrolling done with the keys.
     */
    static boolean bossActive;
    /**
     * Seven byte buffers indexed by categoryIndex; buildOptionList treats each zero entry as a
     * free index.
     */
    static byte[][] textBuffers = {new byte[21], new byte[4], new byte[21], new byte[16], new byte[30], new byte[16],
            new byte[22]};
    /**
     * Indices into areaBounds; updateMenuScene draws a marker at the centre of each one and reads
     * it without a null check while listCursor is set.
     */
    static int[] freeIndexes;
    /**
     * Five colours for the stripe lines drawn one per row above the confirm dialog's bottom bar.
     */
    static int[] stripeColors = {12176844, 362688, 1987704, 1130591, 729651};
    static int bufferedCount = 0;
    static int cameraX;
    static boolean hasBackImage;
    public static int choiceOffset;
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
                    Angles.menuCursor--;
                }
            } else if (AppLifecycle.isKeyPressed(2)) {
                if (Angles.busy) {
                    clearDialogText();
                } else {
                    Angles.menuCursor++;
                }
            } else if (AppLifecycle.isKeyPressed(19)) {
                if (Angles.busy) {
                    clearDialogText();
                } else {
                    switch (Angles.category) {
                        case -1:
                            setScreen(Angles.menuId);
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
                            Angles.menuCursor = 0;
                            break;
                        default:
                            break;
                    }
                }
            } else if (!AppLifecycle.isKeyPressed(5) && !AppLifecycle.isKeyPressed(18)) {
                if (AppLifecycle.getPressedKey() != -1 && Angles.busy) {
                    clearDialogText();
                }
            } else if (Angles.busy) {
                clearDialogText();
            } else {
                switch (Angles.category) {
                    case -1:
                        // open the selected slot and collect its items
                        Angles.category = Angles.menuCursor;
                        Angles.menuCursor = 0;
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
                            if (itemIds[Angles.menuCursor] == PlayerCharacter.weaponType && 5 == Angles.category) {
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
                for (int i = 0; i < ItemConfig.weaponSpriteIds[PlayerCharacter.weaponType].length; i++) {
                    // Clearing these entries drops the outgoing suit's sprite sheets before
                    // weaponType changes, because the indexes come from the old suit's row in
                    // weaponSpriteIds.
                    if (Angles.sprites[ItemConfig.weaponSpriteIds[PlayerCharacter.weaponType][i] + sumFrameCounts(1)] != null) {
                        Angles.sprites[ItemConfig.weaponSpriteIds[PlayerCharacter.weaponType][i] + sumFrameCounts(1)] = null;
                    }
                }
                // The suit list is the identity list 0 to 3, so the cursor row is the suit id
                // itself.
                PlayerCharacter.weaponType = (byte) Angles.menuCursor;
            } else {
                int itemId = itemIds[Angles.menuCursor];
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
                saveRpay();
                saveRagnarok();
            }
        }
        // Adding itemCount before the modulo makes stepping past the top land on the last row.
        // With four items, -1 becomes (−1+4)%4 = 3 and 4 becomes 0. An empty list pins the cursor
        // to 0, which also avoids a modulo by zero.
        if (itemCount == 0) {
            Angles.menuCursor = 0;
        } else {
            Angles.menuCursor = (Angles.menuCursor + itemCount) % itemCount;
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
                    String text = new StringBuffer().append("\u5c06\\1").append(AppLifecycle.getText(ItemConfig.suitNameIds[PlayerCharacter.weaponType]))
                            .append("\\0\u66ff\u6362\u4e3a\\1").append(AppLifecycle.getText(ItemConfig.suitNameIds[Angles.menuCursor])).append("\\0").toString();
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
                    if (Angles.player.equippedItems[ItemConfig.slotIndexes[Angles.category]] != itemIds[Angles.menuCursor]) {
                        drawStatValues(rects[1][0] + rects[1][2] / 2 + 60, rects[1][1], rects[1][2] - 6, rects[1][3], itemIds[Angles.menuCursor]);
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
                        if (itemIds[i] == PlayerCharacter.weaponType) {
                            name = new StringBuffer().append(name).append("\uff08\u5f53\u524d\uff09").toString();
                        }
                    } else {
                        // Field 3 of an itemTable entry is the name text id; drawItemDescription
                        // reads field 4 for the description.
                        name = AppLifecycle.getText(GlyphTables.allTables[Angles.category][itemIds[i]][3]);
                        if (itemIds[i] == Angles.player.equippedItems[ItemConfig.slotIndexes[Angles.category]]) {
                            name = new StringBuffer().append(name).append("\uff08\u5f53\u524d\uff09").toString();
                        }
                    }
                    if (i == Angles.menuCursor) {
                        // Frame 57 is the cursor marker, drawn 10 pixels in from the list's left
                        // edge and moved down one row height per cursor step.
                        Angles.sprites[5].paintFrame(AppLifecycle.graphics, 57, rects[1][0] + 10, rects[1][1] + Angles.menuCursor * rowHeight + 20, 0);
                    }
                    Angles.textFont.drawString(AppLifecycle.graphics, name, rects[1][0] + rects[1][2] / 2, rects[1][1] + rowHeight / 2 + rowHeight * i, 3);
                }
                if (Angles.category == 5) {
                    String description = AppLifecycle.getText(ItemConfig.suitDescIds[Angles.menuCursor]);
                    short[] lines = Angles.textFont.wrapText(description, rects[2][2] - 6, rects[2][3]);
                    Angles.textFont.drawWrappedLines(AppLifecycle.graphics, description, lines, rects[2][0] + rects[2][2] / 2, rects[2][1], 0, lines[0], 17);
                } else if (itemCount > 0) {
                    drawItemDescription(rects[2][0] + rects[2][2] / 2, rects[2][1], rects[2][2] - 6, rects[2][3], Angles.category, itemIds[Angles.menuCursor]);
                }
            }
        } else {
            // The overview writes a name into elements 1 to 6 of frame 1: the worn suit is always
            // shown, and other slots are shown only when something is equipped.
            for (int i = 0; i < 6; i++) {
                if (i == 5) {
                    int[] rect = new int[4];
                    Angles.sprites[5].getFrameRect(1, i + 1, rect, 0);
                    String name = AppLifecycle.getText(ItemConfig.suitNameIds[PlayerCharacter.weaponType]);
                    Angles.textFont.drawString(AppLifecycle.graphics, name, rect[0] + rect[2] / 2, rect[1] + rect[3] / 2, 3);
                } else if (Angles.player.equippedItems[ItemConfig.slotIndexes[i]] != -1) {
                    int[] rect = new int[4];
                    Angles.sprites[5].getFrameRect(1, i + 1, rect, 0);
                    String name = AppLifecycle.getText(GlyphTables.allTables[i][Angles.player.equippedItems[ItemConfig.slotIndexes[i]]][3]);
                    Angles.textFont.drawString(AppLifecycle.graphics, name, rect[0] + rect[2] / 2, rect[1] + rect[3] / 2, 3);
                }
            }
            // Slot markers are 43 pixels apart starting at y 72; for example, slot 2 puts the
            // marker at 72 + 2 × 43 = 158.
            Angles.sprites[5].paintFrame(AppLifecycle.graphics, 57, 80, 72 + Angles.menuCursor * 43, 0);
        }
        drawTextPanel();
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
        String text = AppLifecycle.getText(GlyphTables.allTables[itemCategory][item][4]);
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
            String value = new StringBuffer().append(i != rows.length - 1 ? "+" : "").append(GlyphTables.allTables[ItemConfig.slotIndexes[Angles.category]][item][rows[i][0]])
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
    static void updatePurchaseList() {
        boolean exit = false;
        // The list is built only when tileGrid is null; the screen's own sound is prepared at the
        // same time.
        if (Angles.tileGrid == null) {
            AppLifecycle.stopSound();
            AppLifecycle.prepareSound("/34", 2);
            Angles.tileGrid = new short[62][];
            for (int i = 0; i < GlyphTables.allTables.length; ++i) {
                for (int j = 0; j < GlyphTables.allTables[i].length; ++j) {
                    final short[] entry = PlayerCharacter.getItemStats(i, j);
                    if (i < 10) {
                        final short requirements = entry[6];
                        // Field 6 is a requirement mask. 0 means always offered. Bits 0x1, 0x2 and
                        // 0x4 need sumFrameCounts(0) above 0, 1 and 2, and 0x8 needs it to equal
                        // 5. Bits 0x10 to 0x80 need hasRequirements with 8 to 11. Any single
                        // satisfied bit is enough.
                        if (Angles.player != null && !Angles.player.hasAbilityBit(i, j) && (requirements == 0 || ((requirements & 0x1) != 0x0 && sumFrameCounts(0) > 0) || ((requirements & 0x2) != 0x0 && sumFrameCounts(0) > 1) || ((requirements & 0x4) != 0x0 && sumFrameCounts(0) > 2) || ((requirements & 0x8) != 0x0 && sumFrameCounts(0) == 5) || ((requirements & 0x10) != 0x0 && hasRequirements(8, 0)) || ((requirements & 0x20) != 0x0 && hasRequirements(9, 0)) || ((requirements & 0x40) != 0x0 && hasRequirements(10, 0)) || ((requirements & 0x80) != 0x0 && hasRequirements(11, 0)))) {
                            // Entries with bit 0x100 are offered only while the packedData counter
                            // at field 2 is still zero.
                            if ((requirements & 0x100) != 0x0) {
                                if (Angles.packedData[entry[2]] == 0) {
                                    Angles.tileGrid[Angles.sharedIndex++] = entry;
                                }
                            }
                            else {
                                Angles.tileGrid[Angles.sharedIndex++] = entry;
                            }
                        }
                    }
                }
            }
        }
        // While a dialog is shown, any key only dismisses it.
        if (Angles.busy && AppLifecycle.getPressedKey() != -1) {
            clearDialogText();
        }
        else if (AppLifecycle.isKeyPressed(1)) {
            --Angles.menuCursor;
            if (Angles.menuCursor < Angles.count) {
                --Angles.count;
                if (Angles.count < 0) {
                    Angles.count = ((Angles.sharedIndex > 5) ? (Angles.sharedIndex - 5) : 0);
                    Angles.menuCursor = Angles.sharedIndex - 1;
                }
            }
        }
        else if (AppLifecycle.isKeyPressed(2)) {
            ++Angles.menuCursor;
            if (Angles.menuCursor >= Angles.count + 5) {
                ++Angles.count;
                if (Angles.count + 5 > Angles.sharedIndex) {
                    Angles.count = 0;
                    Angles.menuCursor = 0;
                }
            }
        }
        else if (AppLifecycle.isKeyPressed(5) || AppLifecycle.isKeyPressed(18)) {
            // Confirming on an empty list does nothing.
            if (Angles.sharedIndex > 0) {
                final short[] r = Angles.tileGrid[Angles.menuCursor];
                short cost0 = 0;
                short cost1 = 0;
                short cost2 = 0;
                short cost3 = 0;
                // the position of the four prices depends on the item type
                switch (r[0]) {
                    case 0: {
                        cost0 = r[8];
                        cost1 = r[9];
                        cost2 = r[10];
                        cost3 = r[11];
                        break;
                    }
                    case 1: {
                        cost0 = r[9];
                        cost1 = r[10];
                        cost2 = r[11];
                        cost3 = r[12];
                        break;
                    }
                    case 2: {
                        cost0 = r[9];
                        cost1 = r[10];
                        cost2 = r[11];
                        cost3 = r[12];
                        break;
                    }
                    case 3: {
                        cost0 = r[10];
                        cost1 = r[11];
                        cost2 = r[12];
                        cost3 = r[13];
                        break;
                    }
                    case 4: {
                        cost0 = r[9];
                        cost1 = r[10];
                        cost2 = r[11];
                        cost3 = r[12];
                        break;
                    }
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9: {
                        cost0 = r[7];
                        cost1 = r[8];
                        cost2 = r[9];
                        cost3 = r[10];
                        break;
                    }
                }
                if (r[0] < 10) {
                    // All four charges must cover their prices; otherwise nothing is spent and a
                    // message is shown instead.
                    if (Angles.player != null && Angles.player.abilityCharges[0] >= cost0 && Angles.player.abilityCharges[1] >= cost1 && Angles.player.abilityCharges[2] >= cost2 && Angles.player.abilityCharges[3] >= cost3) {
                        // Fields 0 and 1 of the entry are the item type and index, so buying sets
                        // the same ability bit that updateEquipment reads later.
                        Angles.player.setAbilityBit((int)r[0], (int)r[1]);
                        Angles.player.abilityCharges[0] -= cost0;
                        Angles.player.abilityCharges[1] -= cost1;
                        Angles.player.abilityCharges[2] -= cost2;
                        Angles.player.abilityCharges[3] -= cost3;
                        setDialogText("\\1\u8d2d\u4e70\u6210\u529f\uff01\\0\n");
                        // remove the bought entry from the list
                        final short[][] list = new short[62][];
                        for (int i = 0; i < Angles.menuCursor; ++i) {
                            list[i] = Angles.tileGrid[i];
                        }
                        // Shifts every later entry down by one to close the gap; the last of the
                        // 62 slots stays null.
                        for (int i = Angles.menuCursor + 1; i < 62; ++i) {
                            list[i - 1] = Angles.tileGrid[i];
                        }
                        Angles.tileGrid = list;
                        --Angles.sharedIndex;
                        // A window that now reaches past the list moves up one row, and a cursor
                        // on the bought last entry moves up with it.
                        if (Angles.count > 0 && Angles.count + 5 > Angles.sharedIndex) {
                            --Angles.count;
                            if (Angles.menuCursor == Angles.sharedIndex) {
                                --Angles.menuCursor;
                            }
                        }
                    }
                    else {
                        setDialogText("\\1\u9b54\u6676\u77f3\u4e0d\u8db3\uff01\\0\n");
                    }
                }
                else {
                    ++Angles.packedData[r[GlyphTables.MODE_ITALIC]];
                }
            }
        }
        else if (AppLifecycle.isKeyPressed(19)) {
            exit = true;
            Angles.tileGrid = null;
            Angles.sharedIndex = 0;
            if (Angles.menuId == 7) {
                Angles.musicOn = false;
                setScreen(6);
            }
            else {
                setScreen(Angles.menuId);
            }
            Angles.count = 0;
            Angles.menuCursor = 0;
        }
        // Same wrap as in updateEquipment, with sharedIndex as the list length.
        if (Angles.sharedIndex == 0) {
            Angles.menuCursor = 0;
        }
        else {
            Angles.menuCursor = (Angles.menuCursor + Angles.sharedIndex) % Angles.sharedIndex;
        }
        drawBackdrop();
        Angles.sprites[5].paintFrame(AppLifecycle.graphics, 2, 0, 0, 0);
        final int[] listBox = new int[4];
        Angles.sprites[5].getFrameRect(2, 1, listBox, 0);
        final int[] descBox = new int[4];
        Angles.sprites[5].getFrameRect(2, 2, descBox, 0);
        fillColorRect(listBox[0], listBox[1], listBox[2], listBox[3], 0);
        fillColorRect(descBox[0], descBox[1], descBox[2], descBox[3], 0);
        // On the exit frame tileGrid is already null, so only the backdrop is drawn.
        if (!exit) {
            // Element 1 of frame 2 is a five-row list and element 2 is the description box; dy
            // starts at the centre of the first row.
            final int propY = listBox[3] / 5;
            int dx = listBox[0] + listBox[2] / 2;
            int dy = listBox[1] + propY / 2;
            if (Angles.tileGrid != null) {
                // Draws at most five rows, starting at the window offset count.
                int visibleRows = (Angles.sharedIndex > 5) ? 5 : Angles.sharedIndex;
                for (int row = Angles.count; row < visibleRows + Angles.count; ++row) {
                    String name = "";
                    String description = "";
                    if (Angles.tileGrid[row][0] < 10) {
                        name = AppLifecycle.getText(Angles.tileGrid[row][3]);
                        description = AppLifecycle.getText(Angles.tileGrid[row][4]);
                    }
                    else if (Angles.tileGrid[row][0] == 10) {
                        final String current = AppLifecycle.getText(Angles.tileGrid[row][GlyphTables.MODE_ITALIC]);
                        final int id = current.indexOf("\n");
                        if (id != -1) {
                            name = current.substring(0, id);
                            description = current.substring(id);
                        }
                    }
                    // The selected row gets a highlight bar, and its description is wrapped into
                    // element 2.
                    if (row == Angles.menuCursor) {
                        fillColorRect(listBox[0], dy - propY / 2, listBox[2], propY, 8487297);
                        final short[] lines = Angles.textFont.wrapText(description, descBox[2], descBox[3]);
                        Angles.textFont.drawWrappedLines(AppLifecycle.graphics, description, lines, descBox[0] + (descBox[2] >> 1), descBox[1], 0, (int)lines[0], 17);
                    }
                    Angles.textFont.drawString(AppLifecycle.graphics, name, dx, dy, 3);
                    dy += propY;
                }
            }
            drawTextPanel();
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
            Angles.cursorSprite.setPosition(0, 0);
            Angles.cursorSprite.setAnimation(8, -1);
        }
        Angles.scrollOffset += AppLifecycle.frameTime;
        int direction = -1;
        // Keys 3 and 4 change page in browsing mode; in node mode they pick link directions 2 and
        // 3 instead.
        if (AppLifecycle.isKeyPressed(3)) {
            if (Angles.subMode == 0) {
                --Angles.phase;
            }
            else if (Angles.subMode == 1) {
                direction = 2;
            }
            Angles.scrollOffset = 0;
            clearDialogText();
        }
        else if (AppLifecycle.isKeyPressed(4)) {
            if (Angles.subMode == 0) {
                ++Angles.phase;
            }
            else if (Angles.subMode == 1) {
                direction = 3;
            }
            Angles.scrollOffset = 0;
            clearDialogText();
        }
        else if (AppLifecycle.isKeyPressed(1)) {
            if (Angles.subMode == 1) {
                direction = 0;
            }
            Angles.scrollOffset = 0;
            clearDialogText();
        }
        else if (AppLifecycle.isKeyPressed(2)) {
            if (Angles.subMode == 1) {
                direction = 1;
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
                if (hasRequirements(Angles.phase, Angles.fadeTarget)) {
                    // Byte 0 of a unit record is the index into perkLevels that this node raises.
                    final byte[] record = findRecord(Angles.phase, Angles.fadeTarget);
                    final PlayerCharacter player = Angles.player;
                    final byte b = record[0];
                    ++player.perkLevels[b];
                    int maxUnlock = 0;
                    // The maximum level is the number of non −1 entries in perkTable[b][2..4], so
                    // it is at most 3; for example, entries at 2 and 3 with −1 at 4 cap the level
                    // at 2.
                    for (int k = 2; k < 5 && GameDataTables.perkTable[b][k] != -1; ++k) {
                        ++maxUnlock;
                    }
                    if (Angles.player.perkLevels[b] > maxUnlock) {
                        Angles.player.perkLevels[b] = maxUnlock;
                    }
                    Angles.scrollOffset = 0;
                    clearDialogText();
                    if (Angles.player != null) {
                        Angles.player.saveState();
                        saveRpay();
                        saveRagnarok();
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
                setScreen(Angles.menuId);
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
        if (direction != -1) {
            final byte neighbour = findRecord(Angles.phase, Angles.fadeTarget)[8 + direction];
            if (neighbour != -1) {
                Angles.fadeTarget = neighbour;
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
            final byte[] node = findRecord(Angles.phase, m);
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
                for (int i = 12; i < node.length - 1; ++i) {
                    if (node[i] != 100 && node[i + 1] != 100) {
                        final int[] srcP = { Angles.sprites[28].getFrameElementOffsetX((int)Angles.phase, node[i]), Angles.sprites[28].getFrameElementOffsetY((int)Angles.phase, node[i]) };
                        final int[] dstP = { Angles.sprites[28].getFrameElementOffsetX((int)Angles.phase, node[i + 1]), Angles.sprites[28].getFrameElementOffsetY((int)Angles.phase, node[i + 1]) };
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
        // After 2000 units of accumulated frameTime with no key in node mode, the selected perk's
        // text for its current level is shown.
        if (Angles.scrollOffset >= 2000 && Angles.subMode == 1) {
            final byte[] node = findRecord(Angles.phase, Angles.fadeTarget);
            byte textId = node[1 + Angles.player.perkLevels[node[0]]];
            // Levels 0 and 1 both use byte 1, while levels 2 and 3 use bytes 2 and 3; this
            // replaces the value read from byte 1 + level.
            if (Angles.player.perkLevels[node[0]] == 0 || Angles.player.perkLevels[node[0]] == 1) {
                textId = node[1];
            }
            else if (Angles.player.perkLevels[node[0]] == 2) {
                textId = node[2];
            }
            else if (Angles.player.perkLevels[node[0]] == 3) {
                textId = node[3];
            }
            setDialogText(AppLifecycle.getText(textId));
        }
        // The four ability charges are drawn as four-digit numbers in columns 57 pixels apart
        // along y 277.
        final int chargeY = 277;
        drawNumber(Angles.player.abilityCharges[0], 4, 35, chargeY);
        drawNumber(Angles.player.abilityCharges[1], 4, 92, chargeY);
        drawNumber(Angles.player.abilityCharges[2], 4, 149, chargeY);
        drawNumber(Angles.player.abilityCharges[3], 4, 206, chargeY);
        drawTextPanel();
        drawButtonLabels(230, 231);
    }

    /**
     * Paints the scene each frame; key 6 switches to menu mode 7, sets Actor.forceAction and
     * clears the sprites.
     */
    static void handleBack() {
        updateMenuScene();
        switch (AppLifecycle.getPressedKey()) {
            case 6:
                setScreen(7);
                Actor.forceAction = true;
                clearSprites();
                areaBounds = levelBounds;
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
                final int[] grown = new int[Angles.freeIndexes.length + 1];
                System.arraycopy(Angles.freeIndexes, 0, grown, 0, Angles.freeIndexes.length);
                grown[grown.length - 1] = i;
                Angles.freeIndexes = grown;
            }
        }
    }

    /**
     * Creates the list cursor on sheet 30, centred at 120,160, clears bossActive and refreshes
     * freeIndexes for the current category.
     */
    static void initCursor() {
        (Angles.listCursor = new Particle()).setSprite(Angles.sprites[30]);
        Angles.listCursor.setAnimation(0, 1);
        Angles.listCursor.setPosition(120, 160);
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
            Angles.clampScrollY.setAnimation(ItemConfig.characterFrames[Angles.categoryIndex][0], 1);
            Angles.clampScrollY.setPosition(120, 160);
            (Angles.backupActor = new Particle()).setSprite(Angles.sprites[30]);
            Angles.backupActor.setAnimation(2, 1);
            Angles.backupActor.setPosition(120, 160);
        }
    }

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
    static int offsetX = 0;
    static int offsetY = 0;
    static int selectedIndex = -1;
    static boolean selectionMade = false;
    static short[][] shortTable = null;
    static int columnCount = 0;
    static byte stateFlag = 0;
    static byte lastChoice = -1;
    /**
     * One rect per module of the current scene frame, stored as x, y, width, height. The last
     * entry's width is used as the full scene width for centring and for the scroll limits.
     */
    static int[][] areaBounds;
    /**
     * The level's areaBounds while the scene layout fills areaBounds; handleBack puts it back.
     */
    static int[][] levelBounds;
    static byte[][] byteTables = {new byte[21], new byte[4], new byte[21], new byte[16], new byte[30], new byte[16],
            new byte[22]};
    /**
     * Horizontal scroll offset of the scene, added to every area x when painting and placing the
     * cursor.
     */
    static int layer;
    public static int currentLevel = -1;
    static int previousLevel = -1;
    static Particle markerSprite;
    /**
     * Stage counter shared by every loader; each one sets it back to 0 when it finishes so the
     * next loader starts at its first stage.
     */
    static int step = 0;
    /**
     * Percentage shown by drawLoadingProgress. It is a byte, so it holds values up to 127; the
     * loaders set fixed values near the end.
     */
    static byte loadProgress = 0;
    /**
     * Selects the mapFlagsGrid layer that scene events write in categories other than 0, 1, 2, 7
     * and 12.
     */
    public static int bonusCount = 0;
    public static int bonusTotal = 0;
    /**
     * Actor the camera follows. It is null while the camera is scrolled by script or pinned by
     * origin.
     */
    static Actor activeLevelData = null;
    public static int[][] areaPoints;
    /**
     * Fixed-point view origin. Camera mode 7 sets it directly, and effect ids 4 and 5 add it to
     * their random spawn points.
     */
    public static int originY = 0;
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
        bottomCursor.setSprite(Angles.sprites[30]);
        bottomCursor.setAnimation(13, -1);
        bottomCursor.setPosition(shiftX + areaBounds[areaIndex][0] + areaBounds[areaIndex][2] / 2, 480 - 320 + areaBounds[areaIndex][1]);
        infoSprite = new Particle();
        infoSprite.setSprite(Angles.sprites[30]);
        infoSprite.setAnimation(14, -1);
        infoSprite.setPosition(120, 480 - 320);
    }

    /**
     * Fills areaBounds with one rect per module of the scene frame for the current category, read
     * from sheet 30. It needs sheet 30 loaded and categoryIndex set to a row of sceneFrames.
     */
    static void loadLayout() {
        int elementCount = sprites[30].getFrameElementCount(ItemConfig.sceneFrames[categoryIndex][2]);
        areaBounds = new int[elementCount][4];
        for (int i = 0; i < elementCount; ++i) {
            sprites[30].getFrameRect(ItemConfig.sceneFrames[categoryIndex][2], i, areaBounds[i], 0);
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
            levelBounds = areaBounds;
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
            listCursor.draw();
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
            if (listCursor.isFinished()) {
                listCursor.setAnimation(1, -1);
                Angles.initSprites();
                Angles.createSelectionSprites(layer);
                setClip(0, 0, 240, 320);
            } else {
                int[] _tRect = new int[4];
                listCursor.sprite.getFrameRect(listCursor.getSpriteFrame(), 0, _tRect, 0);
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
                backupActor.draw();
                // Holds the actor on frame 0 of its first animation until the panel has played
                // past frame 3, so the two stay in step.
                if (backupActor.getAnimation() == ItemConfig.sceneFrames[Angles.categoryIndex][0] && activePanel != null) {
                    if (activePanel.getStep() <= 3) {
                        backupActor.setStep(0);
                    }
                }
                // After the first animation ends, the actor switches to the category's second
                // animation, played with -1, which the other sprites here also use for looping
                // animations.
                if (backupActor.isFinished()) {
                    backupActor.setAnimation(ItemConfig.sceneFrames[Angles.categoryIndex][1], -1);
                }
            }
            if (activePanel != null) {
                activePanel.update();
                activePanel.draw();
                // The panel is dropped once its animation ends, which also frees the actor from
                // the hold above.
                if (activePanel.isFinished()) {
                    activePanel = null;
                }
            }
            if (bottomCursor != null) {
                setClip(0, 0, 240, 320);
                bottomCursor.update();
                // The cursor is moved every frame so it follows layer while the scene scrolls.
                bottomCursor.setPosition(layer + areaBounds[areaIndex][0] + areaBounds[areaIndex][2] / 2, 160 + areaBounds[areaIndex][1]);
                bottomCursor.draw();
                popClip();
                if (infoSprite != null) {
                    infoSprite.update();
                    infoSprite.draw();
                }
            }
        }
    }

    /**
     * Handles three cursor menus, chosen by currentLevel 25, 26 and 28. Each draws the backdrop
     * and its frames with a marker at 30-pixel steps, moves menuCursor with keys 1 and 2, returns to
     * screen 7 on key 19 and acts on keys 5 or 18. The sound variant on return is 2 for category 1
     * and 1 for any other category.
     */
    static void handleSceneInput() {
        switch (Angles.currentLevel) {
            case 25:
                // This menu wraps its cursor before drawing, so a step from 0 to -1 is shown as
                // row 2 on the next frame.
                menuCursor = (menuCursor + 3) % 3;
                Angles.drawBackdrop();
                Angles.sprites[5].paintFrame(graphics, 94, 0, 0, 0);
                Angles.sprites[5].paintFrame(graphics, 96, 0, 0, 0);
                Angles.sprites[5].paintFrame(graphics, 57, 80, 94 + menuCursor * 30, 1);
                Angles.drawButtonLabels(230, 231);
                if (AppLifecycle.isKeyPressed(1)) {
                    --menuCursor;
                } else if (AppLifecycle.isKeyPressed(2)) {
                    ++menuCursor;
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
                    currentScreen = ItemConfig.menuOptions[4][(menuCursor + 3) % 3];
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
                Angles.sprites[5].paintFrame(graphics, 57, 80, 60 + menuCursor * 30, 1);
                Angles.drawButtonLabels(230, 231);
                if (AppLifecycle.isKeyPressed(1)) {
                    --menuCursor;
                } else if (AppLifecycle.isKeyPressed(2)) {
                    ++menuCursor;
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
                    switch (menuCursor) {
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
                menuCursor = (menuCursor + ItemConfig.menuLabels.length) % ItemConfig.menuLabels.length;
                break;

            case 28:
                Angles.drawBackdrop();
                Angles.sprites[5].paintFrame(Angles.graphics, 94, 0, 0, 0);
                Angles.sprites[5].paintFrame(Angles.graphics, 95, 0, 0, 0);
                Angles.sprites[5].paintFrame(Angles.graphics, 57, 80, 56 + menuCursor * 30, 1);
                // Rects of frame 94's modules in sheet 5. Rect 2 gets one image at its left edge
                // and another 8 pixels in from its right edge; rect 1 is filled with a solid
                // colour and carries text 238.
                int[][] _wayLeftRects = Angles.getFrameRects(5, 94, 0);
                Angles.sprites[10].paintFrame(graphics, 9, _wayLeftRects[2][0] + _wayLeftRects[2][2] - 8, _wayLeftRects[2][1], 1);
                Angles.sprites[9].paintFrame(graphics, 5, _wayLeftRects[2][0], _wayLeftRects[2][1], 0);
                Angles.fillColorRect(_wayLeftRects[1][0], _wayLeftRects[1][1], _wayLeftRects[1][2], _wayLeftRects[1][3], 2300443);
                // The text's y is a third of the way down rect 1, and its x is the fixed screen
                // centre 120.
                Angles.drawWrappedText(120, _wayLeftRects[1][1] + _wayLeftRects[1][3] / 3, _wayLeftRects[1][2], _wayLeftRects[1][3], 238);
                Angles.drawButtonLabels(230, 231);
                if (AppLifecycle.isKeyPressed(1)) {
                    --menuCursor;
                } else if (AppLifecycle.isKeyPressed(2)) {
                    ++menuCursor;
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
                    currentScreen = ItemConfig.menuOptions[3][(menuCursor + 5) % 5];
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
                menuCursor = (menuCursor + 5) % 5;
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
     * True when every linked target in targetTable[group][index] is met: the player's experienceLevel is at
     * least the row's threshold and the linked ability's perk level is above 0. Entries of -1 are
     * skipped, and the level check runs only inside the loop, so a row whose entries are all -1
     * passes at any level.
     */
    static boolean hasRequirements(int group, int index) {
        boolean ok = true;
        for (int i = 0; i < GameDataTables.targetTable[group][index].length; i++) {
            if (GameDataTables.targetTable[group][index][i] != -1) {
                byte[] record = findRecord(group, GameDataTables.targetTable[group][index][i]);
                if (player.experienceLevel < GameDataTables.thresholdTable[group][index] || player.perkLevels[record[0]] <= 0) {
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
            markerSprite.setSprite(sprites[5]);
            markerSprite.setAnimation(0, -1);
        }
        markerSprite.setPosition(x, y);
        markerSprite.update();
        markerSprite.draw();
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
     * the two logo sheets from pack "/37". It then goes to screen 1, the sound prompt, which goes
     * on to screen 2, where updateLogo plays backPanel.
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
        Angles.textFont.initTextRenderer("/35");
        Angles.textFont.setPaletteData(ItemConfig.fontPalette);
        Angles.textFont.selectPalette(0);
        Angles.prepareSound("/34", 2);
        // The pack has to be open while sprite 5 loads and is closed right after, before the next
        // pack is opened.
        AppLifecycle.openPack("/3");
        Angles.loadSprite(5, ItemConfig.spriteGroupSizes[0], false);
        Angles.closePack();

        Angles.openPack("/37");
        fonts[0] = new SpriteSheet();
        fonts[0].loadSprite(Angles.readEntry(0), 0);
        fonts[0].buildCacheImages(0, 0, -1, -1);
        // backPanel plays its animation from the first logo sheet; fonts[1] supplies the static
        // logo frame drawn by updateLogo and updateConfirmDialog.
        backPanel.setSprite(fonts[0]);
        fonts[1] = new SpriteSheet();
        fonts[1].loadSprite(Angles.readEntry(1), 0);
        fonts[1].buildCacheImages(0, 0, -1, -1);
        Angles.closePack();
        Angles.setScreen(1);
    }

    /**
     * Only configures the SpriteSheet caches: two caches, with sizes 1000 for cache 0 and 50 for
     * cache 1.
     */
    static void initSoundSettings() {
        SpriteSheet.initCacheSlots(2);
        SpriteSheet.allocateCacheSlot(0, 1000);
        SpriteSheet.allocateCacheSlot(1, 50);
    }

    /**
     * For the first 30 frames shows the static logo. On frame 30 it starts backPanel 20 pixels
     * above the top, played once, and from then on plays it until it ends, then moves to screen 3
     * with loader mode 0.
     */
    static void updateLogo() {
        if (backPanel == null) {
            assertCondition(true, "logo can't display!!!!!!!!!!!");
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
            backPanel.draw();
            if (backPanel.isFinished()) {
                Angles.setScreen(3);
                mode = 0;
            }
        }
    }

    /**
     * Two-choice prompt over the logo. Keys are ignored for the first 20 frames. Key 18 sets
     * soundEnabled to true and key 19 sets it to false; both return to screen 2 and restart the
     * backPanel animation.
     */
    static void updateConfirmDialog() {
        if (isKeyPressed(18) && AppLifecycle.frameCounter > 20) {
            soundEnabled = true;
            Angles.setScreen(2);
            backPanel.setPosition(0, 0 - 20);
            backPanel.setAnimation(0, 1);
        } else if (isKeyPressed(19) && AppLifecycle.frameCounter > 20) {
            soundEnabled = false;
            Angles.setScreen(2);
            backPanel.setPosition(0, 0 - 20);
            backPanel.setAnimation(0, 1);
        }
        Angles.fillColorRect(0, 0, 240, 320, 0);
        fonts[1].paintFrame(graphics, 0, 120, 0, 0);
        fonts[0].paintModule(graphics, 2, 120 - fonts[0].getModuleWidth(2) / 2, 140, 0);
        if (AppLifecycle.frameCounter > 20) {
            String label = getText(7);
            // Draws five one-pixel lines at y 270 to 274, one per stripeColors entry, with
            // stripeColors[0] at 270.
            for (int i = 50; i > 50 - stripeColors.length; i--) {
                Angles.setColor(stripeColors[50 - i]);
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
        int savedPalette = textFont.getActivePalette();
        textFont.selectPalette(0);
        sprites[5].paintFrame(graphics, 97, 0, 0, 0);
        if (leftIndex != -1) {
            String label = getText(leftIndex);
            textFont.drawString(graphics, label, 20, 320 - 15, 3);
        }
        if (rightIndex != -1) {
            String label = getText(rightIndex);
            textFont.drawString(graphics, label, 220, 320 - 15, 3);
        }
        textFont.selectPalette(savedPalette);
    }

    /**
     * Intro loader, one stage per call: opens pack "/3", loads sheets 0, 27, 4 and 11 one per
     * call, closes the pack, sets up the hint sprite, then switches to screen 4.
     */
    static void runIntroSequence() {
        if (step == 0) {
            Angles.resetAllGroups();
            loadProgress = 1;
            Angles.openPack("/3");
            step++;
        } else if (step == 1) {
            Angles.loadSprite(0, ItemConfig.spriteGroupSizes[0], false);
            loadProgress = 13;
            step++;
        } else if (step == 2) {
            Angles.loadSprite(27, ItemConfig.spriteGroupSizes[0], false);
            loadProgress = 25;
            step++;
        } else if (step == 3) {
            Angles.loadSprite(4, ItemConfig.spriteGroupSizes[0], false);
            loadProgress = 38;
            step++;
        } else if (step == 4) {
            Angles.loadSprite(11, ItemConfig.spriteGroupSizes[0], false);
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
                hintSprite.setSprite(Angles.sprites[5]);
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
            Angles.loadSprite(11, ItemConfig.spriteGroupSizes[0], false);
            loadProgress = 25;
            step++;
        } else if (step == 2) {
            Angles.loadSprite(4, ItemConfig.spriteGroupSizes[0], false);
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
                hintSprite.setSprite(Angles.sprites[5]);
                hintSprite.setPosition(0, 290);
            }
            hintSprite.setAnimation(12, -1);
            Angles.resetHold();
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
            Angles.resetKeys();
            Angles.clearPending();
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
                hintSprite.setSprite(Angles.sprites[5]);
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
            cursorActor.setSprite(sprites[5]);
            cursorActor.setPosition(120, 320 - 40);
            cursorActor.setAnimation(15, -1);
        }
        cursorActor.update();
        cursorActor.draw();
        int[] bounds = new int[4];
        sprites[5].getFrameRect(cursorActor.getSpriteFrame(), 0, bounds, 0);
        bounds[0] += 120;
        bounds[1] += 320 - 40;
        String label = "" + loadProgress + "%";
        textFont.drawString(graphics, label, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2, 3);
        log("loading step==" + String.valueOf(loadProgress));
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
        if (AppLifecycle.frameCounter % 6 < 3) {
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
                Particle.reset();
                Particle.initViewport(240, 280, 16, 16);
                Angles.loadLayerData();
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
                Angles.loadSprite(ItemConfig.levelSpriteIds[Angles.categoryIndex][cursorStep++], Angles.sumFrameCounts(ItemConfig.levelSpriteGroups[Angles.categoryIndex]), false);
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
                Angles.loadSprite(ItemConfig.levelExtraSpriteIds[Angles.categoryIndex][cursorStep++], Angles.sumFrameCounts(ItemConfig.levelExtraSpriteGroups[Angles.categoryIndex]), false);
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
                Angles.loadBackdrop();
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
                Angles.initLevel();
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
                    player.x = Angles.toFixed(anchorIndex);
                    player.y = Angles.toFixed(bottomLimit);
                }
                if (categoryIndex == 7 || categoryIndex == 8 || categoryIndex == 9 || categoryIndex == 10 || categoryIndex == 11 || categoryIndex == 12) {
                    Angles.areaIndex = areaBounds.length - 1;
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

/*
 * Holds the game's shared static state (sprite sheets, tile layers, camera origin, actors, draw
 * queues) and the routines that load, draw and release it. Level setup goes through initLevel: it
 * sizes the viewport, loads the tile layers from the level archive and turns the map-object
 * records into actors. loadSprite fills the sprites array from an open archive, and rebuildSprites
 * and releaseResources free palettes or drop sheets again. Each frame renderFrame draws the pause
 * panel, advances shake, effects and scene objects, paints the area backdrop and flushes the six
 * draw queues, then runs overlays and key handling. Camera values are kept in fixed point through
 * AppLifecycle.toFixed and turned back into pixels with fromFixed.
 */

    static int lastButton = -1;
    static int selectedRow = 0;
    /**
     * Set by assignToZone for the opcode-3 actor; may stay null, and updateFrame checks for that.
     */
    static Actor camera;
    /**
     * Set by assignToZone for the opcode-75 actor; used by updateFrame only while categoryIndex is
     * 4.
     */
    static Npc boss;
    /**
     * Five entries filled by loadLayerData: slot 0 stays null and slots 1 to 4 come from archive
     * entries 0 to 3.
     */
    public static byte frameSetA[][];
    public static byte frameSetB[][];
    public static byte frameSetC[][];
    static boolean hidden = false;
    public static SpriteSheet bgLayer;
    /**
     * In the camera code, scrollTargetX and scrollTargetY hold the fixed-point scroll target;
     * scrollStepX and scrollStepY hold the step added toward it on each call.
     */
    public static int scrollTargetX = 0;
    public static int scrollTargetY = 0;
    public static int scrollStepY = 0;
    /**
     * Shake countdown. -1 keeps the shake going until setShake(0) is called, and a positive value
     * counts down once per updateShake call.
     */
    public static byte shakeCountdown;
    /**
     * Current shake offsets in pixels: shakeOffsetX on x and shakeOffsetY on y. Both are added
     * to the origin only while active is set.
     */
    public static int shakeOffsetY = 0;
    public static boolean active;
    /**
     * Allocated as 30x55 by loadMapObjects and filled by buildObjectGrid.
     */
    public static Actor mapObjects[][];
    /** How many entries are filled per area. */
    public static byte groupCounts[];
    /**
     * Write index into the objects array in loadMapObjects. It is not reset there;
     * releaseResources sets it to 0.
     */
    public static short entityCount = 0;
    /**
     * Script data keyed by its id. The ids are referenced from mapTiles.
     */
    public static Hashtable cache = new Hashtable();
    public static Actor ballSprite;
    public static Actor brickSprite;
    /**
     * Index into ItemConfig.barHeights. renderFrame moves it while key 2 or 3 is held.
     */
    static int cameraIndex = 0;
    static boolean cameraDone = false;
    /**
     * Current burst formation. Every spawnEffect call with id 0 to 3 replaces the whole array.
     */
    public static Npc burstSprites[];
    /**
     * Pools created on first use. Ids 4, 5 and 6 fill the first free slot, and nothing in this
     * class clears them.
     */
    public static Npc enemyBullets[];
    public static Npc effects[];
    public static int burstType = -1;
    public static Actor effectFrames[];
    public static boolean canPause = false;
    static byte aiMode = (byte) 2;
    static boolean cameraSnap;
    static boolean blinking;
    static boolean menuOpen;
    public static boolean choiceMatrix;
    public static int choiceCount;
    public static Particle choiceMenu;
    public static boolean eventPending = false;
    static Particle dialogUpSprite;
    static Particle dialogDownSprite;
    /**
     * One value per portrait, [0] for `dialogUpSprite` and [1] for `dialogDownSprite`, taken from a
     * numeric text command; a positive value is negated when the other portrait becomes the
     * speaker.
     */
    static int portraitIcons[] = {0, 0};
    static int captionFrames = 0;
    public static boolean timeLabelShown = false;
    /**
     * Accumulates frameTime while cameraMoving is set and no event is pending. At 10000 it fires
     * setPendingTarget once and stops.
     */
    private static int dropTimer = 0;

    /**
     * Frees every palette of both font sheets and then drops the sheets. The palettes must go
     * first: removeLayerEntry does nothing once a slot is null, so reversing the order would leave
     * the palettes unfreed.
     */
    static void resetAllGroups() {
        if (clampScrollY != null) {
            clampScrollY = null;
        }
        if (fonts[0] != null) {
            int paletteCount = fonts[0].getPaletteCount();
            for (int i = 0; i < paletteCount; i++) {
                removeLayerEntry(0, i);
            }
        }
        releaseLayer(0);
        if (fonts[1] != null) {
            int paletteCount = fonts[1].getPaletteCount();
            for (int i = 0; i < paletteCount; i++) {
                removeLayerEntry(1, i);
            }
        }
        releaseLayer(1);
    }

    /**
     * Nulling a slot that is already null changes nothing, so calling this twice is harmless.
     */
    public static void releaseLayer(int index) {
        if (fonts[index] != null) {
            fonts[index] = null;
        }
    }

    /**
     * Does nothing for an empty slot, so callers need not check the slot first.
     */
    public static void removeLayerEntry(int index, int entry) {
        if (fonts[index] != null) {
            fonts[index].clearPaletteImages(entry);
        }
    }

    /**
     * Walks each ItemConfig sprite list and frees every palette of each loaded sheet through
     * updateSprite. The common, UI and effect lists sit at offset 0. The weapon list sits at
     * sumFrameCounts(1), and the level lists at the prefix sum of their group. The sheets
     * themselves stay loaded, and the shared cache is cleared and trimmed at the end.
     */
    static void rebuildSprites() {
        for (int i = 0; i < ItemConfig.commonSpriteIds.length; i++) {
            if (sprites[ItemConfig.commonSpriteIds[i]] != null) {
                int paletteCount = sprites[ItemConfig.commonSpriteIds[i]].getPaletteCount();
                for (int j = 0; j < paletteCount; j++) {
                    updateSprite(ItemConfig.commonSpriteIds[i], j, 0);
                }
            }
        }
        for (int i = 0; i < ItemConfig.extraSpriteIds.length; i++) {
            if (sprites[ItemConfig.extraSpriteIds[i]] != null) {
                int paletteCount = sprites[ItemConfig.extraSpriteIds[i]].getPaletteCount();
                for (int j = 0; j < paletteCount; j++) {
                    updateSprite(ItemConfig.extraSpriteIds[i], j, 0);
                }
            }
        }
        // The weapon list is picked by PlayerCharacter.weaponType, which must be a valid index
        // into ItemConfig.weaponSpriteIds.
        for (int i = 0; i < ItemConfig.weaponSpriteIds[PlayerCharacter.weaponType].length; i++) {
            if (sprites[ItemConfig.weaponSpriteIds[PlayerCharacter.weaponType][i] + sumFrameCounts(1)] != null) {
                int paletteCount = sprites[ItemConfig.weaponSpriteIds[PlayerCharacter.weaponType][i] + sumFrameCounts(1)].getPaletteCount();
                for (int j = 0; j < paletteCount; j++) {
                    updateSprite(ItemConfig.weaponSpriteIds[PlayerCharacter.weaponType][i], j, sumFrameCounts(1));
                }
            }
        }
        for (int i = 0; i < ItemConfig.effectSpriteIds.length; i++) {
            if (sprites[ItemConfig.effectSpriteIds[i]] != null) {
                int paletteCount = sprites[ItemConfig.effectSpriteIds[i]].getPaletteCount();
                for (int j = 0; j < paletteCount; j++) {
                    updateSprite(ItemConfig.effectSpriteIds[i], j, 0);
                }
            }
        }
        // The level lists are indexed by categoryIndex, so they are skipped while it is still -1.
        if (categoryIndex >= 0) {
            for (int i = 0; i < ItemConfig.levelSpriteIds[categoryIndex].length; i++) {
                if (sprites[ItemConfig.levelSpriteIds[categoryIndex][i] + sumFrameCounts(ItemConfig.levelSpriteGroups[categoryIndex])] != null) {
                    int paletteCount = sprites[ItemConfig.levelSpriteIds[categoryIndex][i] + sumFrameCounts(ItemConfig.levelSpriteGroups[categoryIndex])].getPaletteCount();
                    for (int j = 0; j < paletteCount; j++) {
                        updateSprite(ItemConfig.levelSpriteIds[categoryIndex][i], j, sumFrameCounts(ItemConfig.levelSpriteGroups[categoryIndex]));
                    }
                }
            }
            for (int i = 0; i < ItemConfig.levelExtraSpriteIds[categoryIndex].length; i++) {
                if (sprites[ItemConfig.levelExtraSpriteIds[categoryIndex][i] + sumFrameCounts(ItemConfig.levelExtraSpriteGroups[categoryIndex])] != null) {
                    int paletteCount = sprites[ItemConfig.levelExtraSpriteIds[categoryIndex][i] + sumFrameCounts(ItemConfig.levelExtraSpriteGroups[categoryIndex])].getPaletteCount();
                    for (int j = 0; j < paletteCount; j++) {
                        updateSprite(ItemConfig.levelExtraSpriteIds[categoryIndex][i], j, sumFrameCounts(ItemConfig.levelExtraSpriteGroups[categoryIndex]));
                    }
                }
            }
        }
        SpriteSheet.releaseCacheSlot(0);
        SpriteSheet.allocateCacheSlot(0, 1000);
    }

    /**
     * Both modes stop the sound, drop sheets 3 and 24 and then collect garbage. A partial release
     * stops there. A full release also drops the level sheets, both tile layers, the backdrop, the
     * caches, the map tables and all actor references.
     */
    static void releaseResources(boolean full) {
        AppLifecycle.stopSound();
        if (sprites[3] != null) {
            sprites[3] = null;
        }
        if (sprites[24] != null) {
            sprites[24] = null;
        }
        // Early return for a partial release, so only sheets 3 and 24 need reloading afterward.
        if (!full) {
            AppLifecycle.collectGarbage();
            return;
        }
        if (categoryIndex >= 0) {
            // Runs only when a level category is set. Slots 0, 5 and 27 survive; every other
            // loaded sheet is dropped.
            for (int i = 0; i < 88; i++) {
                if (i != 0 && i != 5 && i != 27 && sprites[i] != null) {
                    sprites[i] = null;
                }
            }
        }
        Particle.freeLayer(0);
        Particle.freeLayer(1);
        bgLayer = null;
        SpriteSheet.releaseCacheSlot(0);
        SpriteSheet.releaseCacheSlot(1);
        // clearPending runs before entityCount is zeroed and the map arrays are dropped.
        clearPending();
        entityCount = 0;
        if (mapObjects != null) {
            mapObjects = null;
        }
        if (groupCounts != null) {
            groupCounts = null;
        }
        if (areaBounds != null) {
            areaBounds = null;
        }
        for (int i = 0; i < aiMode; i++) {
            if (pixelEffects[i] != null) {
                pixelEffects[i] = null;
            }
        }
        if (buttons != null) {
            buttons = null;
        }
        if (effectFrames != null) {
            effectFrames = null;
        }
        if (dialogUpSprite != null) {
            dialogUpSprite = null;
        }
        if (dialogDownSprite != null) {
            dialogDownSprite = null;
        }
        if (activeLevelData != null) {
            activeLevelData = null;
        }
        if (player != null) {
            player = null;
        }
        if (camera != null) {
            camera = null;
        }
        if (boss != null) {
            boss = null;
        }
        if (cursor != null) {
            cursor = null;
        }
        if (backupActor != null) {
            backupActor = null;
        }
        if (bottomCursor != null) {
            bottomCursor = null;
        }
        // The script cache and dialog state are reset last, just before garbage collection, once
        // every reference above has been nulled.
        resetText();
        AppLifecycle.collectGarbage();
    }

    /**
     * The sheet goes into slot base + offset but is read from entry base of whatever archive is
     * open, so the caller must have opened the right archive. With selective set, only the frames
     * for the current level or weapon are cached; otherwise the whole sheet is cached.
     */
    public static void loadSprite(int base, int offset, boolean selective) {
        sprites[base + offset] = new SpriteSheet();
        sprites[base + offset].loadSprite(AppLifecycle.readEntry(base), 0);
        // Sheet 3 gets option 0 set to 1 whether or not loading is selective.
        if (base == 3 && offset == 0) {
            sprites[base + offset].modifyPaletteAlpha(0, 1);
        }
        if (selective) {
            if (base == 10 && offset == 0) {
                // The frame ids come from ItemConfig.levelFrameIds for categoryIndex, so a category
                // must be selected before entry 10 is loaded selectively. Each id is cached as a
                // single-frame range.
                for (int i = 0; i < ItemConfig.levelFrameIds[categoryIndex].length; i++) {
                    sprites[base + offset].buildCacheImages(0, ItemConfig.levelFrameIds[categoryIndex][i], ItemConfig.levelFrameIds[categoryIndex][i], -1);
                }
            } else if (base == 24 && offset == 0) {
                // Each weapon type caches its own band of frames on entry 24; for example, type 1
                // caches frames 28 to 61. A weaponType outside 0 to 3 caches nothing here.
                if (PlayerCharacter.weaponType == 0) {
                    sprites[base + offset].buildCacheImages(0, 0, 27, -1);
                } else if (PlayerCharacter.weaponType == 1) {
                    sprites[base + offset].buildCacheImages(0, 28, 61, -1);
                } else if (PlayerCharacter.weaponType == 2) {
                    sprites[base + offset].buildCacheImages(0, 62, 77, -1);
                } else if (PlayerCharacter.weaponType == 3) {
                    sprites[base + offset].buildCacheImages(0, 78, 102, -1);
                }
            } else if (base == 3 && offset == 0) {
                if (PlayerCharacter.weaponType == 0) {
                    sprites[base + offset].buildCacheImages(0, 0, 41, -1);
                } else if (PlayerCharacter.weaponType == 1) {
                    sprites[base + offset].buildCacheImages(0, 50, 65, -1);
                } else if (PlayerCharacter.weaponType == 2) {
                    sprites[base + offset].buildCacheImages(0, 42, 49, -1);
                } else if (PlayerCharacter.weaponType == 3) {
                    sprites[base + offset].buildCacheImages(0, 66, 83, -1);
                }
                // Frames 84 to 90 of sheet 3 are cached for every weapon type, on top of the
                // weapon band.
                sprites[base + offset].buildCacheImages(0, 84, 90, -1);
            } else {
                sprites[base + offset].buildCacheImages(0, 0, -1, -1);
            }
            // Selective caching is finalised with freeCache; the whole-sheet path below does not
            // call it.
            sprites[base + offset].freeCache();
        } else {
            sprites[base + offset].buildCacheImages(0, 0, -1, -1);
        }
        // Entry 0 always gets frames 0 to 171 cached as well, in both modes.
        if (base == 0 && offset == 0) {
            sprites[base + offset].buildCacheImages(0, 0, 171, -1);
        }
    }

    /**
     * Returns the inclusive prefix sum groupSizes[0] through groupSizes[group]. For example, group
     * 1 gives groupSizes[0] + groupSizes[1]. The result is used as a slot offset into sprites, and
     * group must be below groupSizes.length.
     */
    public static int sumFrameCounts(int group) {
        int total = 0;
        for (int i = 0; i <= group; i++) {
            total += ItemConfig.spriteGroupSizes[i];
        }
        return total;
    }

    /**
     * Frees one palette of slot base + offset and leaves the sheet loaded. It does nothing when
     * the slot is empty.
     */
    public static void updateSprite(int base, int palette, int offset) {
        if (sprites[base + offset] != null) {
            sprites[base + offset].clearPaletteImages(palette);
        }
    }

    /**
     * Reads three archives in turn, opening and closing each before the next. Each table keeps
     * slot 0 null and maps slot i to entry i - 1, so indices 1 to 4 are the usable ones.
     */
    public static void loadLayerData() {
        AppLifecycle.openPack("/20");
        frameSetA = new byte[5][];
        for (int i = 0; i <= 4; i++) {
            if (i == 0) {
                frameSetA[0] = null;
            } else {
                frameSetA[i] = AppLifecycle.readEntry(i - 1);
            }
        }
        AppLifecycle.closePack();
        AppLifecycle.openPack("/21");
        frameSetB = new byte[5][];
        for (int i = 0; i <= 4; i++) {
            if (i == 0) {
                frameSetB[0] = null;
            } else {
                frameSetB[i] = AppLifecycle.readEntry(i - 1);
            }
        }
        AppLifecycle.closePack();
        AppLifecycle.openPack("/22");
        frameSetC = new byte[5][];
        for (int i = 0; i <= 4; i++) {
            if (i == 0) {
                frameSetC[0] = null;
            } else {
                frameSetC[i] = AppLifecycle.readEntry(i - 1);
            }
        }
        AppLifecycle.closePack();
    }

    public static void renderFrame() {
        // While hidden, only the pause panel is drawn and the early return skips all game updates.
        // The panel is still drawn on the frame that a key resumes play.
        drawPausedScreen();
        if (hidden) {
            return;
        }
        if (eventPending) {
            updatePaging();
        }
        updateShake();
        updateEffects();
        updateFrame();
        // When the score is ready, the player gets action 104, unless its state is 20 or 21 or
        // progress has reached 260, in which case it gets action 107. The white screen fill, the
        // overlay and hint are then switched on.
        if (isScoreReady()) {
            if (player.state != 20 && player.state != 21 && player.progress < 260) {
                player.setAction(104);
            } else {
                player.setAction(107);
            }
            setShake(true, 0xffffff);
            setMenuOpen(true);
            setHint(true, 0);
        }
        // Rendering is redirected to the offscreen backImage by swapping AppLifecycle.graphics.
        if (hasBackImage) {
            if (backImage == null) {
                backImage = AppLifecycle.createImage(240, 320);
            }
            AppLifecycle.graphics = AppLifecycle.getImageGraphics(backImage);
        }
        if (irisActive) {
            animateTransition();
            setClipToSprite();
        }
        // Only one background path runs per frame. The normal path is the last branch, which
        // paints the area backdrop and the queued layers.
        if (cameraSnap) {
            drawBackdrop();
        } else if (dragging) {
            shakeViewport();
        } else if (inEnding) {
            applyShake();
        } else {
            // For these categories, the strip above the area bottom is filled black first. For
            // example, with an area bottom of 640 and originY at 200 pixels, the fill height is
            // 640 - 200 - 128 = 312.
            if (categoryIndex == 4 || categoryIndex == 6 || categoryIndex == 9 || categoryIndex == 11) {
                AppLifecycle.setColor(0);
                AppLifecycle.fillRect(0, 0, 240, areaBounds[areaIndex][3] - AppLifecycle.fromFixed(originY) - 128);
                if (categoryIndex == 6 || categoryIndex == 11) {
                    sprites[0 + sumFrameCounts(16)].paintFrame(AppLifecycle.graphics, 0, 0, areaBounds[areaIndex][3] - 128 - 320 - AppLifecycle.fromFixed(originY), 0);
                } else {
                    sprites[0 + sumFrameCounts(14)].paintFrame(AppLifecycle.graphics, 0, 0, areaBounds[areaIndex][3] - 128 - 324 - AppLifecycle.fromFixed(originY), 0);
                }
            } else if (categoryIndex == 3 || categoryIndex == 8) {
                AppLifecycle.setColor(4348630);
                AppLifecycle.fillRect(0, 0, 240, areaBounds[areaIndex][3] - AppLifecycle.fromFixed(originY) - 128);
                sprites[4 + sumFrameCounts(13)].paintFrame(AppLifecycle.graphics, 0, 0, areaBounds[areaIndex][3] - 128 - 208 - AppLifecycle.fromFixed(originY), 0);
            } else if (categoryIndex == 5 || categoryIndex == 10) {
                AppLifecycle.setColor(7584511);
                AppLifecycle.fillRect(0, 0, 240, areaBounds[areaIndex][3] - AppLifecycle.fromFixed(originY) - 128);
                sprites[0 + sumFrameCounts(15)].paintFrame(AppLifecycle.graphics, 0, 0, areaBounds[areaIndex][3] - 128 - 208 - AppLifecycle.fromFixed(originY), 0);
            } else if (categoryIndex == 2 || categoryIndex == 0 || categoryIndex == 1 || categoryIndex == 7 || categoryIndex == 12) {
                if (areaIndex == 14 && !eventPending) {
                    // The offset advances by frameTime / 100 in whole pixels; for example, a
                    // playerY of 1250 gives 12. When it comes within 330 pixels of the module
                    // height, the script found for 512 is run and the offset restarts from 0.
                    playerY += frameTime;
                    playerX = playerY / 100;
                    if (playerX >= sprites[1 + sumFrameCounts(12)].getModuleHeight(0) - 320 - 10) {
                        dispatchCommand(findScript((short) 512));
                        playerY = 0;
                        playerX = 0;
                    }
                }
                AppLifecycle.setColor(1845430);
                AppLifecycle.fillRect(0, 0, 240, 320);
                sprites[1 + sumFrameCounts(12)].paintFrame(AppLifecycle.graphics, 0, 0, areaBounds[areaIndex][1] - AppLifecycle.fromFixed(originY) - playerX, 0);
            }
            // Draw order: queues 0 to 2, then running effects, then tile layer 1, then queue 3 on
            // top.
            stepQueue(0);
            stepQueue(1);
            stepQueue(2);
            if (!menuOpen) {
                setEffectsRunning(true);
            }
            Particle.drawLayer(AppLifecycle.graphics, 1);
            stepQueue(3);
        }
        if (scoreBonusGiven) {
            drawCells();
        }
        stepQueue(4);
        if (!cameraSnap || !dragging || !inEnding) {
            stepQueue(5);
        }
        // All six queues are emptied so the next frame starts with nothing queued.
        for (int i = 0; i < 6; i++) {
            drawQueues[i].removeAllElements();
        }
        if (!menuOpen) {
            setEffectsRunning(false);
        } else {
            updateIntro();
        }
        AppLifecycle.setFrameDelta(frameTime);
        AppLifecycle.setGraphics(AppLifecycle.graphics);
        AppLifecycle.drawBlock(AppLifecycle.graphics, ItemConfig.barHeights[cameraIndex]);
        AppLifecycle.drawBottomBlock(AppLifecycle.graphics, ItemConfig.barHeights[cameraIndex]);
        // While key 2 or 3 is held, the overlay step moves forward and stops at the last entry.
        // Once cameraDone is set it moves backward instead; on reaching 0 it clears that key and
        // resets both values.
        if (AppLifecycle.isKeyHeld(2) || AppLifecycle.isKeyHeld(3)) {
            if (cameraDone) {
                cameraIndex--;
            } else {
                cameraIndex++;
            }
            if (cameraIndex >= ItemConfig.barHeights.length) {
                cameraIndex = ItemConfig.barHeights.length - 1;
            }
            if (cameraIndex <= 0 && cameraDone) {
                if (AppLifecycle.isKeyHeld(2)) {
                    AppLifecycle.clearKey(2);
                } else if (AppLifecycle.isKeyHeld(3)) {
                    AppLifecycle.clearKey(3);
                }
                cameraIndex = 0;
                cameraDone = false;
            }
        }
        drawBlinkFrame();
        updateDelayEffect();
        updateFlash();
        drawScoreDigits();
        if (!menuOpen) {
            drawGameFrame();
        }
        updateTransition();
        if (irisActive) {
            popClip();
            updateIrisTransition();
        }
        if (blinking) {
            drawCooldowns();
        }
        drawEventBars();
        if (choiceMatrix) {
            updateChoiceMenu();
        }
        updateTextState();
        // The timer only advances while no event is pending, so a pending event pauses the
        // countdown.
        if (cameraMoving && !eventPending) {
            dropTimer += frameTime;
            if (dropTimer >= 10000) {
                setPendingTarget(1, 0, -1, -1);
                dropTimer = 0;
                cameraMoving = false;
            }
        }
        // Key 19 switches to screen 3 when no event is pending and the player's state is outside 30
        // to 39.
        if (!eventPending && (player.state < 30 || player.state >= 40) && AppLifecycle.isKeyPressed(19)) {
            setScreen(3);
            timeLabelShown = false;
        }
        updateCheatCode();
        // Key 17 freezes room objects only when pausing is allowed. Key 16 toggles debugOn only in
        // a frame where key 17 was not pressed.
        if (AppLifecycle.isKeyPressed(17)) {
            if (canPause) {
                freezeRoomObjects();
            }
        } else if (AppLifecycle.isKeyPressed(16) && canPause) {
            debugOn = !debugOn;
        }
        drawDebugInfo();
        if (AppLifecycle.isKeyPressed(18) || AppLifecycle.isKeyPressed(5)) {
            clearDialogText();
        }
        drawTextPanel();
        updateTimerOverlay();
    }

    // Draws the pause panel while the canvas is hidden; any key resumes.
    static void drawPausedScreen() {
        if (hidden) {
            // Any key clears hidden and resets key state, so the press that resumes play is not
            // passed on to the game.
            if (AppLifecycle.getPressedKey() != -1) {
                hidden = false;
                AppLifecycle.resetKeys();
            }
            String text = "\u6e38\u620f\u5df2\u6682\u505c \n\u8bf7\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f ";
            // The text is wrapped to 200 pixels. lines[0] is used as the line count and passed to
            // getTextBlockHeight to get the block height.
            short lines[] = textFont.wrapText(text, 200, 320);
            int centerX = 120;
            int textHeight = textFont.getTextBlockHeight(lines[0]);
            // Centers the block vertically on 320 pixels; for example, a height of 60 gives top =
            // 130.
            int top = 160 - (textHeight >> 1);
            // Background and clip cover 204 pixels starting at x = 18, two pixels wider than the
            // 200-pixel wrap width on each side.
            fillColorRect(centerX - 100 - 2, top, 204, textHeight + 1, 0);
            AppLifecycle.setClip(centerX - 100 - 2, top, 204, textHeight + 1);
            textFont.drawWrappedLines(AppLifecycle.graphics, text, lines, 120, top, 0, 1, 17);
            textFont.drawWrappedLines(AppLifecycle.graphics, text, lines, 120, top + textFont.getTextBlockHeight(1), 1, lines[0] - 1, 17);
            AppLifecycle.setClip(0, 0, 240, 320);
            // Frames 90 and 91 of sheet 5 cap the panel above and below. Sheet 5 is one of the
            // slots a full release keeps.
            sprites[5].paintFrame(AppLifecycle.graphics, 90, 120, top - 3, 0);
            sprites[5].paintFrame(AppLifecycle.graphics, 91, 120, top + textHeight, 0);
            // Each side gets two black and two white one-pixel lines interleaved, at x 14 to 17 on
            // the left and 222 to 225 on the right.
            AppLifecycle.setColor(0);
            AppLifecycle.drawLine(14, top + 5, 14, top + textHeight - 8);
            AppLifecycle.drawLine(16, top + 5, 16, top + textHeight - 8);
            AppLifecycle.drawLine(225, top + 5, 225, top + textHeight - 8);
            AppLifecycle.drawLine(223, top + 5, 223, top + textHeight - 8);
            AppLifecycle.setColor(16777215);
            AppLifecycle.drawLine(15, top + 5, 15, top + textHeight - 8);
            AppLifecycle.drawLine(17, top + 5, 17, top + textHeight - 8);
            AppLifecycle.drawLine(224, top + 5, 224, top + textHeight - 8);
            AppLifecycle.drawLine(222, top + 5, 222, top + textHeight - 8);
        }
    }

    /**
     * Setting hidden makes the next renderFrame draw only the pause panel until a key is pressed.
     */
    public void hideNotify() {
        super.hideNotify();
        hidden = true;
    }

    /**
     * Tile layer 0 comes from entries 1 and 2 with no flag data; layer 1 comes from entries 3, 4
     * and 5. Both use whatever bgLayer holds at call time as their tile sheet.
     */
    private static void loadSceneSprites() {
        AppLifecycle.openPack(ItemConfig.levelArchives[categoryIndex]);
        loadTileLayer(1, 0, bgLayer, -1, true);
        loadTileLayer(3, 1, bgLayer, -1, false);
        AppLifecycle.closePack();
    }

    /**
     * Reads tile data from entry, map bytes from entry + 1 and, unless skipFlags is set, flag data
     * from entry + 2. These are passed to Particle.loadLayer with 16-pixel tiles.
     */
    private static void loadTileLayer(int entry, int layerIndex, SpriteSheet tiles, int option, boolean skipFlags) {
        byte[] tileData = AppLifecycle.readEntry(entry);
        byte[] mapBytes = AppLifecycle.readEntry(entry + 1);
        byte[] flagData = null;
        if (!skipFlags) {
            flagData = AppLifecycle.readEntry(entry + 2);
        }
        Particle.loadLayer(layerIndex, mapBytes, tileData, flagData, tiles, option, 16, 0, 0);
    }

    /**
     * Loads the level's backdrop sheet from archive /2 using the first entry in
     * ItemConfig.levelEntries for the category, and caches all of it.
     */
    private static void loadBackdrop() {
        AppLifecycle.openPack("/2");
        bgLayer = new SpriteSheet();
        bgLayer.loadSprite(AppLifecycle.readEntry(ItemConfig.levelEntries[categoryIndex][0]), 0);
        bgLayer.buildCacheImages(0, 0, -1, -1);
        AppLifecycle.closePack();
        AppLifecycle.collectGarbage();
    }

    // Keeps the lower three bits of a tile value.
    public static byte tileType(byte value) {
        return (byte) (value & 7);
    }

    /**
     * Converts world pixels to area-local pixels, then checks them against layer 0's size in
     * 16-pixel tiles. For example, an area left of 100 and x = 132 gives localX 32, which is
     * column 2. Points outside the layer return type 1.
     */
    public static byte tileAt(int x, int y) {
        int localX = x - areaBounds[areaIndex][0];
        int localY = y - areaBounds[areaIndex][1];
        if (localX >= 0 && localX < Particle.getColumns(0) * 16 && localY >= 0 && localY < Particle.getRows(0) * 16) {
            return tileType(tileValue(localX, localY));
        }
        return tileType((byte) 1);
    }

    /**
     * Takes area-local pixels; dividing by 16 turns them into tile column and row.
     */
    public static byte tileValue(int x, int y) {
        return (byte) Particle.getTile(0, x / 16, y / 16);
    }

    /**
     * With no actor to follow, the origin steps toward the scroll target set by setScrollTarget.
     * Otherwise it centers on activeLevelData. Either way the result is clamped to the area, shake
     * is added, and layer 1's view is set relative to the area's corner.
     */
    public static void updateCamera() {
        if (activeLevelData == null) {
            originX += scrollStepX;
            originY += scrollStepY;
            // Snaps to the target once the remaining distance is smaller than one step, and zeroes
            // the step. For example, at origin 1000 with target 1050 and step 30, the origin moves
            // to 1030; the remaining 20 is less than 30, so it snaps to 1050.
            if (AppLifecycle.abs(originX - scrollTargetX) < AppLifecycle.abs(scrollStepX)) {
                scrollStepX = 0;
                originX = scrollTargetX;
            }
            if (AppLifecycle.abs(originY - scrollTargetY) < AppLifecycle.abs(scrollStepY)) {
                scrollStepY = 0;
                originY = scrollTargetY;
            }
        } else {
            // Follow mode puts the actor 120 pixels from the left edge, with its top (y minus
            // height) 160 pixels below the origin.
            originX = activeLevelData.getX() - AppLifecycle.toFixed(120);
            originY = activeLevelData.getY() - activeLevelData.getHeight() - AppLifecycle.toFixed(160);
        }
        int left = areaBounds[areaIndex][0];
        int top = areaBounds[areaIndex][1];
        int right = areaBounds[areaIndex][2];
        int bottom = areaBounds[areaIndex][3];
        int minX = AppLifecycle.toFixed(left);
        int minY = AppLifecycle.toFixed(top);
        int maxX = AppLifecycle.toFixed(right - 240);
        // The lower limit lets the view extend 39 pixels below the area bottom. For example, a
        // bottom of 640 gives a maximum origin of 359 pixels.
        int maxY = AppLifecycle.toFixed(bottom - 320 + 40 - 1);
        originX = clamp(originX, minX, maxX);
        originY = clamp(originY, minY, maxY);
        // Shake is added after clamping, so it can push the view up to 2 pixels past the area
        // limits.
        if (active) {
            originX += AppLifecycle.toFixed(shakeOffsetX);
            originY += AppLifecycle.toFixed(shakeOffsetY);
        }
        Particle.setViewPosition(1, AppLifecycle.fromFixed(originX) - areaBounds[areaIndex][0], AppLifecycle.fromFixed(originY) - areaBounds[areaIndex][1]);
    }

    public static void clampCameraY() {
        // Puts the view's bottom edge on the area's bottom edge.
        originY = AppLifecycle.toFixed(areaBounds[areaIndex][3] - 320);
    }

    /**
     * Aims the center of the 240x320 screen at (x, y) and splits the distance into steps per-frame
     * increments. steps must be nonzero. Integer division can leave a remainder, which
     * updateCamera's snap absorbs.
     */
    public static void setScrollTarget(int x, int y, int steps) {
        scrollTargetX = AppLifecycle.toFixed(x - 120);
        scrollTargetY = AppLifecycle.toFixed(y - 160);
        scrollStepX = (scrollTargetX - originX) / steps;
        scrollStepY = (scrollTargetY - originY) / steps;
    }

    /**
     * -1 starts an endless shake, 0 stops at once, and a positive value shakes for that many
     * counts. Any other negative value leaves the state unchanged.
     */
    public static void setShake(byte duration) {
        if (duration == -1) {
            shakeCountdown = duration;
            active = true;
        } else if (duration == 0) {
            shakeCountdown = 0;
            active = false;
        } else if (duration > 0) {
            shakeCountdown = duration;
            active = true;
        }
    }

    public static void updateShake() {
        if (active) {
            // Each axis gets an amplitude of 1 or 2 with a random sign. Both axes share the same
            // amplitude.
            int amplitude = AppLifecycle.randomRange(1, 2);
            shakeOffsetX = amplitude * randomSign();
            shakeOffsetY = amplitude * randomSign();
            // An endless shake (-1) never enters this branch. With a count of 3, three frames
            // shake, and on the fourth the offsets are zeroed and the shake stops, leaving the
            // count at -1.
            if (shakeCountdown >= 0) {
                if (shakeCountdown == 0) {
                    active = false;
                    shakeOffsetX = 0;
                    shakeOffsetY = 0;
                }
                shakeCountdown--;
            }
        }
    }

    public static void initLevel() {
        // Order matters: the viewport is sized before the tile layers are loaded, and objects are
        // built before the main effect is set up.
        Particle.initViewport(240, 280, 16, 16);
        loadSceneSprites();
        loadMapObjects();
        setupMainEffect();
    }

    public static void loadMapObjects() {
        // Object records come from the level archive entry named by
        // ItemConfig.levelEntries[categoryIndex][1]. The archive is closed before parsing begins.
        AppLifecycle.openPack(ItemConfig.levelArchives[categoryIndex]);
        byte data[] = AppLifecycle.readEntry(ItemConfig.levelEntries[categoryIndex][1]);
        AppLifecycle.closePack();
        // Temporary array of up to 1000 objects, indexed by entityCount. It is handed to
        // buildObjectGrid and then dropped.
        Actor objects[] = new Actor[1000];
        mapObjects = new Actor[30][55];
        int specialCount = 0;
        // Each record is a count byte followed by that many little-endian shorts.
        for (int pos = 0; pos < data.length;) {
            byte size = data[pos++];
            short params[] = new short[size];
            for (int k = 0; k < size; k++) {
                // Low byte masked and high byte sign-extended, giving a signed value; for example,
                // bytes 0x10 and 0x01 give 272.
                params[k] = (short) ((data[pos++] & 0xff) + (data[pos++] << 8));
            }
            Actor actor = createActor(params);
            // Records that createActor turns down are skipped, along with any companion they would
            // have had.
            if (actor == null) {
                continue;
            }
            // Types 52, 61, 71, 78 and 81 spawn a companion of type + 1 when script[5] is 0 or 2.
            // The companion is placed at an offset from script[2] and script[3] and stored just
            // before the actor. For example, type 52 with script[2] = 100 and script[5] = 2 gives
            // a companion at 83 with parameter 8.
            if (actor.script[0] == 52) {
                if (actor.script[5] == 0 || actor.script[5] == 2) {
                    short partnerX = 0;
                    int partnerType = -1;
                    if (actor.script[5] == 2) {
                        partnerX = (short) (actor.script[2] - 17);
                        partnerType = 8;
                    } else if (actor.script[5] == 0) {
                        partnerX = (short) (actor.script[2] + 17);
                        partnerType = 9;
                    }
                    short partnerY = (short) (actor.script[3] - 55);
                    Actor partner = createActor(new short[]{53, actor.script[1], partnerX, partnerY, (short) partnerType});
                    objects[entityCount++] = partner;
                }
            }
            if (actor.script[0] == 61) {
                if (actor.script[5] == 0 || actor.script[5] == 2) {
                    short partnerX = 0;
                    int partnerType = 0;
                    if (actor.script[5] == 0) {
                        partnerX = (short) (actor.script[2] + 49);
                        partnerType = 26;
                    } else if (actor.script[5] == 2) {
                        partnerX = (short) (actor.script[2] - 49);
                        partnerType = 25;
                    }
                    short partnerY = (short) (actor.script[3] - 46);
                    Actor partner = createActor(new short[]{62, actor.script[1], partnerX, partnerY, (short) partnerType});
                    objects[entityCount++] = partner;
                }
            }
            if (actor.script[0] == 71) {
                if (actor.script[5] == 0 || actor.script[5] == 2) {
                    short partnerX = 0;
                    int partnerType = 0;
                    if (actor.script[5] == 0) {
                        partnerX = (short) (actor.script[2] + 49);
                        partnerType = 15;
                    } else if (actor.script[5] == 2) {
                        partnerX = (short) (actor.script[2] - 49);
                        partnerType = 14;
                    }
                    short partnerY = (short) (actor.script[3] - 46);
                    Actor partner = createActor(new short[]{72, actor.script[1], partnerX, partnerY, (short) partnerType});
                    objects[entityCount++] = partner;
                }
            }
            if (actor.script[0] == 81) {
                if (actor.script[5] == 0 || actor.script[5] == 2) {
                    short partnerX = 0;
                    int partnerType = 0;
                    if (actor.script[5] == 0) {
                        partnerX = actor.script[2];
                        partnerType = 25;
                    } else if (actor.script[5] == 2) {
                        partnerX = actor.script[2];
                        partnerType = 21;
                    }
                    short partnerY = actor.script[3];
                    Actor partner = createActor(new short[]{82, actor.script[1], partnerX, partnerY, (short) partnerType});
                    objects[entityCount++] = partner;
                }
            }
            if (actor.script[0] == 78) {
                if (actor.script[5] == 0 || actor.script[5] == 2) {
                    short partnerX = 0;
                    int partnerType = 0;
                    if (actor.script[5] == 0) {
                        partnerX = (short) (actor.script[2] + 52);
                        partnerType = 36;
                    } else if (actor.script[5] == 2) {
                        partnerX = (short) (actor.script[2] - 52);
                        partnerType = 35;
                    }
                    short partnerY = (short) (actor.script[3] - 35);
                    Actor partner = createActor(new short[]{79, actor.script[1], partnerX, partnerY, (short) partnerType});
                    objects[entityCount++] = partner;
                }
            }
            // Type 59 objects are counted here and the count is passed to buildObjectGrid.
            if (actor.script[0] == 59) {
                specialCount++;
            }
            objects[entityCount++] = actor;
        }
        // The grid owns the actors after this call, so the temporary array is released.
        buildObjectGrid(specialCount, objects);
        objects = null;
    }

/*
 * Builds actors from short-array commands, sorts them into rectangular areas, and each frame
 * updates the actors of the current area and files them into six draw queues ordered by y.
 * createActor turns one command into an actor, or into a cached or registered script for the table
 * opcodes. buildObjectGrid then reads the opcode-59 entries as area rectangles and distributes the
 * remaining actors among them. updateFrame runs the player, camera and boss, updates and enqueues
 * the current area's actors, and advances the world helpers. stepQueue draws one queue that
 * updateFrame filled. All state is static and shared by these methods, so the steps depend on
 * running in this order.
 */

	static int tick = 0;
	static int elapsed = 0;

	static int timer = 0;
	static byte selection = -1;
	/**
	 * Static handle shared by the class; no method shown here reads or writes it.
	 */
	static Object controller;
	static boolean paused;
	static SpriteSheet sharedSprites = new SpriteSheet();
	public static boolean finished = false;
	static boolean enabled = true;
	static int waitCounter = 0;

	/**
	 * The three markers are created lazily once and then reused, so they keep the position of the
	 * first opcode-28 or opcode-27 actor that produced them.
	 */
	public static Actor firstMarker;
	public static Actor secondMarker;
	public static Actor thirdMarker;

	static boolean dialogActive = false;
	public static Actor[] pendingActors = new Actor[10];
	static int updateCount = 0;

	static boolean inChoiceDialog;

	/**
	 * Reads cmd[0] as the opcode and returns a configured actor, or null for table opcodes and
	 * unknown opcodes. Most branches pick a sprite sheet as an offset plus sumFrameCounts(group).
	 * For example, opcode 13 uses sprites[3 + sumFrameCounts(2)]. The command array is kept as
	 * the actor's script, so later code reads its fields, such as cmd[4] for animation or layer,
	 * cmd[5] and cmd[6].
	 */
	public static Actor createActor(short[] cmd) {
		Actor created = null;
		int cmd_idx = 0;
		switch (cmd[cmd_idx++]) { // opcode

			case 0: // player
				created = new PlayerCharacter();
				created.setSprite(sprites[0 + sumFrameCounts(0)]);
				created.setScript(cmd);
				created.setAction(0);
				// Every category except 1 gives the player flag 128.
				if (categoryIndex != 1) {
					created.flags |= 128;
				}
				created.setFacing(0);
				created.initStats(true);
				created.onReset();
				break;
			case 1:
				created = new Npc();
				created.setSprite(sprites[0 + sumFrameCounts(4)]);
				created.setScript(cmd);
				created.setAction(0);
				created.setFacing(180);
				created.initStats(true);
				created.onReset();
				break;
			case 2:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(2)]);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 3:
				// Opcode 3 is the actor that assignToZone stores as camera. It gets mode 4 and is
				// neither prepared nor activated here.
				created = new Actor();
				created.setScript(cmd);
				created.setSprite(sprites[1 + sumFrameCounts(0)]);
				created.setAction(4);
				break;
			case 4:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(8)]);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 5:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(9)]);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 6:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(11)]);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 7:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(10)]);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 8:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(7)]);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 9:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[1 + sumFrameCounts(2)]);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 10:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[1 + sumFrameCounts(2)]);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 11:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[4 + sumFrameCounts(2)]);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 12:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[2 + sumFrameCounts(2)]);
				created.setFacing(180);
				created.setAction(3);
				created.initStats(true);
				created.onReset();
				break;
			case 13:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[3 + sumFrameCounts(2)]);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 14:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[1 + sumFrameCounts(4)]);
				created.setAnimation(1, -1);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 15:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[2 + sumFrameCounts(4)]);
				created.setAnimation(0, -1);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 16:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(5)]);
				created.setAnimation(12, -1);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 17:
				created = new Npc();
				// Overwrites cmd[4] in the caller's array before it becomes the script, so any
				// later reader of this command sees 1. Opcodes 19 and 21 do the same.
				cmd[4] = 1;
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(5)]);
				created.setAnimation(4, -1);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 18:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(5)]);
				created.setAnimation(21, -1);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 19:
				created = new Npc();
				cmd[4] = 1;
				created.setScript(cmd);
				created.setSprite(sprites[1 + sumFrameCounts(5)]);
				created.setAnimation(2, -1);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 20:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(6)]);
				created.setAnimation(4, -1);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 21:
				created = new Npc();
				cmd[4] = 2;
				created.setScript(cmd);
				created.setSprite(sprites[1 + sumFrameCounts(6)]);
				created.setAnimation(4, -1);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 22:
				created = new Npc();
				created.setScript(cmd);
				created.setSprite(sprites[2 + sumFrameCounts(6)]);
				created.setAnimation(4, -1);
				created.setFacing(180);
				created.setAction(0);
				created.initStats(true);
				created.onReset();
				break;
			case 24:
				created = new Actor();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(3)]);
				created.setAnimation(0, -1);
				break;
			case 25:
				created = new Actor();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(3)]);
				created.setAnimation(1, -1);
				break;
			case 26:
				created = new Actor();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(3)]);
				created.setAnimation(2, -1);
				break;
			case 27:
				created = new Actor();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(3)]);
				created.setAnimation(4, -1);
				break;
			case 28:
				created = new Actor();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(3)]);
				created.setAnimation(6, -1);
				break;
			case 30:
				created = new Actor();
				created.setScript(cmd);
				created.setSprite(sprites[1 + sumFrameCounts(3)]);
				created.setAnimation(cmd[4], -1);
				break;
			case 52:
				created = new Actor();
				created.setSprite(sprites[2 + sumFrameCounts(13)]);
				created.setScript(cmd);
				// cmd[6] selects the mode: 0 gives mode 0 and 1 gives mode 2. Any other value
				// leaves the mode unset.
				if (cmd[6] == 0) {
					created.setAction(0);
				} else if (cmd[6] == 1) {
					created.setAction(2);
				}
				break;
			case 53:
				created = new Actor();
				created.setSprite(sprites[2 + sumFrameCounts(13)]);
				created.setAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 54:
				created = new Actor();
				created.setSprite(sprites[3 + sumFrameCounts(13)]);
				created.setAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 56:
				created = new Actor();
				created.setSprite(sprites[5 + sumFrameCounts(13)]);
				created.setAnimation(0, -1);
				created.setScript(cmd);
				break;
			case 57:
				created = new Actor();
				created.setSprite(sprites[6 + sumFrameCounts(13)]);
				created.setAnimation(0, -1);
				created.setScript(cmd);
				break;
			case 59:
				// Opcode 59 entries get no sprites; buildObjectGrid reads them as area rectangles
				// and never places them in an area.
				created = new Actor();
				created.setScript(cmd);
				break;
			case 60:
				created = new Actor();
				created.setSprite(sprites[2 + sumFrameCounts(12)]);
				created.setAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 61:
				created = new Actor();
				created.setSprite(sprites[2 + sumFrameCounts(12)]);
				created.setScript(cmd);
				if (categoryIndex == 1) {
					created.setAction(2);
				} else {
					created.setAction(0);
				}
				break;
			case 62:
				created = new Actor();
				created.setSprite(sprites[2 + sumFrameCounts(12)]);
				created.setAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 63:
			case 64:
			case 65:
			case 69:
				// Table opcodes only store the whole command in cache under its id cmd[1] and
				// create no actor. For example, {63, 12, ...} becomes retrievable with
				// findScript(12).
				Integer key = new Integer(cmd[1]);
				cache.put(key, cmd);
				break;
			case 66:
				// Inserts the command into mapTiles by slot and order and caches it; no actor is
				// returned.
				registerScript(cmd);
				break;
			case 67:
				created = new Actor();
				created.setScript(cmd);
				created.setAction(0);
				break;
			case 70:
				created = new Actor();
				created.setSprite(sprites[1 + sumFrameCounts(14)]);
				created.setAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 71:
				created = new Actor();
				created.setSprite(sprites[1 + sumFrameCounts(14)]);
				created.setScript(cmd);
				if (cmd[6] == 1) {
					created.setAction(2);
				} else {
					created.setAction(0);
				}
				break;
			case 72:
				created = new Actor();
				created.setSprite(sprites[1 + sumFrameCounts(14)]);
				created.setAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 73:
				created = new Actor();
				created.setSprite(sprites[1 + sumFrameCounts(14)]);
				created.setAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 74:
				created = new Actor();
				created.setSprite(sprites[1 + sumFrameCounts(14)]);
				created.setAnimation(cmd[4], -1);
				created.setScript(cmd);

				// cmd[4] sets both the animation and the mode: 23 gives mode 2, 24 gives mode 0,
				// 25 gives mode 1. Other values leave the mode unset.
				if (cmd[4] == 23) {
					created.setAction(2);
				} else if (cmd[4] == 24) {
					created.setAction(0);
				} else if (cmd[4] == 25) {
					created.setAction(1);
				}
				break;
			case 75:
				// Opcode 75 is the actor that assignToZone stores as boss. It is angled 0 instead
				// of the 180 used by the other moving actors.
				created = new Npc();
				created.setSprite(sprites[1 + sumFrameCounts(14)]);
				created.setAnimation(26, -1);
				created.setScript(cmd);
				created.setFacing(0);
				break;
			case 76:
				created = new Actor();
				created.setSprite(sprites[1 + sumFrameCounts(16)]);
				created.setAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 78:
				created = new Actor();
				created.setSprite(sprites[1 + sumFrameCounts(16)]);
				created.setScript(cmd);
				if (cmd[6] == 1) {
					created.setAction(2);
				} else {
					created.setAction(0);
				}
				break;
			case 79:
				created = new Actor();
				created.setSprite(sprites[1 + sumFrameCounts(16)]);
				created.setAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			case 80: {
				created = new Actor();
				created.setSprite(sprites[1 + sumFrameCounts(15)]);
				created.setAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			}
			case 81: {
				created = new Actor();
				created.setSprite(sprites[1 + sumFrameCounts(15)]);
				created.setScript(cmd);
				if (cmd[6] == 1) {
					created.setAction(2);
				} else {
					created.setAction(0);
				}
				break;
			}
			case 82: {
				created = new Actor();
				created.setSprite(sprites[1 + sumFrameCounts(15)]);
				created.setAnimation(cmd[4], -1);
				created.setScript(cmd);
				break;
			}
			case 83:
				created = new Actor();
				created.setSprite(sprites[1 + sumFrameCounts(15)]);
				created.setScript(cmd);
				created.setAction(0);
				break;
			case 84:
				created = new Actor();
				created.setSprite(sprites[1 + sumFrameCounts(15)]);
				created.setScript(cmd);
				created.setAction(0);
				break;
			case 88:
				created = new Actor();
				created.setScript(cmd);
				created.setSprite(sprites[2 + sumFrameCounts(14)]);
				created.setAnimation(cmd[4], -1);
				break;
			case 92:
				created = new Actor();
				created.setScript(cmd);
				created.setSprite(sprites[30]);
				break;
			case 93:
				created = new Actor();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(3)]);
				created.setAnimation(3, -1);
				break;
			case 94:
				created = new Actor();
				created.setScript(cmd);
				created.setSprite(sprites[0 + sumFrameCounts(3)]);
				created.setAnimation(5, -1);
				break;
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
				created = new Actor();
				created.setScript(cmd);
				created.setSprite(sprites[25]);
				break;

			case 107:
				created = new Actor();
				// cmd[6] indexes sprites directly here, not through sumFrameCounts, so it must
				// lie within 0 to 87.
				created.setSprite(sprites[cmd[6]]);
				created.setScript(cmd);
				// An id of -90 starts on animation 7 or 8 depending on the random draw. Otherwise
				// the actor starts on animation 0, unless categoryIndex is 4, where the start
				// index also comes from randomRange(0, 2).
				if (cmd[1] == -90) {
					created.setAnimation(AppLifecycle.randomRange(0, 2) == 0 ? 7 : 8, -1);
				} else {
					int rand = 0;

					if (categoryIndex == 4) {
						rand = AppLifecycle.randomRange(0, 2);
					}
					created.setAnimation(rand, -1);
				}
				if (cmd[5] > 0) {
					created.setTransform(2);
				}
				break;
			case 111:
				created = new Actor();
				created.setSprite(sprites[1 + sumFrameCounts(14)]);
				created.setAnimation(5, -1);
				created.setScript(cmd);
				created.facing = 170;

				// cmd[5] is converted from command units to world units with the same toFixed used
				// for positions.
				created.moveDistance = AppLifecycle.toFixed(cmd[5]);
				break;

			default:
				break;
		}

		// Positions are converted only for created actors; cached or registered commands keep
		// cmd[2] and cmd[3] unconverted.
		if (created != null) {
			created.x = AppLifecycle.toFixed(cmd[2]);
			created.y = AppLifecycle.toFixed(cmd[3]);
		}
		return created;
	}

	/**
	 * The player, camera and boss are updated before the queues are cleared, so their new
	 * positions are current when the area actors are sorted. They are enqueued last, at layers 4,
	 * 5 and 4, which affects only their order among actors with equal y.
	 */
	public static void updateFrame() {

		if (drawQueues == null) {

			drawQueues = new Vector[6];

			// Six queues match the layer values 0 to 5 chosen below.
			for (int i = 0; i < 6; i++) {
				drawQueues[i] = new Vector(20);
			}

		}

		player.update();
		// The view follows the player's new position before any actor is culled against it.
		updateCamera();

		if (camera != null) {
			camera.runState();
		}

		if (categoryIndex == 4 && boss != null) {
			boss.runState();
		}

		clearDrawQueues();

		// Only the current area's filled entries, 0 to groupCounts[areaIndex] - 1, are visited;
		// other areas stay frozen.
		for (int i = 0; i < groupCounts[areaIndex]; i++) {
			Actor actor = mapObjects[areaIndex][i];

			// Actors in state 90 are skipped entirely, markers included.
			if (actor == null || actor.state == 90) continue;

			short layer = 4;
			// Only actors for which checkCollision returns true are handled. Opcode-0 entries are
			// excluded because the player is enqueued separately at the end of this method.
			if (actor.checkCollision() && actor.script[0] != 0) {

				if (actor.script[0] == 55 || actor.script[0] == 86 || actor.script[0] == 85 || actor.script[0] == 87) {
					layer = 0;
				} else if (actor.script[0] == 56) {
					layer = 1;
				} else if (actor.script[0] == 57) {
					layer = 2;
				} else if (actor.script[0] == 58) {
					layer = 5;
				} else if (actor.script[0] == 107) {
					// Opcodes 107, 108, 110 and 111 take their layer from script[4], which must be
					// 0 to 5 to index drawQueues.
					layer = actor.script[4];
				} else if (actor.script[0] == 108) {
					layer = actor.script[4];
				} else if (actor.script[0] == 110) {
					layer = actor.script[4];
				} else if (actor.script[0] == 60 || actor.script[0] == 76 || actor.script[0] == 70 || actor.script[0] == 80) {

					// script[5] maps 2, 3, 4 and 5 to layers 0 to 3. Other values keep the default
					// layer 4.
					switch (actor.script[5]) {
						case 2:
							layer = 0;
							break;
						case 3:
							layer = 1;
							break;
						case 4:
							layer = 2;
							break;
						case 5:
							layer = 3;
							// Under script[5] 5, animations 7 and 8 move the actor from layer 3 up
							// to layer 5.
							if (actor.getAnimation() == 8 || actor.getAnimation() == 7) {
								layer = 5;
							}
							break;
					}

				} else if (actor.script[0] == 73 || actor.script[0] == 83) {
					layer = 3;
				} else if (actor.script[0] == 111) {
					layer = actor.script[4];
				}

				// Checked after the chain so opcode 3 always ends on layer 5.
				if (actor.script[0] == 3) {
					layer = 5;
				}

				// Markers are handled even when the actor is in state -2 and is itself neither
				// updated nor drawn.
				placeMarkerA(actor, layer);

				if (actor.state != -2 && actor.state != 90) {

					if (!dropped) {
						actor.update();
					}

					enqueueDrawable(actor, layer);
				}

				placeMarkerB(actor, layer);

			}

		}

		// World, actor, hit and shot updates run after every area actor has been updated and
		// queued.
		if (!dropped) {

			updateParticles();
			updateActors();
			updatePendingHits();
			updatePendingShots();

		}

		enqueueDrawable(player, 4);

		if (camera != null) {
			enqueueDrawable(camera, 5);
		}

		if (categoryIndex == 4 && boss != null) {
			enqueueDrawable(boss, 4);
		}

	}

	/**
	 * Opcode 28 drives firstMarker and opcode 27 drives secondMarker. Each marker is built once by
	 * createEffect with opcode 93 at the actor's script position and is then animated and queued
	 * on the actor's layer.
	 */
	public static void placeMarkerA(Actor actor, int layer) {

		if (actor.script[0] == 28) {
			if (firstMarker == null) {
				firstMarker = createEffect(new short[]{93, 999, actor.script[2], actor.script[3]}, 3);
			}

			if (!dropped) {
				firstMarker.updateAnimation();
			}

			enqueueDrawable(firstMarker, layer);
		}

		if (actor.script[0] == 27) {
			if (secondMarker == null) {
				secondMarker = createEffect(new short[]{93, 999, actor.script[2], actor.script[3]}, 3);
			}

			if (!dropped) {
				secondMarker.updateAnimation();
			}

			enqueueDrawable(secondMarker, layer);
		}

	}

	/**
	 * Called after the actor itself is queued. Only opcode 27 gets this marker, built once with
	 * opcode 94 and queued on the actor's layer.
	 */
	public static void placeMarkerB(Actor actor, int layer) {

		if (actor.script[0] == 27) {
			if (thirdMarker == null) {
				thirdMarker = createEffect(new short[]{94, 999, actor.script[2], actor.script[3]}, 5);
			}

			if (!dropped) {
				thirdMarker.updateAnimation();
			}

			enqueueDrawable(thirdMarker, layer);
		}

	}

	/**
	 * Two passes let every overlay in the queue draw after every body in that queue. Actors with
	 * opcode 0 always draw; all others are hidden while inChoiceDialog or dragging is set.
	 */
	public static void stepQueue(int drawQueueIndex) {
		Actor item = null;

		for (int i = 0; i < drawQueues[drawQueueIndex].size(); i++) {

			item = (Actor) drawQueues[drawQueueIndex].elementAt(i);

			if (item.script[0] == 0) {
				item.draw();
			} else {
				if (!inChoiceDialog && !dragging) {
					item.draw();
				}
			}
		}

		for (int i = 0; i < drawQueues[drawQueueIndex].size(); i++) {

			item = (Actor) drawQueues[drawQueueIndex].elementAt(i);

			if (item.script[0] == 0) {
				item.drawOverlay();
			} else {
				if (!inChoiceDialog && !dragging) {
					item.drawOverlay();
				}
			}
		}

	}

	// Empties all six draw queues.
	public static void clearDrawQueues() {
		for (int i = 0; i < 6; i++) {
			drawQueues[i].removeAllElements();
		}
	}

	/**
	 * Requests for queues 1 and 2 are discarded, and queue 0 is discarded for categories 0, 1, 2,
	 * 7, 12 and 13.
	 */
	public static void enqueueDrawable(Actor actor, int queueIndex) {
		Actor tempItem = null;
		if (queueIndex == 2 || queueIndex == 1) return;
		if (queueIndex == 0 && (categoryIndex == 0 || categoryIndex == 1 || categoryIndex == 2 || categoryIndex == 13 || categoryIndex == 12 || categoryIndex == 7)) return;
		// skip actors too far from the visible area
		if ((actor.script[0] != 8 && actor.script[0] != 4 && actor.script[0] != 5 && actor.script[0] != 11 && actor.script[0] != 76) &&
				AppLifecycle.abs(AppLifecycle.fromFixed(actor.x) - AppLifecycle.fromFixed(originX) - 120) > 240) return;

		int i = 0;

		// keep each queue sorted by y
		for (i = 0; i < drawQueues[queueIndex].size(); i++) {

			tempItem = (Actor) drawQueues[queueIndex].elementAt(i);

			// Stops at the first queued actor with strictly greater y, so an actor with equal y
			// goes after the existing ones and ties keep their insertion order.
			if (actor.y < tempItem.y) {
				break;
			}

		}

		drawQueues[queueIndex].insertElementAt(actor, i);

	}

	/**
	 * mapObjects must already be allocated with rows for every area, and entityCount must already
	 * count the entries to scan. Opcode-8 actors always go to area 20, so that index must exist as
	 * well.
	 */
	public static void buildObjectGrid(int categoryCount, Actor[] areaObjects) {
		areaBounds = new int[categoryCount][4];
		groupCounts = new byte[categoryCount];

		// The first pass builds the rectangles. For example, script {59, id, 10, 20, k, 100, 50}
		// sets area k to [10, 20, 110, 70]. script[4] must be below categoryCount.
		for (int i = 0; i < entityCount; i++) {
			Actor actor = areaObjects[i];
			if (actor == null || actor.script[0] != 59) continue;
			// This local shadows the static categoryIndex inside the loop.
			short categoryIndex = actor.script[4];

			areaBounds[categoryIndex][0] = actor.script[2];
			areaBounds[categoryIndex][1] = actor.script[3];
			areaBounds[categoryIndex][2] = actor.script[2] + actor.script[5];
			areaBounds[categoryIndex][3] = actor.script[3] + actor.script[6];
			groupCounts[categoryIndex] = 0;

		}

		for (int i = 0; i < entityCount; i++) {
			Actor actor = areaObjects[i];

			if (actor == null) continue;

			// Opcodes 55 to 58 and 85 to 87 go to the nearest area, opcode 8 always goes to area
			// 20, and every other non-59 actor goes to the first area that contains it.
			if (actor.script[0] == 56 || actor.script[0] == 57 || actor.script[0] == 55 || actor.script[0] == 58 || actor.script[0] == 87 || actor.script[0] == 85 || actor.script[0] == 86) {
				assignToNearestZone(actor);
			} else if (actor.script[0] == 8) {
				addToZone(20, actor);
			} else if (actor.script[0] != 59) {
				assignToZone(actor);
			}
		}

		for (int categoryIndex = 0; categoryIndex < categoryCount; categoryIndex++) {
			// Passes the static categoryIndex, read through the class name because the loop
			// variable shadows it, together with each area index.
			spawnForSlot(Angles.categoryIndex, categoryIndex);
		}

	}

	/**
	 * Places the actor in the first area, in areaBounds order, whose converted rectangle contains
	 * it, with the edges counted as inside. An actor outside every area is added nowhere. Only
	 * placed actors can become player, camera or boss.
	 */
	public static void assignToZone(Actor actor) {

		int insertAt;
		for (insertAt = 0; insertAt < areaBounds.length; insertAt++) {

			if (actor.y < AppLifecycle.toFixed(areaBounds[insertAt][1]) || actor.y > AppLifecycle.toFixed(areaBounds[insertAt][3]) || actor.x < AppLifecycle.toFixed(areaBounds[insertAt][0]) || actor.x > AppLifecycle.toFixed(areaBounds[insertAt][2]))
				continue;

			addToZone(insertAt, actor);

			if (actor.getScript(0) == 0) {
				player = (PlayerCharacter) actor;
				player.resetAppearance();
			}
			if (actor.getScript(0) == 3) {
				camera = actor;
			}
			if (actor.getScript(0) == 75) {
				boss = (Npc) actor;
			}
			break;

		}

	}

	/**
	 * Considers only areas whose vertical range contains the actor and picks the one whose left
	 * edge is horizontally closest. For example, with left edges at 0 and 200 and x at 120, the
	 * deltas are 120 and 80, so area 1 wins. Because the test is <=, ties go to the later area.
	 */
	public static void assignToNearestZone(Actor actor) {
		int bestDelta = Integer.MAX_VALUE;
		int bestZone = -1;

		for (int i = 0; i < areaBounds.length; i++) {
			if (actor.y < AppLifecycle.toFixed(areaBounds[i][1]) || actor.y > AppLifecycle.toFixed(areaBounds[i][3])) continue;

			int delta = AppLifecycle.abs(AppLifecycle.toFixed(areaBounds[i][0]) - actor.x);
			if (delta <= bestDelta) {
				bestDelta = delta;
				bestZone = i;
			}
		}

		if (bestZone != -1) {
			addToZone(bestZone, actor);
		}
	}

	/**
	 * No bounds check: adding past the row length of mapObjects, or past 127 entries in the byte
	 * counter, fails.
	 */
	public static void addToZone(int categoryIndex, Actor actor) {
		mapObjects[categoryIndex][groupCounts[categoryIndex]] = actor;
		groupCounts[categoryIndex]++;
	}

	/**
	 * decMap[4] selects the slot (0 to 29), decMap[5] is the order and decMap[1] is the id. The
	 * tables are allocated on the first call.
	 */
	public static void registerScript(short[] decMap) {
		short targetLayer = decMap[4];
		short order = decMap[5];
		short key = decMap[1];

		if (mapTiles == null) {
			mapTiles = new short[30][50];
			mapData = new byte[30];
		}

		// order 0 fills the slot's first entry; others are inserted sorted by order
		if (order != 0) {
			int replace = -1;
			// entry 0 is skipped
			for (int i = 1; i < 50; i++) {

				if (mapTiles[targetLayer][i] == 0) {

					mapTiles[targetLayer][i] = key;
					break;

				} else {
					short[] controller = findScript(mapTiles[targetLayer][i]);

					if (controller[5] > order) {
						replace = i;
						break;
					}

				}

			}

			// The entries from replace onward move back one place and the old entry 49 is lost. If
			// entries 1 to 49 are full and none has a larger order, the id is cached but placed
			// nowhere. For example, orders [3, 7] with a new order 5 become [3, 5, 7].
			if (replace > 0) {
				// shift the following entries back before inserting
				for (int i = 49; i > replace; i--) {
					mapTiles[targetLayer][i] = mapTiles[targetLayer][i - 1];
				}

				mapTiles[targetLayer][replace] = key;
			}

		} else {
			// An order-0 script overwrites entry 0 of its slot, which findSlot searches.
			mapTiles[targetLayer][0] = key;
			mapData[targetLayer] = 1;
		}

		Integer newKey = new Integer(key);
		// Caching happens in every branch, even when the id found no place in mapTiles.
		cache.put(newKey, decMap);

	}

	/**
	 * Returns null when the id was never cached.
	 */
	public static short[] findScript(short key) {
		Integer newKey = new Integer(key);

		if (cache.containsKey(newKey)) return (short[]) cache.get(newKey);
		return null;
	}

	/**
	 * Returns the first slot, 0 to 29, whose entry 0 equals the given id, or -1 if none does.
	 * mapTiles must already be allocated by registerScript.
	 */
	public static byte findSlot(short relativeTarget) {

		for (int i = 0; i < 30; i++) {
			if (mapTiles[i][0] == relativeTarget) return (byte) i;
		}
		return -1;
	}

/*
 * Holds the game's shared static world state (the player, map object groups, camera, and particle
 * and effect pools) and runs script commands against it. dispatchCommand decodes a short[] whose
 * first element is the opcode and whose fields start at index 4, and uses them to drive sprites,
 * the camera and scene events. Scene events chain further commands, which findScript looks up and
 * dispatchCommand runs recursively. findSprite resolves script sprite ids. spawnParticles and
 * spawnEffect fill the activeObjects, burstSprites, enemyBullets and effects arrays, and
 * updateParticles advances the particles each frame and frees those in state 84. Positions are
 * fixed-point values built with toFixed.
 */
	static int paletteOffset;
	public static byte direction;
	public static int cameraY;
	public static boolean burstActive;
	public static int choiceRow;
	/**
	 * These four are set together when a scene event starts: the flag, the mapTiles row, and two
	 * counters reset to 0. pageCol is then raised once per completed command 66.
	 */

	public static int charIndex;
	static {
		backImage = null;
		paletteOffset = 0;
		tileGrid = null;
		phase = 0;
		shakeCountdown = 0;
		fadeTarget = -1;
		lastButton = -1;
		count = 0;
		sprites = new SpriteSheet[88];
		categoryIndex = -1;
		areaIndex = 0;
		bonusCount = 0;
		originX = 0;
		originY = 0;
		activeLevelData = null;
		cache = new Hashtable();
		mapTiles = null;
		mapData = null;
		cameraX = 0;
		cameraY = 0;
		lastAreaA = -1;
		hoverIndex = -1;
		anchorIndex = -1;
		bottomLimit = -1;
		cameraIndex = 0;
		cameraDone = false;
		activeObjects = new Actor[10];
		burstActive = false;
		burstType = -1;
		bufferedCount = 0;
		choiceRow = 0;
		eventPending = false;
		eventSlot = -1;
		pageCol = 0;
		charIndex = 0;
		captionFrames = 0;
		// Shares the ItemConfig.mapFlags array instead of copying it, so flags written by command
		// 66 are also visible through ItemConfig.
		mapFlagsGrid = ItemConfig.mapFlags;
		cameraMoving = false;
	}

	/**
	 * Stores the requested area, sub-area and position, then acts on them unless area is -1. When
	 * area equals categoryIndex, it only changes areaIndex and, if both coordinates are positive,
	 * moves the player there in fixed point. Otherwise it switches to screen 6.
	 * Example: area 3 while categoryIndex is 3, with subArea 2, x 50 and y 0, sets areaIndex to 2
	 * and leaves the player where it is because y is not positive.
	 */
	public static void setPendingTarget(final int area, final int subArea, final int x, final int y) {
		lastAreaA = area;
		hoverIndex = subArea;
		anchorIndex = x;
		bottomLimit = y;
		if (area != -1) {
			if (lastAreaA == categoryIndex) {
				areaIndex = subArea;
				if (x > 0 && y > 0) {
					Angles.player.x = AppLifecycle.toFixed(x);
					Angles.player.y = AppLifecycle.toFixed(y);
				}
			} else {
				setScreen(6);
			}
		}
	}

	// Runs one script command; the opcode is in the first element.
	public static void dispatchCommand(final short[] events) {
		// Logs the opcode and events[1]; the command's own fields start at index 4.
		AppLifecycle.log("controller : " + events[0] + "|" + events[1]);
		switch (events[0]) {
		default: {
		}
			return;
		// Sprite command. It resolves the sprite from group events[6] and id events[5]. Mode 2
		// only sets an action. Mode 0 sets action 0, and every mode except 2 then applies facing,
		// position, walk, animation and end flag in that order. A -1 in a position or target pair
		// leaves that part unchanged.
		case 63: {
			final short mode = events[4];
			final short spriteId = events[5];
			final short actionType = events[6];
			final int flipOn = (events[7] == 0) ? 0 : 1;
			final short x = events[8];
			final short y = events[9];
			final short walkToX = events[10];
			final short walkToY = events[11];
			final short walkSpeed = events[12];
			final short animIndex = events[13];
			final short animCount = events[14];
			final int flipEnd = (events[15] == 0) ? 0 : 1;
			final short closingAction = events[17];
			Actor sprite = findSprite(actionType, spriteId);
			if (sprite == null) {
				AppLifecycle.log("sprite controller error:sprite(id==" + spriteId + ") can not be found");
				return;
			}
			// A sprite whose script[0] is 0 is redirected to the player object, so everything
			// below acts on the player.
			if (sprite.script[0] == 0) {
				sprite = Angles.player;
			}
			if (mode == 0) {
				sprite.setAction(0);
			} else if (mode == 2) {
				if (sprite.script[0] == 3) {
					sprite.setAction(4);
				} else {
					sprite.setAction(90);
				}
			}
			// Bit 0x1 of flags follows events[7] and bit 0x4 follows events[15]; each mask clears
			// only its own bit.
			if (mode != 2) {
				if (flipOn != 0) {
					sprite.flags |= 0x1;
				} else {
					sprite.flags &= 0xFFFFFFFE;
				}
				if (x != -1 && y != -1) {
					sprite.x = AppLifecycle.toFixed(x);
					sprite.y = AppLifecycle.toFixed(y);
				}
				if (walkToX != -1 && walkToY != -1 && walkSpeed >= 0) {
					sprite.moveTowardTarget(walkToX, walkToY, walkSpeed);
				}
				if (animIndex >= 0 && animCount != 0) {
					sprite.setAnimation(animIndex, animCount);
				}
				if (flipEnd != 0) {
					sprite.flags |= 0x4;
				} else {
					sprite.flags &= 0xFFFFFFFB;
				}
				// events[17] picks a closing action. A value of 0 gives action 60 to any sprite,
				// and 1 gives action 111 only when the resolved sprite's script[0] is 0. Any other
				// value leaves the action unchanged.
				if (closingAction == 0) {
					sprite.setAction(60);
				} else if (closingAction == 1 && sprite.script[0] == 0) {
					sprite.setAction(111);
				}
			}
		}
			return;
		// Camera command, with the mode in events[4]: 0 follows the player, 1 scrolls to a
		// scripted target, 2 follows a found sprite, 3 runs the camera path, 4 flashes, 5 toggles
		// shake, 6 requests an area change, and 7 pins the origin.
		case 64: {
			final short cameraMode = events[4];
			final short scrollX = events[5];
			final short scrollY = events[6];
			final short scrollSteps = events[7];
			final short spriteId = events[8];
			final short actionType = events[9];
			final short resetPos = events[10];
			final short clamp = events[11];
			final short shakeArg = events[12];
			final int shakeOn = (events[13] == 0) ? 0 : 1;
			final short targetArea = events[14];
			final short targetSubArea = events[15];
			final short targetX = events[16];
			final short targetY = events[17];
			if (cameraMode == 0) {
				Angles.activeLevelData = Angles.player;
				Angles.cameraSnap = false;
				Angles.active = false;
			} else if (cameraMode == 1) {
				setScrollTarget(scrollX, scrollY, scrollSteps);
				Angles.activeLevelData = null;
			} else if (cameraMode == 2) {
				final Actor sprite = findSprite(actionType, spriteId);
				if (sprite == null) {
					AppLifecycle.log("camera controller error:sprite can not be found");
					return;
				}
				Angles.activeLevelData = sprite;
			} else if (cameraMode == 3) {
				boolean forward = false;
				boolean finish = false;
				// In mode 3, events[10] of -1 finishes the path, 1 runs it forward and any other
				// value runs it backward. events[11] of 1 starts at the path's last point.
				final boolean toEnd = clamp == 1;
				if (resetPos == -1) {
					finish = true;
				} else {
					forward = (resetPos == 1);
				}
				setCameraMode(forward, toEnd, finish);
			} else if (cameraMode == 4) {
				// The flash argument is four times events[12]; for example, 5 gives
				// startFlash(20).
				startFlash(shakeArg * 4);
			} else if (cameraMode == 5) {
				if (shakeOn != 0) {
					setShake((byte)(-1));
				} else {
					setShake((byte)0);
				}
			} else if (cameraMode == 6) {
				// Categories 0 and 2 pass the current category instead of the requested area, so
				// setPendingTarget stays inside the category and only updates areaIndex and the
				// player position. Other categories may trigger a state change and also clear
				// cameraMoving.
				if (Angles.categoryIndex != 0 && Angles.categoryIndex != 2) {
					setPendingTarget(targetArea, targetSubArea, targetX, targetY);
					Angles.cameraMoving=false;
				} else {
					setPendingTarget(Angles.categoryIndex, targetSubArea, targetX, targetY);
				}
			} else if (cameraMode == 7) {
				Angles.activeLevelData = null;
				// Detaches the camera and moves the origin so the scripted point lies 120 and 160
				// units from it. For the point (300, 400), the origin becomes toFixed(180),
				// toFixed(240).
				Angles.originX = AppLifecycle.toFixed(targetX - 120);
				Angles.originY = AppLifecycle.toFixed(targetY - 160);
			}
		}
			return;
		case 65: {
			applyScriptCommand(events);
		}
			return;
		// Scene event command. When events[5] is 0, it starts the event at most once per flag
		// slot. It then runs up to ten chained commands from events[6] to events[15] in order and
		// advances pageCol.
		case 66: {
			final short sceneId = events[1];
			final short flagSlot = events[4];
			final int chainOnly = (events[5] == 0) ? 0 : 1;
			if (chainOnly == 0) {
				// The run-once check reads layer 0 of this category's flags.
				if (Angles.mapFlagsGrid[Angles.categoryIndex][0][flagSlot] == 1) {
					return;
				}
				// Scans the first 30 mapTiles rows and starts the first one whose first element
				// equals the scene id. With no match, the event fields keep their previous values.
				for (int i = 0; i < 30; ++i) {
					if (Angles.mapTiles[i][0] == sceneId) {
						Angles.eventPending = true;
						Angles.eventSlot = i;
						Angles.pageCol = 0;
						Angles.charIndex = 0;
						--Angles.mapData[i];
						break;
					}
				}
				// Categories 0, 1, 2, 7 and 12 mark layer 0, except in areas 13 and 15, where
				// nothing is marked and the event can run again. Other categories mark the layer
				// given by bonusCount.
				if ((Angles.categoryIndex == 2) || (Angles.categoryIndex == 7) || (Angles.categoryIndex == 0)
						|| (Angles.categoryIndex == 12) || (Angles.categoryIndex == 1)) {
					if (Angles.areaIndex != 13 && Angles.areaIndex != 15) {
						Angles.mapFlagsGrid[Angles.categoryIndex][0][flagSlot] = 1;
					}
				} else {
					Angles.mapFlagsGrid[Angles.categoryIndex][Angles.bonusCount][flagSlot] = 1;
				}
			}
			// Ids of -1 are skipped, and so are ids findScript cannot find, after a log line. Every
			// other id is run recursively, so chained commands finish before this one returns, and
			// they may chain further commands of their own.
			for (int j = 0; j < 10; ++j) {
				final short eventId = events[6 + j];
				if (eventId != -1) {
					final short[] lineArgs = findScript(eventId);
					if (lineArgs == null) {
						AppLifecycle.log(new StringBuffer().append("error,,,lc==").append(eventId).toString());
					} else {
						dispatchCommand(lineArgs);
					}
				}
			}
			++Angles.pageCol;
		}
			return;
		case 69: {
			startScriptWait(events);
		}
			return;
		}
	}

	/**
	 * When finish is set, it only marks the path done and leaves direction and index alone.
	 * Otherwise it selects scroll direction 2 for forward or 3 for backward, and starts
	 * cameraIndex at the last or the first point of ItemConfig.barHeights.
	 */
	public static void setCameraMode(final boolean forward, final boolean toEnd, final boolean finish) {
		if (finish) {
			Angles.cameraDone = true;
		} else {
			if (forward) {
				AppLifecycle.setScrollDirection(2);
			} else {
				AppLifecycle.setScrollDirection(3);
			}
			if (toEnd) {
				Angles.cameraIndex = ItemConfig.barHeights.length - 1;
			} else {
				Angles.cameraIndex = 0;
			}
		}
	}

	/**
	 * Returns the first actor whose script[1] equals spriteId, or null if there is none. The
	 * player is checked first, then the requested group, then every other group, skipping null
	 * groups and slots. The requested group's first groupCounts[group] slots are read without null
	 * checks, so they must be filled, and group must be a valid index into groupCounts.
	 */
	public static Actor findSprite(final int group, final int spriteId) {
		if (Angles.player.script[1] == spriteId) {
			return Angles.player;
		}
		for (int i = 0; i < Angles.groupCounts[group]; ++i) {
			if (Angles.mapObjects[group][i].script[1] == spriteId) {
				return Angles.mapObjects[group][i];
			}
		}
		for (int i = 0; i < Angles.groupCounts.length; ++i) {
			if (i != group && Angles.mapObjects[i] != null) {
				for (int j = 0; j < Angles.groupCounts[i]; ++j) {
					if (Angles.mapObjects[i][j] != null && Angles.mapObjects[i][j].script[1] == spriteId) {
						return Angles.mapObjects[i][j];
					}
				}
			}
		}
		return null;
	}

	/**
	 * Spawns particles of the given kind at a fixed-point position, with a percent chance taken
	 * from player.statBonuses[19][2] (10 when that value is 0). A roll of randomRange(0, 100) at or above
	 * the rate cancels the spawn, so at the default rate only rolls 0 to 9 spawn.
	 */
	public static void spawnParticles(final int kind, final int x, final int y) {
		int rate = 0;
		if (Angles.player.statBonuses[19][2] == 0) {
			rate = 10;
		} else {
			rate = Angles.player.statBonuses[19][2];
		}
		if (AppLifecycle.randomRange(0, 100) >= rate) {
			return;
		}
		// The cap is 1 when statBonuses[19][4] is 0; otherwise it is the value in statBonuses[19][3].
		int max = 0;
		if (Angles.player.statBonuses[19][4] == 0) {
			max = 1;
		} else {
			max = Angles.player.statBonuses[19][3];
		}
		int c = 0;
		// One script array, holding the position in whole units, is shared by every particle this
		// call spawns.
		final short[] ks = { 91, -100, (short) AppLifecycle.fromFixed(x), (short) AppLifecycle.fromFixed(y), 0, (short) kind };
		// Fills free slots in order and returns on reaching a free slot once the cap is met, so a
		// nearly full pool spawns fewer particles or none.
		for (int i = 0; i < Angles.activeObjects.length; ++i) {
			if (Angles.activeObjects[i] == null) {
				if (c >= max) {
					return;
				}
				Angles.activeObjects[i] = new Actor();
				Angles.activeObjects[i].setScript(ks);
				Angles.activeObjects[i].setSprite(Angles.sprites[25]);
				Angles.activeObjects[i].x = x;
				Angles.activeObjects[i].y = y;
				// Angles are multiples of 36; for example, slot 2 with a roll of 5 gets 72 + 180 =
				// 252.
				Angles.activeObjects[i].angle = i * 36 + AppLifecycle.randomRange(5, 11) * 36;
				Angles.activeObjects[i].velocity = 0;
				Angles.activeObjects[i].accel = 1;
				Angles.activeObjects[i].targetVelocity = 100;
				Angles.activeObjects[i].setAction(82);
				// The animation index is three times kind, so kind 2 plays animation 6.
				Angles.activeObjects[i].setAnimation(kind * 3, -1);
				++c;
			}
		}
	}

	/**
	 * Frees particles that are already in state 84 before updating the rest. A particle that
	 * reaches 84 during this update is still queued for drawing on layer 4 this frame and is freed
	 * on the next call.
	 */
	public static void updateParticles() {
		if (Angles.activeObjects != null) {
			for (int i = 0; i < Angles.activeObjects.length; ++i) {
				if (Angles.activeObjects[i] != null) {
					if (Angles.activeObjects[i].state == 84) {
						Angles.activeObjects[i] = null;
					} else {
						Angles.activeObjects[i].update();
						enqueueDrawable(Angles.activeObjects[i], 4);
					}
				}
			}
		}
	}

	/**
	 * Builds an effect of type id around a fixed-point position. Ids 0 to 3 replace burstSprites
	 * with a formation sized by patternId and set burstActive. Ids 4 and 5 drop one Npc on a
	 * target or a random point, and id 6 adds one moving Npc. For ids 0 to 3, an unlisted
	 * patternId leaves an empty burst array and does not touch burstActive.
	 */
	public static void spawnEffect(final byte id, final int patternId, final int x, final int y) {
		if (id == 0) {
			int number = 0;
			if (patternId == 1) {
				number = 1;
			} else if (patternId == 2) {
				number = 5;
			} else if (patternId == 3) {
				number = 11;
			} else if (patternId == 4) {
				number = 20;
			}
			if (number > 0) {
				Angles.burstActive = true;
				Angles.burstType = id;
			}
			final short[] script = { 88, -100, (short) AppLifecycle.fromFixed(x), (short) AppLifecycle.fromFixed(y), (short) id,
					(short) patternId };
			// The array is always new, so the null test below always passes and any earlier burst
			// is dropped.
			Angles.burstSprites = new Npc[number];
			for (int i = 0; i < number; ++i) {
				if (Angles.burstSprites[i] == null) {
					Angles.burstSprites[i] = new Npc();
					Angles.burstSprites[i].setScript(script);
					Angles.burstSprites[i].setSprite(Angles.sprites[3]);
					Angles.burstSprites[i].x = x;
					Angles.burstSprites[i].y = y;
					Angles.burstSprites[i].loadItemStats();
					// Pattern 4 builds two chains of 10, each member linked to the one before it.
					// The first chain starts toFixed(40) left of the position and the second
					// toFixed(40) right of it, and later members are spaced 36 apart in angle. The
					// right shift halves every vertical offset.
					if (patternId == 4) {
						if (i < 10) {
							if (i == 0) {
								Angles.burstSprites[i].x = x - AppLifecycle.toFixed(40);
								Angles.burstSprites[i].y = y;
								Angles.burstSprites[i].setAction(80);
							} else if (i > 0) {
								int yOffset = 36 * i;
								// The radius is 40 plus extraRadius. Up to 180, extraRadius uses the sine of half
								// the angle; past 180, it is 40 minus the cosine of half the
								// angle. In both cases the value is scaled by 40 and shifted right
								// by 8.
								int extraRadius = 40 * sin(yOffset >> 1) >> 8;
								if (yOffset > 180) {
									extraRadius = (-40 * cos(yOffset >> 1) >> 8) + 40;
								}
								Angles.burstSprites[i].x = x + (40 + extraRadius) * cos(-180 + yOffset);
								Angles.burstSprites[i].y = y + ((40 + extraRadius) * sin(-180 + yOffset) >> 1);
								Angles.burstSprites[i].linked = Angles.burstSprites[i - 1];
							}
						} else {
							final int chainIndex = i - 10;
							if (chainIndex == 0) {
								Angles.burstSprites[i].x = x + AppLifecycle.toFixed(40);
								Angles.burstSprites[i].y = y;
								Angles.burstSprites[i].setAction(80);
							} else if (chainIndex > 0) {
								int yOffset = 36 * chainIndex;
								int extraRadius = 40 * sin(yOffset >> 1) >> 8;
								if (yOffset > 180) {
									extraRadius = (-40 * cos(yOffset >> 1) >> 8) + 40;
								}
								Angles.burstSprites[i].x = x + (40 + extraRadius) * cos(yOffset);
								Angles.burstSprites[i].y = y + ((40 + extraRadius) * sin(yOffset) >> 1);
								Angles.burstSprites[i].linked = Angles.burstSprites[i - 1];
							}
						}
					} else if (i > 4) {
						Angles.burstSprites[i].linked = Angles.burstSprites[1];
						Angles.burstSprites[i].moveMode = 2;
						Angles.burstSprites[i].direction = 60 * (i - 5);
						Angles.burstSprites[i].setAction(0);
					} else if (i > 0) {
						Angles.burstSprites[i].linked = Angles.burstSprites[0];
						Angles.burstSprites[i].moveMode = 1;
						Angles.burstSprites[i].direction = 90 * (i - 1);
						Angles.burstSprites[i].setAction(0);
					} else if (i == 0) {
						Angles.burstSprites[i].setAction(80);
					}
				}
			}
		} else if (id == 1) {
			// Id 1 has sizes 1, 5, 13 or 10, and sets positions directly with radii of 55, 65 or
			// 100 and halved vertical offsets.
			int number = 0;
			if (patternId == 1) {
				number = 1;
			} else if (patternId == 2) {
				number = 5;
			} else if (patternId == 3) {
				number = 13;
			} else if (patternId == 4) {
				number = 10;
			}
			if (number > 0) {
				Angles.burstActive = true;
				Angles.burstType = id;
			}
			final short[] script = { 88, -100, (short) AppLifecycle.fromFixed(x), (short) AppLifecycle.fromFixed(y), (short) id,
					(short) patternId };
			Angles.burstSprites = new Npc[number];
			for (int j = 0; j < number; ++j) {
				if (Angles.burstSprites[j] == null) {
					Angles.burstSprites[j] = new Npc();
					Angles.burstSprites[j].setScript(script);
					Angles.burstSprites[j].setSprite(Angles.sprites[3]);
					Angles.burstSprites[j].loadItemStats();
					if (patternId == 1) {
						Angles.burstSprites[j].x = x;
						Angles.burstSprites[j].y = y - 5;
						Angles.burstSprites[j].setAction(80);
					} else if (patternId == 2) {
						// Pattern 2 places a hub 5 units above the position plus four linked
						// sprites at radius 55 in steps of 90, using moveMode 1.
						if (j > 0) {
							Angles.burstSprites[j].x = x + 55 * cos(90 * (j - 1));
							Angles.burstSprites[j].y = y + (55 * sin(90 * (j - 1)) >> 1);
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].setAction(0);
							Angles.burstSprites[j].moveMode = 1;
						} else {
							Angles.burstSprites[j].x = x;
							Angles.burstSprites[j].y = y - 5;
							Angles.burstSprites[j].setAction(80);
						}
					} else if (patternId == 3) {
						// Pattern 3 adds to the pattern 2 layout an outer ring of eight sprites at
						// radius 100 in steps of 45, using moveMode 2.
						if (j > 4) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].x = x + 100 * cos(45 * (j - 5));
							Angles.burstSprites[j].y = y + (100 * sin(45 * (j - 5)) >> 1);
							Angles.burstSprites[j].setAction(0);
							Angles.burstSprites[j].moveMode = 2;
						} else if (j > 0) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].x = x + 55 * cos(90 * (j - 1));
							Angles.burstSprites[j].y = y + (55 * sin(90 * (j - 1)) >> 1);
							Angles.burstSprites[j].setAction(0);
							Angles.burstSprites[j].moveMode = 1;
						} else {
							Angles.burstSprites[j].x = x;
							Angles.burstSprites[j].y = y - 5;
							Angles.burstSprites[j].setAction(80);
						}
					} else if (patternId == 4) {
						// Pattern 4 is one chain of 10: four sprites at radius 65 in steps of 90,
						// then six at radius 100 in steps of 60, each linked to the one before it.
						// Only slot 0 gets action 80.
						if (j > 3) {
							Angles.burstSprites[j].x = x + 100 * cos(60 * (j - 4));
							Angles.burstSprites[j].y = y + (100 * sin(60 * (j - 4)) >> 1);
							Angles.burstSprites[j].linked = Angles.burstSprites[j - 1];
							Angles.burstSprites[j].setAction(0);
						} else {
							Angles.burstSprites[j].x = x + 65 * cos(90 * j);
							Angles.burstSprites[j].y = y + (65 * sin(90 * j) >> 1);
							if (j > 0) {
								Angles.burstSprites[j].linked = Angles.burstSprites[j - 1];
								Angles.burstSprites[j].setAction(0);
							} else {
								Angles.burstSprites[j].setAction(80);
							}
						}
					}
				}
			}
		} else if (id == 2) {
			// Id 2 has sizes 4, 1, 5 or 21. Only pattern 1 offsets positions, placing four
			// unlinked sprites at radius 55.
			int number = 0;
			if (patternId == 1) {
				number = 4;
			} else if (patternId == 2) {
				number = 1;
			} else if (patternId == 3) {
				number = 5;
			} else if (patternId == 4) {
				number = 21;
			}
			if (number > 0) {
				Angles.burstActive = true;
				Angles.burstType = id;
			}
			final short[] script = { 88, -100, (short) AppLifecycle.fromFixed(x), (short) AppLifecycle.fromFixed(y), (short) id,
					(short) patternId };
			Angles.burstSprites = new Npc[number];
			for (int j = 0; j < number; ++j) {
				if (Angles.burstSprites[j] == null) {
					Angles.burstSprites[j] = new Npc();
					Angles.burstSprites[j].setScript(script);
					Angles.burstSprites[j].setSprite(Angles.sprites[3]);
					Angles.burstSprites[j].x = x;
					Angles.burstSprites[j].y = y;
					Angles.burstSprites[j].loadItemStats();
					if (patternId == 1) {
						Angles.burstSprites[j].x = x + 55 * cos(90 * j);
						Angles.burstSprites[j].y = y + (55 * sin(90 * j) >> 1);
						Angles.burstSprites[j].setAction(80);
						Angles.burstSprites[j].moveMode = 0;
					} else if (patternId == 2) {
						Angles.burstSprites[j].setAction(80);
						Angles.burstSprites[j].moveMode = 0;
					} else if (patternId == 3) {
						if (j > 0) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].direction = 90 * (j - 1);
							Angles.burstSprites[j].setAction(0);
							Angles.burstSprites[j].moveMode = 1;
						} else {
							Angles.burstSprites[j].setAction(80);
							Angles.burstSprites[j].moveMode = 0;
						}
					} else if (patternId == 4) {
						// Pattern 4 builds rings: slots 1 to 4 use moveMode 1, 5 to 12 use
						// moveMode 2 and 13 to 20 use moveMode 3, all linked to slot 0. The outer
						// two rings share the direction formula 45*(j-5), so slot 5 gets 0 and
						// slot 13 gets 360.
						if (j > 12) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].moveMode = 3;
							Angles.burstSprites[j].direction = 45 * (j - 5);
							Angles.burstSprites[j].setAction(0);
						} else if (j > 4) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].moveMode = 2;
							Angles.burstSprites[j].direction = 45 * (j - 5);
							Angles.burstSprites[j].setAction(0);
						} else if (j > 0) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].moveMode = 1;
							Angles.burstSprites[j].direction = 90 * (j - 1);
							Angles.burstSprites[j].setAction(0);
						} else if (j == 0) {
							Angles.burstSprites[j].setAction(80);
						}
					}
				}
			}
		} else if (id == 3) {
			// Id 3 has sizes 6, 4, 10 or 13 and sets the sprite per pattern. Patterns 1 and 2 give
			// every slot action 80, with directions in steps of 60 or 90 counted from slot 1, so
			// slot 0 gets -60 or -90.
			int number = 0;
			if (patternId == 1) {
				number = 6;
			} else if (patternId == 2) {
				number = 4;
			} else if (patternId == 3) {
				number = 10;
			} else if (patternId == 4) {
				number = 13;
			}
			if (number > 0) {
				Angles.burstActive = true;
				Angles.burstType = id;
			}
			final short[] script = { 88, -100, (short) AppLifecycle.fromFixed(x), (short) AppLifecycle.fromFixed(y), (short) id,
					(short) patternId };
			Angles.burstSprites = new Npc[number];
			for (int j = 0; j < number; ++j) {
				if (Angles.burstSprites[j] == null) {
					Angles.burstSprites[j] = new Npc();
					Angles.burstSprites[j].setScript(script);
					Angles.burstSprites[j].x = x;
					Angles.burstSprites[j].y = y;
					Angles.burstSprites[j].loadItemStats();
					if (patternId == 1) {
						Angles.burstSprites[j].setSprite(Angles.sprites[3]);
						Angles.burstSprites[j].direction = 60 * (j - 1);
						Angles.burstSprites[j].setAction(80);
					} else if (patternId == 2) {
						Angles.burstSprites[j].setSprite(Angles.sprites[3]);
						Angles.burstSprites[j].direction = 90 * (j - 1);
						Angles.burstSprites[j].setAction(80);
					} else if (patternId == 3) {
						Angles.burstSprites[j].setSprite(Angles.sprites[3]);
						if (j > 3) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].direction = 60 * (j - 1);
							Angles.burstSprites[j].setAction(0);
						} else {
							Angles.burstSprites[j].direction = 90 * (j - 1);
							Angles.burstSprites[j].setAction(80);
						}
					} else if (patternId == 4) {
						// Pattern 4 uses the sheet at 3 plus sumFrameCounts(1). Slots 1 to 6
						// circle slot 0 at directions 30 to 330, and slots from 7 on link to slot
						// 1 in moveMode 2.
						Angles.burstSprites[j].setSprite(Angles.sprites[3 + sumFrameCounts(1)]);
						if (j > 6) {
							Angles.burstSprites[j].linked = Angles.burstSprites[1];
							Angles.burstSprites[j].direction = 60 * (j - 1);
							Angles.burstSprites[j].setAction(0);
							Angles.burstSprites[j].moveMode = 2;
						} else if (j > 0) {
							Angles.burstSprites[j].linked = Angles.burstSprites[0];
							Angles.burstSprites[j].direction = 60 * (j - 1) + 30;
							Angles.burstSprites[j].setAction(0);
							Angles.burstSprites[j].moveMode = 1;
						} else {
							Angles.burstSprites[j].setAction(80);
						}
					}
				}
			}
		} else if (id == 4) {
			// Id 4 counts the targetable enemies in the areaIndex group that are not in state 90
			// and pass checkCollision, and picks the one at the rolled position pick. With fewer
			// than pick + 1 candidates, it falls back to a random point.
			int q = 0;
			int pick = AppLifecycle.randomRange(0, 10);
			Actor target = null;
			if (Angles.enemyBullets == null) {
				Angles.enemyBullets = new Npc[10];
			}
			for (int k = 0; k < Angles.groupCounts[Angles.areaIndex]; ++k) {
				final Actor candidate = Angles.mapObjects[Angles.areaIndex][k];
				if (candidate != null && candidate.state != 90 && candidate.checkCollision()) {
					if (Npc.isEnemyType(candidate.getScript(0))) {
						if (q == pick) {
							target = candidate;
							break;
						}
						++q;
					}
				}
			}
			int tx = 0;
			int ty = 0;
			// The random point has x from 0 to 240 whole units plus originX, and y from 192 to
			// 320. originY is added to y only when the Npc is placed below.
			tx = AppLifecycle.toFixed(AppLifecycle.randomRange(0, 240)) + Angles.originX;
			ty = AppLifecycle.toFixed(AppLifecycle.randomRange(192, 320));
			if (target != null) {
				tx = target.x;
				ty = target.y;
			}
			final short[] script = { 90, -100, (short) AppLifecycle.fromFixed(tx), (short) AppLifecycle.fromFixed(ty), (short) id };
			// Takes the first free slot of the 10 bullet slots and stops there; when every slot is
			// taken, nothing spawns.
			for (int l = 0; l < 10; ++l) {
				if (Angles.enemyBullets[l] == null) {
					Angles.enemyBullets[l] = new Npc();
					Angles.enemyBullets[l].setScript(script);
					Angles.enemyBullets[l].setSprite(Angles.sprites[3]);
					Angles.enemyBullets[l].loadItemStats();
					if (target != null) {
						Angles.enemyBullets[l].linked = target;
					}
					Angles.enemyBullets[l].x = tx;
					Angles.enemyBullets[l].y = ty + Angles.originY;
					Angles.enemyBullets[l].height = AppLifecycle.toFixed(320);
					Angles.enemyBullets[l].setAction(80);
					break;
				}
			}
		} else if (id == 5) {
			// Id 5 targets the player when the roll is above 7; otherwise it picks a random point
			// the same way id 4 does. It searches only the first 10 of the 20 effect slots.
			int q = 0;
			Actor target = null;
			q = AppLifecycle.randomRange(0, 10);
			if (Angles.effects == null) {
				Angles.effects = new Npc[20];
			}
			if (q > 7) {
				target = Angles.player;
			}
			int tx = 0;
			int ty = 0;
			tx = AppLifecycle.toFixed(AppLifecycle.randomRange(0, 240)) + Angles.originX;
			ty = AppLifecycle.toFixed(AppLifecycle.randomRange(192, 320));
			if (target != null) {
				tx = target.x;
				ty = target.y;
			}
			final short[] script = { 89, -100, (short) AppLifecycle.fromFixed(tx), (short) AppLifecycle.fromFixed(ty),
					(short) id };
			for (int m = 0; m < 10; ++m) {
				if (Angles.effects[m] == null) {
					Angles.effects[m] = new Npc();
					Angles.effects[m].setScript(script);
					Angles.effects[m].setSprite(Angles.sprites[1 + sumFrameCounts(7)]);
					Angles.effects[m].loadItemStats();
					Angles.effects[m].x = tx;
					Angles.effects[m].y = ty + Angles.originY;
					Angles.effects[m].height = AppLifecycle.toFixed(320);
					Angles.effects[m].setAction(80);
					break;
				}
			}
		} else if (id == 6) {
			// Id 6 places one Npc at the given position in the first free slot of the 20 effect
			// slots, passing toFixed(randomRange(4, 8)) as the second argument to setMotion. A
			// patternId of 0 faces it 180 and 1 faces it 0; any other value keeps its default
			// facing.
			if (Angles.effects == null) {
				Angles.effects = new Npc[20];
			}
			final short[] script = { 89, -100, (short) AppLifecycle.fromFixed(x), (short) AppLifecycle.fromFixed(y), (short) id };
			for (int n = 0; n < 20; ++n) {
				if (Angles.effects[n] == null) {
					Angles.effects[n] = new Npc();
					Angles.effects[n].setScript(script);
					Angles.effects[n].setSprite(Angles.sprites[0 + sumFrameCounts(8)]);
					Angles.effects[n].setAction(80);
					Angles.effects[n].x = x;
					Angles.effects[n].y = y;
					Angles.effects[n].loadItemStats();
					Angles.effects[n].setMotion(-1, AppLifecycle.toFixed(AppLifecycle.randomRange(4, 8)), 0);
					if (patternId == 0) {
						Angles.effects[n].setFacing(180);
						break;
					}
					if (patternId == 1) {
						Angles.effects[n].setFacing(0);
						break;
					}
					break;
				}
			}
		}
	}

/*
 * Static helpers for the game scene, run once per frame with the inherited graphics and frameTime.
 * They update several actor pools (burst, bullet, effect, pending shot and pending hit arrays).
 * Each pool runs its members, drops finished ones, queues the rest for drawing at a layer, and
 * releases the whole array once nothing survives. Other methods spawn area content into map zones
 * from areaBounds, track repeated key presses and a key sequence, and paint the HUD: health and
 * magic bars, four cooldown slots, an experience line, slot counters and a combo readout driven by
 * player.chargeMeter.
 */
	static int lives = 0;
	public static int difficulty = 1;
	public static int holdCount;
	public static final int[] cheatCode = { 16, 17, 16, 5 };
	public static int[] scoreDigits = new int[3];
	static int flashElapsed = 0;
	static PixelEffect gauge;
	public static int ammoTotal = 0;
	public static int mapWidth = 0;
	public static int[] cooldowns = new int[4];
	public static Particle[] monsters;
	public static int eventSlot = -1;
	private static final int[] gaugeLimits = { 8, 8, 8 };

	/**
	 * While eventPending is set, all three pools are emptied before updating, so nothing in them
	 * is drawn. Each pool marks a member finished when its state is -2, queues survivors at layer
	 * 4, and is released after updateSprite(3, 0, 0) once a pass leaves it empty.
	 */
	public static void updateActors() {
		if (eventPending) {
			if (burstSprites != null) {
				for (int i = 0; i < burstSprites.length; i++) {
					burstSprites[i] = null;
				}
				burstActive = false;
				burstType = -1;
			}
			if (enemyBullets != null) {
				for (int i = 0; i < enemyBullets.length; i++) {
					enemyBullets[i] = null;
				}
				burstActive = false;
				burstType = -1;
			}
			if (effects != null) {
				for (int i = 0; i < effects.length; i++) {
					effects[i] = null;
				}
			}
		}
		if (burstSprites != null && burstSprites.length > 0) {
			// Acts as a boolean: stays 1 only if no member survives this pass.
			int bossZoneBegin = 1;
			for (int i = 0; i < burstSprites.length; i++) {
				if (burstSprites[i] != null) {
					burstSprites[i].runState();
					if (burstSprites[i].state == -2) {
						// A member with script[4] == 2 and moveMode == 2 follows slot 0. When it
						// finishes, it restarts at slot 0's position, or is dropped if slot 0 is
						// gone.
						if (burstSprites[i].script[4] == 2 && burstSprites[i].moveMode == 2) {
							if (burstSprites[0] == null) {
								burstSprites[i] = null;
							} else {
								burstSprites[i].x = burstSprites[0].x;
								burstSprites[i].y = burstSprites[0].y;
								burstSprites[i].setAction(0);
							}
						} else {
							burstSprites[i] = null;
						}
					} else if (burstSprites[i].state == 0) {
						if (burstSprites[i].script[4] == 2 && burstSprites[i].moveMode == 2 && burstSprites[0] == null) {
							burstSprites[i] = null;
						}
					}
					if (burstSprites[i] != null) {
						enqueueDrawable(burstSprites[i], 4);
						bossZoneBegin = 0;
					}
					// Checked after every live member, so losing slot 0 clears burst state even
					// while followers remain.
					if (burstSprites[0] == null) {
						burstActive = false;
						burstType = -1;
					}
				}
			}
			if (bossZoneBegin != 0) {
				updateSprite(3, 0, 0);
				burstSprites = null;
			}
		}
		if (enemyBullets != null && enemyBullets.length > 0) {
			int hubBoundsX = 1;
			for (int i = 0; i < enemyBullets.length; i++) {
				if (enemyBullets[i] != null) {
					// Bullets and effects use update() where burst members use runState().
					enemyBullets[i].update();
					if (enemyBullets[i].state == -2) {
						enemyBullets[i] = null;
					}
					if (enemyBullets[i] != null) {
						enqueueDrawable(enemyBullets[i], 4);
						hubBoundsX = 0;
					}
				}
			}
			if (hubBoundsX != 0) {
				updateSprite(3, 0, 0);
				enemyBullets = null;
			}
		}
		if (effects != null && effects.length > 0) {
			int hubBoundsX = 1;
			for (int i = 0; i < effects.length; i++) {
				if (effects[i] != null) {
					effects[i].update();
					if (effects[i].state == -2) {
						effects[i] = null;
					}
					if (effects[i] != null) {
						enqueueDrawable(effects[i], 4);
						hubBoundsX = 0;
					}
				}
			}
			if (hubBoundsX != 0) {
				updateSprite(3, 0, 0);
				effects = null;
			}
		}
	}

	public static void startTransition() {
		// Rewinds the slide offset and arms updateTransition.
		bufferedCount = 0;
		dialogFlag = true;
	}

	/**
	 * Draws the weapon banner while dialogFlag is set. The strip frame is picked from
	 * PlayerCharacter.weaponType. bufferedCount slides sprites[24]: +40 per call up to 80, +7 up
	 * to 160, then +40 again. Trace: 0, 40, 80, 87 … 164, 204, 244. The next call stops the banner
	 * and turns shaking off.
	 */
	public static void updateTransition() {
		if (dialogFlag) {
			int i = 0;
			int y = 28;
			int weaponFrame = -1;
			if (PlayerCharacter.weaponType == 0) {
				weaponFrame = 0;
			} else if (PlayerCharacter.weaponType == 1) {
				weaponFrame = 1;
			} else if (PlayerCharacter.weaponType == 2) {
				weaponFrame = 2;
			} else if (PlayerCharacter.weaponType == 3) {
				weaponFrame = 3;
			}
			// Tiles the strip at x = 0, 111 and 222.
			for (; i < 240; i += 111) {
				sprites[8 + sumFrameCounts(1) + weaponFrame].paintFrame(graphics, 0, i, y, 0);
			}
			sprites[24].paintFrame(graphics, weaponFrame, bufferedCount, 120, 0);
			if (bufferedCount < 80) {
				bufferedCount += 40;
			} else if (bufferedCount < 160) {
				bufferedCount += 7;
			} else if (bufferedCount < 240) {
				bufferedCount += 40;
			} else if (bufferedCount >= 240) {
				dialogFlag = false;
				bufferedCount = 0;
				setShaking(false);
			}
		}
	}

	/**
	 * Adds random actors to zone slot. Columns 0 and 2 of areaBounds give the x range, column 1 a
	 * base y and column 3 a lower edge. Speed is a magnitude from randomRange(1, 3) with a random
	 * sign.
	 */
	static void spawnForSlot(int kind, int slot) {
		if (kind == 3) {
			for (int i = 0; i < 3; i++) {
				short spawnX = (short) randomRange(areaBounds[slot][0], areaBounds[slot][2]);
				short spawnY = (short) (randomRange(96, 256) + areaBounds[slot][1]);
				int variant = randomRange(0, 2);
				int frame = (variant == 0 ? 0 : 1) + sumFrameCounts(ItemConfig.ambientActorGroups[difficulty]);
				int type = variant == 0 ? 5 : 1;
				short speed = (short) (randomRange(1, 3) * randomSign());
				addToZone(slot, createActor(new short[] { 107, -100, spawnX, spawnY, (short) type, (short) speed, (short) frame }));
			}
		}
		if (kind == 4) {
			for (int i = 0; i < 3; i++) {
				short spawnX = (short) randomRange(areaBounds[slot][0], areaBounds[slot][2]);
				short spawnY = (short) (randomRange(320, 336) + areaBounds[slot][1]);
				int variant = randomRange(0, 2);
				int frame = 1 + sumFrameCounts(ItemConfig.ambientActorGroups[difficulty]);
				int type = variant == 0 ? 5 : 1;
				short speed = (short) (randomRange(1, 3) * randomSign());
				addToZone(slot, createActor(new short[] { 107, -100, spawnX, spawnY, (short) type, (short) speed, (short) frame }));
			}
			for (int i = 0; i < 5; i++) {
				short spawnY = (short) (randomRange(256, 288) + areaBounds[areaIndex][1]);
				// These five are placed relative to areaIndex, not slot, between 640 and 7680 past
				// that area's left edge.
				short spawnX = (short) randomRange(areaBounds[areaIndex][0] + 640, areaBounds[areaIndex][0] + 7680);
				int frame = 1 + sumFrameCounts(ItemConfig.ambientActorGroups[difficulty]);
				int type = 0;
				short speed = (short) randomRange(5, 7);
				addToZone(slot, createActor(new short[] { 111, -100, spawnX, spawnY, (short) type, (short) speed, (short) frame }));
			}
		}
		if (kind == 0 || kind == 2) {
			int volumeLevel = 0;
			int frame = 0;
			for (int i = 0; i < 3; i++) {
				short spawnX = (short) randomRange(areaBounds[slot][0], areaBounds[slot][2]);
				short spawnY = (short) randomRange(areaBounds[slot][3] - 96, areaBounds[slot][3] - 32);
				short speed = (short) (randomRange(1, 3) * randomSign());
				addToZone(slot, createActor(new short[] { 107, -90, spawnX, spawnY, 1, (short) speed, (short) (2 + sumFrameCounts(12)) }));
			}
		}
	}

	/**
	 * Creates an actor, starts the action, clears flag bit value 4 unless the action is 90, and
	 * registers it in the pending shot pool.
	 */
	public static Actor createSprite(short[] data, int action) {
		Actor npc = createActor(data);
		npc.setAction(action);
		if (action != 90) {
			npc.flags &= ~4;
		}
		addPendingShot(npc);
		return npc;
	}

	public static Actor createEffect(short[] data, int anim) {
		Actor npc = createActor(data);
		npc.setAnimation(anim, -1);
		return npc;
	}

	public static void addPendingShot(Actor npc) {
		// A null or zero-length pool becomes a fresh one-element array.
		if (buttons == null || (buttons != null && buttons.length == 0)) {
			buttons = new Actor[1];
			buttons[0] = npc;
			return;
		}
		for (int i = 0; i < buttons.length; i++) {
			// Reuses the first empty slot or one whose actor reached state 90 before growing the
			// array by one.
			if (buttons[i] == null || buttons[i].state == 90) {
				buttons[i] = npc;
				return;
			}
		}
		int count = buttons.length;
		Actor[] tmp = new Actor[count + 1];
		for (int i = 0; i < buttons.length; i++) {
			tmp[i] = buttons[i];
		}
		tmp[count] = npc;
		buttons = tmp;
		tmp = null;
	}

	/**
	 * Shots finish at state 90 and survivors draw at layer 5. Unlike updateActors, an emptied pool
	 * is released without calling updateSprite.
	 */
	public static void updatePendingShots() {
		if (buttons != null && buttons.length > 0) {
			int count = buttons.length;
			int hubBoundsX = 1;
			for (int i = 0; i < count; i++) {
				if (buttons[i] != null) {
					buttons[i].update();
					if (buttons[i].state == 90) {
						buttons[i] = null;
					}
					if (buttons[i] != null) {
						enqueueDrawable(buttons[i], 5);
						hubBoundsX = 0;
					}
				}
			}
			if (hubBoundsX != 0) {
				buttons = null;
			}
		}
	}

	public static Actor createHit(short[] data, int action) {
		Actor npc = createActor(data);
		npc.setAction(action);
		addPendingHit(npc);
		return npc;
	}

	/**
	 * Always appends, never reuses slots, so the array grows by one per call until
	 * updatePendingHits releases it. The backing array is an Npc[], so a non-Npc Actor stored here
	 * throws ArrayStoreException.
	 */
	public static void addPendingHit(Actor npc) {
		if (effectFrames == null || (effectFrames != null && effectFrames.length == 0)) {
			effectFrames = new Npc[1];
			effectFrames[0] = npc;
			return;
		}
		int count = effectFrames.length;
		Actor[] tmp = new Npc[count + 1];
		for (int i = 0; i < effectFrames.length; i++) {
			tmp[i] = effectFrames[i];
		}
		tmp[count] = npc;
		effectFrames = tmp;
		tmp = null;
	}

	/**
	 * Hits finish at state 90 or -2. Survivors draw at layer 5 when script[0] is 11, otherwise at
	 * layer 4.
	 */
	public static void updatePendingHits() {
		if (effectFrames != null && effectFrames.length > 0) {
			int count = effectFrames.length;
			int hubBoundsX = 1;
			for (int i = 0; i < count; i++) {
				if (effectFrames[i] != null) {
					effectFrames[i].update();
					if (effectFrames[i].state == 90 || effectFrames[i].state == -2) {
						effectFrames[i] = null;
					}
					if (effectFrames[i] != null) {
						enqueueDrawable(effectFrames[i], effectFrames[i].script[0] == 11 ? 5 : 4);
						hubBoundsX = 0;
					}
				}
			}
			if (hubBoundsX != 0) {
				effectFrames = null;
			}
		}
	}

	/**
	 * Drops both pending pools outright, without updating their members.
	 */
	public static void clearPending() {
		buttons = null;
		effectFrames = null;
		clearEffects();
	}

	/**
	 * Drops the effects pool the same way, without updating its members.
	 */
	static void clearEffects() {
		effects = null;
	}

	/**
	 * Returns 1 when randomRange(0, 2) yields 0, otherwise -1.
	 */
	public static int randomSign() {
		return randomRange(0, 2) == 0 ? 1 : -1;
	}

	public static int getTileX(int tileIndex) {
		return cos(tileIndex);
	}

	public static int getTileY(int tileIndex) {
		return sin(tileIndex);
	}

	public static int clamp(int value, int min, int max) {
		// Example: clamp(15, 0, 10) gives 10. If min exceeds max, the result is always max.
		return Math.min(Math.max(value, min), max);
	}

	// Counts repeated presses of the same key within 500 ms.
	public static void updateHold() {
		int key = getPressedKey();
		if (key != -1) {
			// A different key after a run resets the count without counting itself, so its next
			// press starts at 1.
			if (key != holdKey && holdCount != 0) {
				holdCount = 0;
				holdKey = -1;
			} else {
				holdCount++;
				// Each counted press refreshes the 500 ms window, which drains by frameTime every
				// call.
				columnCount = 500;
				holdKey = key;
			}
		}
		columnCount -= frameTime;
		if (columnCount <= 0) {
			holdCount = 0;
			holdKey = -1;
		}
	}

	/**
	 * Only drains the window. Expiry is checked in updateHold.
	 */
	public static void tickHold() {
		columnCount -= frameTime;
	}

	/**
	 * True from the second press of the same key inside the window.
	 */
	public static boolean isHeld(int key) {
		return holdCount >= 2 && holdKey == key;
	}

	public static void resetHold() {
		holdCount = 0;
		holdKey = -1;
	}

	// Toggles cheat mode once the key sequence in cheatCode is entered.
	private static void updateCheatCode() {
		// A correct key advances the index. Any other key restarts at 0 without being checked
		// against cheatCode[0].
		if (isKeyPressed(cheatCode[cheatIndex])) {
			cheatIndex++;
			if (cheatIndex == cheatCode.length) {
				cheatIndex = 0;
				canPause = !canPause;
			}
		} else if (getPressedKey() != -1) {
			cheatIndex = 0;
		}
		// While canPause is on, a label is painted each call and the previous colour is restored.
		if (canPause) {
			int col = graphics.getColor();
			fillColorRect(0, 0, 80, 20, 0);
			graphics.setColor(0xFF0000);
			graphics.drawString("cheat!!!", 0, 0, 20);
			graphics.setColor(col);
		}
	}

	/**
	 * Sets action 60 on every enemy in the current area. It skips nulls, actors already in state
	 * 60, 90 or -2, non-enemy types, and type 23 when categoryIndex is 1. mapObjects[areaIndex]
	 * must be non-null.
	 */
	public static void freezeRoomObjects() {
		for (int i = 0; i < mapObjects[areaIndex].length; i++) {
			Actor npc = mapObjects[areaIndex][i];
			if (npc == null || npc.state == 60 || npc.state == 90 || npc.state == -2 || !Npc.isEnemyType(npc.script[0])
					|| (categoryIndex == 1 && npc.script[0] == 23)) {
				continue;
			}
			npc.setAction(60);
		}
	}

	public static void drawDebugInfo() {
		if (!debugOn) {
			return;
		}
		fillColorRect(0, 0, 240, 320, 0);
		graphics.setColor(0xffffff);
		graphics.drawString("room=" + areaIndex, 0, 0, 20);
		graphics.drawString("game state=" + screenId, 0, 20, 20);
		graphics.drawString("script run=" + eventPending, 0, 40, 20);
		graphics.drawString("script group=" + eventSlot, 0, 60, 20);
		graphics.drawString("script index=" + pageCol, 0, 80, 20);
		// The id is shown only when both eventSlot and pageCol index inside mapTiles.
		if (mapTiles != null && eventSlot < mapTiles.length && eventSlot >= 0 && pageCol < mapTiles[eventSlot].length && pageCol >= 0) {
			graphics.drawString("script id=" + mapTiles[eventSlot][pageCol], 0, 100, 20);
		}
	}

	/**
	 * scoreDigits is a three-entry history. Entry 0 receives chargeMeter when it changes to a
	 * positive value, and is 0 otherwise. Each call shifts entries toward index 2, which holds its
	 * value while the meter stays nonzero. hp counts 0 to 2 calls since the last change and clamps
	 * at 2. Shake and digit frames depend on it. With all entries zero, the gauge is reset.
	 */
	public static void drawScoreDigits() {
		int v = player.chargeMeter;
		boolean enabled = false;
		if (lastChargeMeter == v) {
			scoreDigits[0] = 0;
		} else if (v > 0) {
			scoreDigits[0] = v;
			lastChargeMeter = v;
			hp = 0;
		}
		for (int i = 0; i < 3; i++) {
			if (scoreDigits[i] > 0) {
				enabled = true;
				break;
			}
		}
		if (enabled) {
			// Example: chargeMeter 65 gives numGauge 3 and text frame (3 - 1) * 2 = 4. Six or more
			// gives frame 10.
			int numGauge = player.chargeMeter / 20;
			if (numGauge > 0) {
				ensureScoreText();
				positionScoreText(230, 125, numGauge >= 6 ? 10 : (numGauge - 1) * 2);
				ensureGauge();
				drawGauge();
				updateGauge();
			}
			sprites[14].paintFrame(graphics, 120, 140, 100, 0);
			// The wobble range shrinks as hp grows. At hp 0 the draw spans 2 to 6, at hp 2 it
			// spans 0 to 0. Odd draws become negative offsets.
			int baseRange = 2 - hp;
			int wobble = randomRange(baseRange, baseRange * 3);
			int wobbleOffset = wobble % 2 == 0 ? wobble : -wobble;
			sprites[14].paintFrame(graphics, 121, 190 + wobbleOffset, 90, 0);
			for (int i = 2; i >= 0; i--) {
				if (scoreDigits[i] != 0) {
					int value = scoreDigits[i];
					int lo = value % 10;
					int hi = value / 10;
					// Values below 100 use smallDigitFrames[tens][digit]. Example: 47 draws [4][7]
					// and, since the tens digit is nonzero, [4][4]. Older entries (lower i) get a
					// larger yShift, from 4 at i = 2 to 12 at i = 0.
					if (hi < 10) {
						int loFrame = ItemConfig.smallDigitFrames[hi][lo];
						int hiFrame = ItemConfig.smallDigitFrames[hi][hi];
						int yShift = (3 - i) * 4;
						sprites[14].paintFrame(graphics, loFrame, 168 - hi - yShift, 86 - yShift, 0);
						if (hi != 0) {
							sprites[14].paintFrame(graphics, hiFrame, 145 - hi * 2 - yShift, 88 - yShift, 0);
						}
					} else {
						// Values of 100 or more pick largeDigitFrames by digit and hp column.
						// Example: 123 draws digit 3 at x 163, 2 at 138 and 1 at 113.
						int loFrame = ItemConfig.largeDigitFrames[lo][hp];
						sprites[14].paintFrame(graphics, loFrame, 163, 76, 0);
						if (hi > 9) {
							int hiLoFrame = ItemConfig.largeDigitFrames[hi % 10][hp];
							int hiHiFrame = ItemConfig.largeDigitFrames[hi / 10][hp];
							sprites[14].paintFrame(graphics, hiLoFrame, 138, 78, 0);
							sprites[14].paintFrame(graphics, hiHiFrame, 113, 78, 0);
						} else {
							int hiLoFrame = ItemConfig.largeDigitFrames[hi % 10][hp];
							sprites[14].paintFrame(graphics, hiLoFrame, 138, 78, 0);
						}
					}
				}
				if (i == 2) {
					if (v == 0) {
						scoreDigits[i] = 0;
					} else if (scoreDigits[i - 1] != 0) {
						scoreDigits[i] = scoreDigits[i - 1];
					}
				} else if (i > 0) {
					scoreDigits[i] = scoreDigits[i - 1];
				}
				// Evaluated on every loop pass, so it fires each call while entry 2 is at least
				// 100 and scoreBonusGiven is false.
				if (scoreDigits[2] >= 100 && !scoreBonusGiven) {
					setIntroPending(true);
				}
			}
			hp++;
			if (hp > 2) {
				hp = 2;
			}
		} else {
			resetGauge();
		}
	}

	static void startFlash() {
		flashing = true;
		flashElapsed = 0;
	}

	/**
	 * flashElapsed is a millisecond timer: sprites[26] covers the screen until about 200
	 * ms of frameTime have accumulated.
	 */
	static void updateFlash() {
		if (flashing) {
			if (flashElapsed < 200) {
				flashElapsed += frameTime;
				sprites[26].paintFrame(graphics, 0, 0, 0, 0);
			} else {
				flashing = false;
			}
		}
	}

	public static void ensureScoreText() {
		// Created once and kept until something else clears bgImageLayer.
		if (bgImageLayer == null) {
			bgImageLayer = new Particle();
			bgImageLayer.setSprite(sprites[23]);
			bgImageLayer.setAnimation(0, 1);
		}
	}

	public static void positionScoreText(int x, int y, int frame) {
		if (bgImageLayer != null) {
			bgImageLayer.update();
			bgImageLayer.setPosition(x, y);
			// On a frame change, the previous frame group's images are freed before switching, and
			// gaugeIndex returns to 0 so the particle bursts are laid out again.
			if (frame != bgImageLayer.getAnimation()) {
				sprites[23].clearGroupImages(0, bgImageLayer.getAnimation());
				bgImageLayer.setAnimation(frame, 1);
				gaugeIndex = 0;
			}
			bgImageLayer.draw();
		}
	}

	static void ensureGauge() {
		// One group per gaugeLimits entry, each sized 8.
		if (gauge == null) {
			gauge = new PixelEffect();
			int groupCount = gaugeLimits.length;
			gauge.allocateGroups(groupCount);
			for (int i = 0; i < groupCount; i++) {
				gauge.setGroupSize(i, gaugeLimits[i]);
			}
		}
	}

	static void resetGauge() {
		// Dropping gauge makes ensureGauge rebuild it. Zeroing lastChargeMeter makes the next positive
		// meter count as a change.
		gauge = null;
		gaugeIndex = 0;
		lastChargeMeter = 0;
	}

	static void drawGauge() {
		// Lays out one group per call. After group 2, gaugeIndex becomes -1 and layout stops until
		// positionScoreText resets it.
		if (gauge != null && gaugeIndex != -1) {
			gauge.setElementPosition(gaugeIndex, toFixed(170) + originX, toFixed(150) + originY, 0, false);
			gauge.arrangeCircle(gaugeIndex, 5, 40, 20, 50, sprites[15], 0, 1);
			if (++gaugeIndex >= gaugeLimits.length) {
				gaugeIndex = -1;
			}
		}
	}

	static void updateGauge() {
		if (gauge != null) {
			gauge.updateAndDraw();
			gauge.updateElements();
		}
	}

	public static void loadSlotCounts() {
		// Copies the four PlayerCharacter counts that drawSlotBar uses as pip counts.
		ammoTotal = PlayerCharacter.musicVolume;
		bombCount = PlayerCharacter.soundVolume;
		mapWidth = PlayerCharacter.voiceVolume;
		comboCount = PlayerCharacter.effectVolume;
	}

	public static void clearCooldown(int slot) {
		cooldowns[slot] = 0;
		// Nulling the particle lets ensureSlotSprites recreate it from animation 0 of that slot.
		monsters[slot] = null;
	}

	public static void drawGameFrame() {
		drawBottomBar();
		// The full HUD shows when player height is 0 or less or state is 50–59. Otherwise the slot
		// bar shows. Neither is drawn while eventPending is set.
		if ((player.height <= 0 || (player.state >= 50 && player.state <= 59)) && !eventPending) {
			drawMenu();
		} else if (!eventPending) {
			drawSlotBar();
		}
		if (categoryIndex == 11) {
			textFont.drawString(graphics, "\u96f7\u51fb\uff1a" + Npc.comboCount, 5, 50, 6);
		}
	}

	public static void drawSlotBar() {
		if (player.facing == 0) {
			sprites[7].paintFrame(graphics, 0, 0, 283, 0);
		} else {
			sprites[7].paintFrame(graphics, 1, 0, 283, 0);
		}
		// Facing swaps which count fills the first and last rows. Rows start at x 23, 82, 141 and
		// 200, with pips 6 px apart.
		for (int i = 0; i < (player.facing == 0 ? ammoTotal : comboCount); i++) {
			sprites[7].paintFrame(graphics, 2, 23 + i * 6, 285, 0);
		}
		for (int i = 0; i < bombCount; i++) {
			sprites[7].paintFrame(graphics, 2, 82 + i * 6, 285, 0);
		}
		for (int i = 0; i < mapWidth; i++) {
			sprites[7].paintFrame(graphics, 2, 141 + i * 6, 285, 0);
		}
		for (int i = 0; i < (player.facing == 0 ? comboCount : ammoTotal); i++) {
			sprites[7].paintFrame(graphics, 2, 200 + i * 6, 285, 0);
		}
		updateMenuSprite();
		sprites[6].paintFrame(graphics, 2, 0, 311, 0);
		setColor(0xFFEA00);
		int width = 220;
		// Example: experienceLevel 3 gives max 708, so experience 354 draws to x 10 + 220 * 354 / 708 =
		// 120.
		int max = 500 + (player.experienceLevel - 1) * 104;
		drawLine(10, 314, 10 + width * player.expRemainder / max, 314);
	}

	public static void createMenuSprite(int anim, int x, int y) {
		// Does nothing while a previous menu sprite is still playing. updateMenuSprite discards it
		// when its animation finishes.
		if (menuSprite == null) {
			menuSprite = new Particle();
			menuSprite.setSprite(sprites[7]);
			menuSprite.setAnimation(anim, 1);
			menuSprite.setPosition(x, y);
		}
	}

	public static void updateMenuSprite() {
		if (menuSprite != null) {
			menuSprite.update();
			menuSprite.draw();
			if (menuSprite.isFinished()) {
				menuSprite = null;
			}
		}
	}

	public static void drawMenu() {
		sprites[6].paintFrame(graphics, 0, 0, 0, 0);
		loadSlotCounts();
		// Bars scale to 72 and 71 px. Example: 50 of 100 health gives 36. A negative result draws
		// no length.
		int healthWidth = 0x48 * player.health / player.stats[0];
		int magicWidth = 0x47 * player.mana / player.stats[1];
		for (int i = 0; i < 3; i++) {
			setColor(ItemConfig.healthBarColors[i]);
			int left = 0x50;
			left -= i;
			int top = 0xC + i;
			int right = 0x50 + (healthWidth > 0 ? healthWidth : 0);
			right -= i;
			int bottom = 0xC + i;
			drawLine(left, top, right, bottom);
		}
		for (int i = 0; i < 2; i++) {
			setColor(ItemConfig.magicBarColors[i]);
			int left = 0x48;
			left -= i;
			int top = 0x15 + i;
			int right = 0x48 + (magicWidth > 0 ? magicWidth : 0);
			right -= i;
			int bottom = 0x15 + i;
			drawLine(left, top, right, bottom);
		}
		sprites[6].paintFrame(graphics, 1, 0, 280, 0);
		sprites[6].paintFrame(graphics, 2, 0, 311, 0);
		setColor(0xFFEA00);
		int width = 220;
		int max = 500 + (player.experienceLevel - 1) * 104;
		drawLine(10, 314, 10 + width * player.expRemainder / max, 314);
		if (!irisActive) {
			drawCooldowns();
		}
		// Each slot shows its ready frame at cooldown 100. Slots whose weapon does not match get a
		// tiled overlay: slot 0 for type 0, slot 1 for type 2, slot 2 for type 1, slot 3 for type
		// 3.
		if (cooldowns[0] < 100) {
			sprites[6].paintFrame(graphics, 16, 0, 280, 0);
		} else {
			sprites[6].paintFrame(graphics, 19, 0, 280, 0);
		}
		if (PlayerCharacter.weaponType != 0) {
			drawTiledRect(62, 284, 22, 22);
		}
		if (cooldowns[1] < 100) {
			sprites[6].paintFrame(graphics, 20, 0, 280, 0);
		} else {
			sprites[6].paintFrame(graphics, 23, 0, 280, 0);
		}
		if (PlayerCharacter.weaponType != 2) {
			drawTiledRect(92, 284, 22, 22);
		}
		if (cooldowns[2] < 100) {
			sprites[6].paintFrame(graphics, 24, 0, 280, 0);
		} else {
			sprites[6].paintFrame(graphics, 27, 0, 280, 0);
		}
		if (PlayerCharacter.weaponType != 1) {
			drawTiledRect(122, 284, 22, 22);
		}
		if (cooldowns[3] < 100) {
			sprites[6].paintFrame(graphics, 28, 0, 280, 0);
		} else {
			sprites[6].paintFrame(graphics, 31, 0, 280, 0);
		}
		if (PlayerCharacter.weaponType != 3) {
			drawTiledRect(152, 284, 22, 22);
		}
		if (monsters != null) {
			for (int i = 0; i < 4; i++) {
				// Once a ready slot's animation reaches frame 4, it keeps advancing here.
				// drawCooldowns advances it before that.
				if (cooldowns[i] == 100 && monsters[i] != null && monsters[i].getStep() == 4) {
					updateMonster(i);
				}
			}
		}
		// roll holds the tens digit and tens the units digit. The tens digit is drawn only when it
		// is nonzero.
		int hundreds = player.abilityCharges[4];
		int roll = hundreds / 10;
		int tens = hundreds % 10;
		if (roll > 0) {
			sprites[6].paintModule(graphics, roll, 48, 302, 0);
		}
		sprites[6].paintModule(graphics, tens, 52, 302, 0);
		hundreds = player.abilityCharges[5];
		roll = hundreds / 10;
		tens = hundreds % 10;
		if (roll > 0) {
			sprites[6].paintModule(graphics, roll, 182, 302, 0);
		}
		sprites[6].paintModule(graphics, tens, 186, 302, 0);
		textFont.drawString(graphics, "\u83dc\u5355", 240, 290, 24);
	}

	/**
	 * A charging slot is revealed from the bottom in proportion to its cooldown. Example: 50 gives
	 * 50 * 30 / 100 = 15 px, clipped from y 305. A ready slot gets its particle created and
	 * advanced until frame 4.
	 */
	public static void drawCooldowns() {
		for (int i = 0; i < 4; i++) {
			if (cooldowns[i] < 100) {
				int w = 240;
				int h = 30;
				int partial_h = cooldowns[i] * h / 100;
				int partial_y = 320 - partial_h;
				pushClip(0, partial_y, w, partial_h);
				sprites[6].paintFrame(graphics, i + 3, 0, 280, 0);
				popClip();
			} else if (cooldowns[i] == 100) {
				ensureSlotSprites();
				if (monsters[i].getStep() != 4) {
					updateMonster(i);
				}
			}
		}
	}

	public static void ensureSlotSprites() {
		// Builds all four slot particles on first use, then refills only those cleared by
		// clearCooldown.
		if (monsters == null) {
			monsters = new Particle[4];
			for (int i = 0; i < 4; i++) {
				monsters[i] = new Particle();
				monsters[i].setSprite(sprites[6]);
				monsters[i].setAnimation(i, -1);
				monsters[i].setPosition(0, 280);
			}
		} else {
			for (int i = 0; i < 4; i++) {
				if (monsters[i] == null) {
					monsters[i] = new Particle();
					monsters[i].setSprite(sprites[6]);
					monsters[i].setAnimation(i, -1);
					monsters[i].setPosition(0, 280);
				}
			}
		}
	}

/*
 * Keeps shared static state for the play screen and draws several per-frame visual layers from it.
 * These layers are ambient PixelEffect particles chosen by categoryIndex, full-screen flashes, a
 * blinking border, an intro animation over a field of falling or sliding cells, a choice menu with
 * a border strip, and a script-driven dialog box with letterbox bars, icons and a typing reveal.
 * Most methods are meant to be called once per frame, and pairs such as startFlash/updateStrobe,
 * startIntro/updateIntro, setDialogActive/updateEffects and pushClip/popClip talk only through the
 * static fields. Sprite sheets are taken from the sprites array by fixed index, and player state
 * codes from 104 upward steer the intro and the cell layout.
 */

/**
 * Every member is static, so all callers share one copy; extending AppLifecycle gives direct
 * access to its drawing, clip, key and random helpers.
 */

    public static Image image = null;

    static Particle[] scanners;

    static Actor levelData = null;

    public static int stageCounter = 0;
    public static Actor markerB;

    /**
     * Particle pool of 10 slots, where a null slot is free.
     */
    public static Actor[] activeObjects = new Actor[10];

    static byte ambientEffectSlot = 0;

    static byte dialogEffectSlot = 1;

    static byte menuPage = 0;

    /**
     * Holds one PixelEffect per slot, aiMode of them; slot ambientEffectSlot holds the ambient
     * effect and slot dialogEffectSlot the dialog one.
     */
    static PixelEffect[] pixelEffects = new PixelEffect[aiMode];

    static int frameTicks = 0;

    static int bounceDir = 1;

    static boolean introPending;

    static byte tickCounter = 0;

    // per cell: x, y, speed, frame

    public static int choiceColumn;

    public static boolean choiceConfirmed;

    public static int eventY;

    public static int eventValue;

    public static boolean holdFlag = false;

    public static int eventBarHeight = 0;

    public static int currentIndex = -1;

    public static String scriptText = "";

    static boolean textRevealed = false;

    static int revealedChars = 0;

    static int scrollLine = 0;

    static int panelOpenHeight = 0;

    static boolean isScrolling = false;

    static String currentText = "";

    /**
     * Layouts 1 to 5 are set before openChoiceMenu; any other value, including the initial -1,
     * creates the menu particle with no position or animation set.
     */
    static short choiceLayout = -1;

    /**
     * Only the array is null-checked, so index must address a non-null Particle; advancing before
     * drawing shows the new frame in the same tick.
     */
    public static void updateMonster(int index) {
        if (monsters != null) {
            monsters[index].updateAnimation();
            monsters[index].draw();
        }
    }

    public static void drawBottomBar() {
        // Paints a 240x40 strip in color 0 along the bottom of the 240x320 screen, from y 280 to
        // 320.
        fillColorRect(0, 280, 240, 40, 0);
    }

    /**
     * Builds the ambient effect in slot ambientEffectSlot with ten groups sized by categoryIndex; for
     * category 4 only groups 0, 3, 6 and 9 get size 1, and categories with no case leave every
     * group at 0. It must run before updateEffects or setEffectsRunning touch that slot.
     */
    static void setupMainEffect() {
        int count = 10;
        pixelEffects[ambientEffectSlot] = new PixelEffect();
        pixelEffects[ambientEffectSlot].allocateGroups(count);
        for (int index = 0; index < count; index++) {
            int kind = 0;
            switch (categoryIndex) {
                case 0:
                case 2:
                    kind = AppLifecycle.randomRange(1, 3);
                    break;

                case 3:
                    kind = AppLifecycle.randomRange(1, 3);
                    break;

                case 4:
                    if (index % 3 == 0) {
                        kind = 1;
                    } else {
                        kind = 0;
                    }
                    break;

            }
            pixelEffects[ambientEffectSlot].setGroupSize(index, kind);
        }
    }

    /**
     * Called every frame. In dialog, both dialog groups jump to one new random point inside the
     * 120x160 area past originX/originY. Otherwise one of the ten ambient elements is placed and
     * laid out again, and the chosen element changes every 20 ticks.
     */
    static void updateEffects() {
        if (inDialog) {
            if (pixelEffects[dialogEffectSlot] != null) {
                int x = AppLifecycle.randomInt(120) + originX;
                int y = AppLifecycle.randomInt(160) + originY;
                pixelEffects[dialogEffectSlot].moveGroup(0, x, y);
                pixelEffects[dialogEffectSlot].moveGroup(1, x, y);
                pixelEffects[dialogEffectSlot].updateAndDraw();
                pixelEffects[dialogEffectSlot].drawOverlay();
            }
        } else {
            // For example, frameTicks 47 gives 47 / 20 = 2, so slot 2; the slot cycles from 0 to
            // 9.
            int slot = frameTicks / 20 % 10;
            int px = 0;
            int py = 0;
            boolean flipped = false;

            switch (categoryIndex) {
                case 0:
                case 2:
                    // Even slots spawn up to 10 pixels left of originX across the full area height
                    // areaBounds[areaIndex][3]; odd slots spawn up to 245 pixels right of it and
                    // are flipped.
                    if (slot % 2 == 0) {
                        px = originX - AppLifecycle.randomInt(10);
                        py = AppLifecycle.randomInt(areaBounds[areaIndex][3]);
                    } else {
                        px = originX + AppLifecycle.randomInt(245);
                        py = AppLifecycle.randomInt(areaBounds[areaIndex][3] - 288);
                        flipped = true;
                    }
                    break;

                case 3:
                    px = originX - AppLifecycle.randomInt(10);
                    py = AppLifecycle.randomInt(areaBounds[areaIndex][3]);
                    break;

                case 4:
                    px = originX;
                    py = originY - AppLifecycle.randomInt(20);
                    break;

            }
            pixelEffects[ambientEffectSlot].setElementPosition(slot, px, py, 0, flipped);

            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            int frame = 0;
            int spacing = 0;
            int lineLen = 0;

            switch (categoryIndex) {
                case 0:
                case 2:
                    // The sheet index is an offset plus sumFrameCounts for the category, and the
                    // rectangle and frame alternate with slot parity like the spawn point.
                    spacing = 2 + sumFrameCounts(12);
                    lineLen = 15;

                    if (slot % 2 == 0) {
                        left = 260;
                        top = 4;
                        right = 275;
                        bottom = 355;
                        frame = 13;
                    } else {
                        left = 4;
                        top = 160;
                        right = 160;
                        bottom = 175;
                        frame = 12;
                    }
                    break;

                case 3:
                    left = 260;
                    top = 4;
                    right = 275;
                    bottom = 355;
                    frame = AppLifecycle.randomRange(0, 4);
                    spacing = 8 + sumFrameCounts(13);
                    lineLen = 10;
                    break;

                case 4:
                    spacing = 1 + sumFrameCounts(14);
                    frame = 6;
                    lineLen = 5;
                    left = 480;
                    top = 40;
                    right = 150;
                    bottom = 151;
                    break;

            }

            // Only the current slot is laid out again each frame; all elements are then updated
            // and drawn, with the overlay painted last so it sits on top.
            pixelEffects[ambientEffectSlot].arrangeLine(slot, left, top, right, bottom, sprites[spacing], frame, lineLen);
            pixelEffects[ambientEffectSlot].updateAndDraw();
            pixelEffects[ambientEffectSlot].drawOverlay();
        }
        // The test reads the value before the increment, so frameTicks runs from 0 to 1001 before
        // returning to 0.
        if (frameTicks++ > 1000) {
            frameTicks = 0;
        }
    }

    /**
     * Turning the dialog on builds the two-group dialog effect only when style equals menuPage;
     * otherwise inDialog is set and that slot is left as it was. Turning it off empties the slot
     * so updateEffects returns to the ambient effect.
     */
    public static void setDialogActive(boolean on, byte style) {
        inDialog = on;
        if (on) {
            if (style == menuPage) {
                int x = AppLifecycle.randomInt(120) + originX;
                int y = AppLifecycle.randomInt(160) + originY;
                pixelEffects[dialogEffectSlot] = new PixelEffect();
                pixelEffects[dialogEffectSlot].allocateGroups(2);
                pixelEffects[dialogEffectSlot].setGroupSize(0, 1);
                pixelEffects[dialogEffectSlot].setGroupSize(1, 1);
                // Both groups start at the same random point; group 0 is flipped and uses frame 3,
                // group 1 is not and uses frame 2.
                pixelEffects[dialogEffectSlot].setElementPosition(0, x, y, 0, true);
                pixelEffects[dialogEffectSlot].setElementPosition(1, x, y, 0, false);
                pixelEffects[dialogEffectSlot].resetElements(0, sprites[1 + sumFrameCounts(7)], 3, -1);
                pixelEffects[dialogEffectSlot].resetElements(1, sprites[1 + sumFrameCounts(7)], 2, -1);
            }
        } else {
            pixelEffects[dialogEffectSlot] = null;
        }
    }

    /**
     * Applies one of two update calls to whichever effect is current: the dialog slot while
     * inDialog, otherwise slot ambientEffectSlot. Only the dialog slot is null-checked, because
     * setDialogActive may leave it empty.
     */
    static void setEffectsRunning(boolean running) {
        if (running) {
            if (inDialog) {
                if (pixelEffects[dialogEffectSlot] != null) {
                    pixelEffects[dialogEffectSlot].updateOverlayElements();
                }
            } else {
                pixelEffects[ambientEffectSlot].updateOverlayElements();
            }
        } else if (inDialog) {
            if (pixelEffects[dialogEffectSlot] != null) {
                pixelEffects[dialogEffectSlot].updateElements();
            }
        } else {
            pixelEffects[ambientEffectSlot].updateElements();
        }
    }

    /**
     * flashing clears on the call that finds flashTimer already below zero. The colour alternates
     * by flashTimer % 4, two frames black for remainders 2 and 3 and two white otherwise; Java
     * keeps the dividend's sign, so negative counts always give white.
     */
    static void updateStrobe() {
        if (flashTimer-- < 0) {
            flashing = false;
        }
        if (flashTimer % 4 > 1) {
            fillFullScreen(0);
        } else {
            fillFullScreen(0xFFFFFF);
        }
    }

    static void startFlash(int frames) {
        flashTimer = frames;
        flashing = true;
    }

    /**
     * Uses the same countdown as updateStrobe but on blinkCounter, drawing a 5-pixel border of
     * nested rectangles, each inset one pixel (the last at 4,4 sized 232x312). It is red for
     * remainders 2 and 3 and blue otherwise, and the previous colour is restored so later drawing
     * is unaffected.
     */
    static void drawBlinkFrame() {
        if (blinkCounter-- < 0) {
            blinking = false;
        }
        int savedColor = AppLifecycle.getColor();
        if (blinkCounter % 4 > 1) {
            AppLifecycle.setColor(0xFF0000);
        } else {
            AppLifecycle.setColor(0x0000FF);
        }
        for (int index = 0; index < 5; index++) {
            AppLifecycle.drawRect(index, index, 240 - (index << 1), 320 - (index << 1));
        }
        AppLifecycle.setColor(savedColor);
    }

    static void setMenuOpen(boolean open) {
        menuOpen = open;
    }

    static boolean isMenuOpen() {
        return menuOpen;
    }

    /**
     * Creates the intro particle on sheet 19 and scatters the cells from the player's current
     * facing and state, so player must be set first; setWaiting(true) sets scoreBonusGiven.
     */
    static void startIntro() {
        introSprite = new Particle();
        introSprite.setSprite(sprites[19]);
        introSprite.setAnimation(0, 1);
        introSprite.setSpeed(1);
        initCells();
        setWaiting(true);
    }

    /**
     * While the intro particle exists it is drawn at 120,160. When its animation ends, the
     * particle and palette 0 of sheet 19 are released, and the player moves from state 104 to 105
     * (also clearing hidden) or from 107 to 108. After that, introPending paints a still frame of
     * sheet 19 that shakes and settles.
     */
    static void updateIntro() {
        if (introSprite != null) {
            introSprite.updateAnimation();
            introSprite.setPosition(120, 160);
            introSprite.draw();
            if (introSprite.isFinished()) {
                introSprite = null;
                sprites[19].clearPaletteImages(0);
                if (player.state == 104) {
                    player.hidden = false;
                    player.setState(105);
                } else if (player.state == 107) {
                    player.setState(108);
                }
            }
        } else if (introPending) {
            // The offset changes sign each frame and shrinks by one; with bounceDir 1 and
            // bounceCount 2 the frames land at +2, -1 and then 0, where they stay.
            sprites[19].paintFrame(AppLifecycle.graphics, 0, 120 + bounceDir * bounceCount, 160 + bounceDir * bounceCount, 0);
            bounceCount = --bounceCount < 0 ? 0 : bounceCount;
            bounceDir = bounceDir > 0 ? -1 : 1;
        }
    }

    /**
     * bounceCount is always reset to 2, but bounceDir keeps the value the last shake ended with.
     */
    static void setIntroPending(boolean pending) {
        introPending = pending;
        bounceCount = 2;
    }

    /**
     * While inEnding is set, fills the whole screen with the colour held in rowCount, both of
     * which setShake stores.
     */
    public static void applyShake() {
        if (inEnding) {
            fillFullScreen(rowCount);
        }
    }

    public static void setShake(boolean shaking, int rows) {
        inEnding = shaking;
        rowCount = rows;
    }

    /**
     * Returns true on every limit-th call and resets the one shared counter; e.g. with limit 3 the
     * results run false, false, true, false, and so on.
     */
    public static boolean tickCounterReached(int limit) {
        boolean reached = false;
        tickCounter++;
        if (tickCounter >= limit) {
            reached = true;
            tickCounter = 0;
        }
        return reached;
    }

    /**
     * Stores its argument in scoreBonusGiven; startIntro calls it with true.
     */
    static void setWaiting(boolean waiting) {
        scoreBonusGiven = waiting;
    }

    // Scatters the cells either in falling columns or in sideways rows
    static void initCells() {
        cellData = new int[10][10][4];
        // Cells move right when facing is nonzero and left when it is 0, and player states up to
        // 106 use the falling layout.
        int direction = player.facing == 0 ? -1 : 1;
        int vertical = player.state <= 106 ? 1 : 0;
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                if (vertical != 0) {
                    // In the falling layout each row owns a 30-pixel-wide x band, and cells stack
                    // upward from y -320 by 320 divided by a random 5 to 7; e.g. a step of 64 puts
                    // column 3 at 192 - 320 = -128.
                    cellData[row][col][0] = AppLifecycle.randomRange(row * 30, (row + 1) * 30);
                    cellData[row][col][1] = col * (320 / AppLifecycle.randomRange(5, 7)) - 320;
                } else {
                    // In the sideways layout cells sit 48 pixels apart, starting one screen to the
                    // left when moving right, and each row keeps its own 32-pixel y band.
                    cellData[row][col][0] = col * 48 - (direction == 1 ? 240 : 0);
                    cellData[row][col][1] = AppLifecycle.randomRange(row * 32, (row + 1) * 32);
                }
                // The frame picks the speed: 25, 10 or 5 pixels per frame for frames 0, 1 and 2,
                // signed by direction; any other frame keeps the 0 of the new array.
                cellData[row][col][3] = AppLifecycle.randomRange(0, 3);
                if (cellData[row][col][3] == 0) {
                    cellData[row][col][2] = direction * 25;
                } else if (cellData[row][col][3] == 1) {
                    cellData[row][col][2] = direction * 10;
                } else if (cellData[row][col][3] == 2) {
                    cellData[row][col][2] = direction * 5;
                }
            }
        }
    }

    // Moves cells that left the screen back to a start position
    static void recycleCells() {
        int direction = player.facing == 0 ? -1 : 1;
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                if (player.state <= 106) {
                    // A new random start is drawn for every cell on every frame; the cell jumps
                    // there only once its y is more than 320 away from it.
                    int startY = col * (320 / AppLifecycle.randomRange(5, 7)) - 320;
                    if (AppLifecycle.abs(cellData[row][col][1] - startY) > 320) {
                        cellData[row][col][1] = startY;
                    }
                } else {
                    int startX;
                    // Restart points lie off the screen on the side the cells come from: left of x
                    // 0 (-480 plus a column step) when moving right, and past x 240 when moving
                    // left.
                    if (direction == 1) {
                        startX = col * (240 / AppLifecycle.randomRange(3, 7)) - 480;
                    } else {
                        startX = col * (240 / AppLifecycle.randomRange(3, 7)) + 240;
                    }
                    // Cells are recycled 10 pixels past the edge they are heading to, so each one
                    // fully leaves the screen before it reappears.
                    if (cellData[row][col][0] < -10 && direction == -1 || cellData[row][col][0] > 250 && direction == 1) {
                        cellData[row][col][0] = startX;
                    }
                }
            }
        }
    }

    /**
     * Recycles first, then moves and paints every cell in one pass, because the compound
     * assignments inside the paint call update cellData and pass the new position. Falling cells
     * use the absolute speed, so they always move down whatever the facing, while sideways cells
     * move by the signed speed. The last argument is 4 for the falling layout and 0 for the
     * sideways one.
     */
    static void drawCells() {
        int offsetX = 0;
        int offsetY = 0;
        int stepX;
        int stepY;
        if (player.state <= 106) {
            stepX = 0;
            stepY = 1;
        } else {
            stepX = 1;
            stepY = 0;
        }
        recycleCells();
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                sprites[21].paintFrame(AppLifecycle.graphics, cellData[row][col][3], cellData[row][col][0] += stepX * cellData[row][col][2],
                        cellData[row][col][1] += stepY * AppLifecycle.abs(cellData[row][col][2]), stepY != 0 ? 4 : 0);
            }
        }
    }

    /**
     * True only while player.chargeMeter is at least 100 and lastChargeMeter is still below 100.
     */
    static boolean isScoreReady() {
        boolean ready = false;
        if (player.chargeMeter >= 100 && lastChargeMeter < 100) {
            ready = true;
        }

        return ready;
    }

    static void setTransitioning(boolean transitioning) {
        irisActive = transitioning;
    }

    /**
     * Places a particle from sheet 22 at the player's position; animateTransition advances it and
     * updateIrisTransition draws it, kept apart so the caller decides their order within a frame.
     */
    static void startIrisTransition() {
        irisSprite = new Particle();
        irisSprite.setSprite(sprites[22]);
        irisSprite.setAnimation(0, 1);
        irisSprite.setPosition(player.screenX, player.screenY);
    }

    /**
     * Once the animation finishes, the particle is dropped, irisActive is cleared and palette 0
     * of sheets 22, 21, 17 and 3 is freed.
     */
    static void updateIrisTransition() {
        if (irisSprite != null) {
            irisSprite.draw();
            if (irisSprite.isFinished()) {
                irisSprite = null;
                setTransitioning(false);
                sprites[22].clearPaletteImages(0);
                sprites[21].clearPaletteImages(0);
                sprites[17].clearPaletteImages(0);
                sprites[3].clearPaletteImages(0);
            }
        }
    }

    static void animateTransition() {
        if (irisSprite != null) {
            irisSprite.updateAnimation();
        }
    }

    /**
     * Clips to a square centred on irisSprite whose half-side is ItemConfig.clipRadii for its
     * direction; e.g. radius 20 at (100,150) gives a clip at (80,130) sized 40x40. irisSprite
     * must be non-null, and a popClip must follow.
     */
    static void setClipToSprite() {
        int direction = irisSprite.getStep();
        pushClip(irisSprite.drawX - ItemConfig.clipRadii[direction], irisSprite.drawY - ItemConfig.clipRadii[direction], ItemConfig.clipRadii[direction] << 1,
                ItemConfig.clipRadii[direction] << 1);
    }

    // Saves the current clip and sets a new one
    static void pushClip(int x, int y, int w, int h) {
        // Only one level is saved, so a second pushClip before popClip overwrites the clip that
        // popClip would restore.
        clipX = AppLifecycle.getClipX();
        clipY = AppLifecycle.getClipY();
        clipW = AppLifecycle.getClipWidth();
        clipH = AppLifecycle.getClipHeight();
        AppLifecycle.setClip(x, y, w, h);
    }

    /**
     * Restores the clip saved by the most recent pushClip.
     */
    static void popClip() {
        AppLifecycle.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Fills the screen with colour 0 on each call while setShaking has set dragging.
     */
    public static void shakeViewport() {
        if (dragging) {
            fillFullScreen(0);
        }
    }

    public static void setShaking(boolean shaking) {
        dragging = shaking;
    }

    /**
     * Stores the hint flag in dropped together with hintIndex.
     */
    public static void setHint(boolean hint, int index) {
        dropped = hint;
        hintIndex = index;
    }

    public static void setMenuVisible(boolean visible) {
        choiceMatrix = visible;
    }

    /**
     * Clears the menu particle so the next openChoiceMenu builds a new one, and returns every
     * selection field to its idle value; updateChoiceMenu calls it when a confirm or cancel
     * animation ends.
     */
    public static void resetChoiceMenu() {
        choiceMenu = null;
        setMenuVisible(false);
        choiceRow = -1;
        choiceCount = 0;
        choiceConfirmed = false;
        choiceOffset = 0;
        eventY = 0;
        choiceColumn = 0;
    }

    /**
     * Builds the menu only when none exists, so repeated calls while it is open change nothing.
     * choiceLayout fixes the row and with it the idle animation row * 3, plus the particle
     * position; layouts 1 to 4 also set eventCode/eventValue as the origin of the border strip,
     * which layout 5 leaves untouched.
     */
    public static void openChoiceMenu(int x, int y, boolean wrap, int count) {
        if (choiceMenu == null) {
            choiceMenu = new Particle();
            choiceMenu.setSprite(sprites[7]);
            switch (choiceLayout) {
                case 1:
                    choiceRow = 0;
                    choiceMenu.setPosition(100, 0);
                    choiceMenu.setAnimation(0, -1);
                    eventCode = (0 + 0);
                    eventValue = 0 + 0;
                    break;
                case 2:
                    choiceRow = 3;
                    choiceMenu.setPosition(100, 0 + 240 - 0);
                    choiceMenu.setAnimation(9, -1);
                    eventCode = 0 + 0;
                    // The bottom strip sits at y 242, two pixels below the menu's y 240.
                    eventValue = 0 + 240 + 2;
                    break;
                case 3:
                    choiceRow = 1;
                    choiceMenu.setPosition(0, 0 + 120);
                    choiceMenu.setAnimation(3, -1);
                    eventCode = (0 + 0);
                    eventValue = 0 + 0;
                    break;
                case 4:
                    choiceRow = 2;
                    choiceMenu.setPosition(0 + 200, 0 + 120);
                    choiceMenu.setAnimation(6, -1);
                    eventCode = 0 + 200 + 2;
                    eventValue = 0 + 0;
                    break;
                case 5:
                    choiceRow = 4;
                    choiceMenu.setPosition(100, 140);
                    choiceMenu.setAnimation(12, -1);
                    break;
            }
        }
    }

    /**
     * Sets choiceColumn, which picks the animation branch in updateChoiceMenu: 0 idle, 1 confirm,
     * 2 cancel.
     */
    static void setChoiceCount(int column) {
        choiceColumn = column;
    }

    /**
     * Advances the menu, paints its border strip, draws it, and then steers its animation by
     * choiceColumn.
     */
    public static void updateChoiceMenu() {
        if (choiceMenu != null) {
            choiceMenu.updateAnimation();
            switch (choiceLayout) {
                case 1:
                    // Layouts 1 and 2 lay eight modules in a row 34 pixels apart, layouts 3 and 4
                    // stack eleven in a column, and the last argument differs for each side.
                    for (int index = 0; index < 8; index++) {
                        sprites[8].paintModule(AppLifecycle.graphics, 0, eventCode + (index * 34), eventValue, 4);
                    }
                    break;

                case 2:
                    for (int index = 0; index < 8; index++) {
                        sprites[8].paintModule(AppLifecycle.graphics, 0, eventCode + (index * 34), eventValue, 7);
                    }
                    break;

                case 3:
                    for (int index = 0; index < 11; index++) {
                        sprites[8].paintModule(AppLifecycle.graphics, 0, eventCode, eventValue + (index * 34), 0);
                    }
                    break;

                case 4:
                    for (int index = 0; index < 11; index++) {
                        sprites[8].paintModule(AppLifecycle.graphics, 0, eventCode, eventValue + (index * 34), 1);
                    }
                    break;

            }
            choiceMenu.draw();
            // each row owns three animations: idle, confirm and cancel (row 4 is shifted by one)
            switch (choiceColumn) {
                case 0:
                    // Once a confirm animation plays out, the menu falls back to the looping idle
                    // one; e.g. row 2 returns from 7 to 6.
                    if (choiceMenu.getAnimation() == choiceRow * 3 + 1 && choiceMenu.isFinished()) {
                        choiceMenu.setAnimation(choiceRow * 3, -1);
                    }
                    break;

                case 1:
                    // Confirm starts from idle, or restarts from confirm when choiceConfirmed is
                    // set, and plays once; row 2 plays 7 and row 4 plays 14. The menu then closes
                    // itself when it ends.
                    if (choiceMenu.getAnimation() == choiceRow * 3 || choiceConfirmed && choiceMenu.getAnimation() == choiceRow * 3 + 1) {
                        if (choiceRow == 4) {
                            choiceMenu.setAnimation(choiceRow * 3 + 1 + 1, 1);
                        } else {
                            choiceMenu.setAnimation(choiceRow * 3 + 1, 1);
                        }
                    }
                    if (choiceMenu.isFinished()) {
                        resetChoiceMenu();
                    }
                    break;

                case 2:
                    // Cancel starts only from idle; row 2 plays 8 and row 4 plays 15.
                    if (choiceMenu.getAnimation() == choiceRow * 3) {
                        if (choiceRow == 4) {
                            choiceMenu.setAnimation(choiceRow * 3 + 2 + 1, 1);
                        } else {
                            choiceMenu.setAnimation(choiceRow * 3 + 2, 1);
                        }
                    }
                    if (choiceMenu.isFinished()) {
                        resetChoiceMenu();
                    }
                    break;

            }
        }
    }

    /**
     * Ends the running script but keeps its loaded data such as mapTiles and cache, pointing
     * levelData back at the player; resetText is the full teardown.
     */
    static void resetPaging() {
        eventPending = false;
        holdFlag = false;
        eventSlot = -1;
        pageCol = 0;
        charIndex = 0;
        levelData = player;
    }

    /**
     * Runs one tick of the script stored in row eventSlot of mapTiles, so eventSlot must index a
     * row and pageCol a column; a non-positive entry ends the script through resetPaging.
     */
    public static void updatePaging() {
        short entry = mapTiles[eventSlot][pageCol];
        if (entry <= 0) {
            resetPaging();
            return;
        }

        short[] command = findScript(entry);
        // command[5] is the tick at which the command fires, so it is dispatched only when
        // charIndex reaches it; e.g. a value of 3 waits for the fourth tick.
        if (command[5] == charIndex) {
            dispatchCommand(command);
        }
        updateScriptWait();
        // The tick counter stops while holdFlag is set or no event is pending, which freezes the
        // script in place.
        if (!holdFlag && eventPending) {
            charIndex++;
        }
    }

    /**
     * Besides ending the script, clears the cache, drops mapTiles and mapData, and returns dialog
     * text, icons, reveal and scroll state to their starting values; levelData becomes null rather
     * than the player.
     */
    static void resetText() {
        eventPending = false;
        holdFlag = false;
        eventSlot = -1;
        pageCol = 0;
        charIndex = 0;
        levelData = null;
        cache.clear();
        mapTiles = null;
        mapData = null;
        eventBarHeight = 0;
        textCommand = new short[4];
        currentIndex = -1;
        scriptText = "";
        portraitIcons = new int[]{0, 0};
        textRevealed = false;
        revealedChars = 0;
        scrollLine = 0;
    }

    // Slides the black bars at the top and bottom of the screen in or out
    static void drawEventBars() {
        if (eventPending) {
            // Bars grow 5 pixels a frame up to 40 while an event is pending, taking eight frames,
            // and then shrink 10 a frame, e.g. 40, 30, 20, 10, 0.
            if (eventBarHeight < 40) {
                eventBarHeight += 5;
            } else {
                eventBarHeight = 40;
            }
        } else if (eventBarHeight > 0) {
            eventBarHeight -= 10;
        } else {
            eventBarHeight = 0;
        }
        AppLifecycle.setColor(0);
        AppLifecycle.fillRect(0, 320 - eventBarHeight, 240, eventBarHeight);
        AppLifecycle.fillRect(0, 0, 240, eventBarHeight);
    }

    /**
     * Reuses the two icon particles when they exist and puts both on sheet 9 with animation -1, so
     * the getAnimation() >= 0 checks in updateDialogText skip them until an animation is set.
     */
    public static void initDialogIcons() {
        if (dialogUpSprite == null) {
            dialogUpSprite = new Particle();
        }
        dialogUpSprite.setSprite(sprites[9]);
        dialogUpSprite.setAnimation(-1, -1);
        if (dialogDownSprite == null) {
            dialogDownSprite = new Particle();
        }
        dialogDownSprite.setSprite(sprites[9]);
        dialogDownSprite.setAnimation(-1, -1);
    }

    /**
     * Dispatches on the mode in textCommand[0], and nothing runs while currentIndex is -1. Modes 0
     * and 1 turn the page on key 5 and send the closing command once currentIndex passes
     * textCommand[2].
     */
    public static void updateTextState() {
        if (currentIndex == -1) {
            return;
        }
        switch (textCommand[0]) {
            case 0:
                updateDialogText();
                break;

            case 1:
                if (AppLifecycle.isKeyPressed(5)) {
                    // A press during scrolling both stops the scroll and turns the page, because
                    // the flag is cleared before it is tested.
                    if (isScrolling) {
                        isScrolling = false;
                    }
                    if (!isScrolling) {
                        currentIndex++;
                        if (currentIndex <= textCommand[2]) {
                            // The command carries the mode at index 4, the new page at 5 and the
                            // last page at 6; when the pages run out, mode and page are both sent
                            // as -1.
                            applyScriptCommand(new short[]{0, 0, 0, 0, 1, (short) currentIndex, textCommand[2], 0});
                        } else {
                            applyScriptCommand(new short[]{0, 0, 0, 0, -1, -1, 0, 0});
                        }
                    }
                }
                break;

            case 2:
                updateTextScroll();
                break;

            case 3:
                AppLifecycle.getText(currentIndex);
                break;

        }
    }

    /**
     * Covers the rectangle with frame 0 of sheet 29 in a grid stepped by module 0's width in both
     * directions, treating tiles as square. The clip trims tiles that overhang the right and
     * bottom edges, and the earlier clip is restored afterwards.
     */
    static void drawTiledRect(int x, int y, int w, int h) {
        int tileW = sprites[29].getModuleWidth(0);
        int tileH = tileW;
        pushClip(x, y, w, h);
        int px = x;
        int py = y;
        while (py < y + h) {
            for (; px < x + w; px += tileW) {
                sprites[29].paintFrame(AppLifecycle.graphics, 0, px, py, 0);
            }
            py += tileH;
            px = x;
        }
        popClip();
    }

    /**
     * Handles keys and the typing reveal, then draws the two icons and the text box. Before the
     * text is fully shown, key 5 reveals it all at once; otherwise 1 to 4 more characters appear
     * each frame. Once it is shown, key 5 turns the page and keys 1 and 2 scroll by one line.
     */
    static void updateDialogText() {
        if (textRevealed) {
            if (AppLifecycle.isKeyPressed(5)) {
                currentIndex++;
                if (currentIndex <= textCommand[2]) {
                    applyScriptCommand(new short[]{0, 0, 0, 0, 0, (short) currentIndex, textCommand[2], 0});
                } else {
                    applyScriptCommand(new short[]{0, 0, 0, 0, -1, -1, 0, 0});
                }
            } else if (AppLifecycle.isKeyPressed(1)) {
                scrollLine--;
            } else if (AppLifecycle.isKeyPressed(2)) {
                scrollLine++;
            }
        } else if (AppLifecycle.isKeyPressed(5)) {
            revealedChars = scriptText.length();
            textRevealed = true;
        } else if (revealedChars < scriptText.length()) {
            revealedChars += AppLifecycle.randomRange(1, 4);
        } else {
            textRevealed = true;
        }
        int iconIdx = dialogUpSprite.getAnimation();
        if (iconIdx >= 0) {
            int[] pos = new int[4];
            dialogUpSprite.updateAnimation();
            // The icon position is the current animation's frame rect, moved to the screen centre
            // 120,160 and then to the group vertex for this animation and direction.
            dialogUpSprite.sprite.getFrameRect(dialogUpSprite.getSpriteFrame(), 0, pos, 0);
            pos[0] += 120;
            pos[1] += 160;
            pos[0] += dialogUpSprite.sprite.getGroupVertexX(iconIdx, dialogUpSprite.getStep());
            pos[1] += dialogUpSprite.sprite.getGroupVertexY(iconIdx, dialogUpSprite.getStep());
            if (portraitIcons[0] == 0) {
                AppLifecycle.log("dialog up icon is not exist, plz check");
            } else if (portraitIcons[0] > 0) {
                sprites[10].paintFrame(AppLifecycle.graphics, ItemConfig.iconIds[portraitIcons[0] - 1], pos[0] + 59, pos[1], 1);
            } else if (portraitIcons[0] < 0) {
                sprites[10].paintFrame(AppLifecycle.graphics, ItemConfig.iconIds[-portraitIcons[0] - 1], pos[0] + 59, pos[1], 1);
                drawTiledRect(pos[0], pos[1], pos[2], pos[3]);
            }
            // When its animation ends, the upper icon switches to animation 8, except after 3 or
            // 5, which hide it.
            if (dialogUpSprite.isFinished()) {
                if (iconIdx != 3 && iconIdx != 5) {
                    dialogUpSprite.setAnimation(8, -1);
                } else {
                    dialogUpSprite.setAnimation(-1, -1);
                }
            }
            dialogUpSprite.draw();
        }
        int lowerIconIdx = dialogDownSprite.getAnimation();
        if (lowerIconIdx >= 0) {
            int[] pos = new int[4];
            dialogDownSprite.updateAnimation();
            dialogDownSprite.sprite.getFrameRect(dialogDownSprite.getSpriteFrame(), 0, pos, 0);
            pos[0] += 120;
            pos[1] += 160;
            pos[0] += dialogDownSprite.sprite.getGroupVertexX(lowerIconIdx, dialogDownSprite.getStep());
            pos[1] += dialogDownSprite.sprite.getGroupVertexY(lowerIconIdx, dialogDownSprite.getStep());
            if (portraitIcons[1] == 0) {
                AppLifecycle.log("dialog down icon is not exist, plz check");
            } else if (portraitIcons[1] > 0) {
                sprites[10].paintFrame(AppLifecycle.graphics, ItemConfig.iconIds[portraitIcons[1] - 1], pos[0], pos[1], 0);
            } else if (portraitIcons[1] < 0) {
                sprites[10].paintFrame(AppLifecycle.graphics, ItemConfig.iconIds[-portraitIcons[1] - 1], pos[0], pos[1], 0);
                drawTiledRect(pos[0], pos[1], pos[2], pos[3]);
            }
            // The lower icon hides after animation 1 and otherwise switches to animation 9.
            if (dialogDownSprite.isFinished()) {
                if (lowerIconIdx == 1) {
                    dialogDownSprite.setAnimation(-1, -1);
                } else {
                    dialogDownSprite.setAnimation(9, -1);
                }
            }
            dialogDownSprite.draw();
        }
        // The text box shows only while at least one icon is active, and its frame rect centred at
        // 120,160 bounds the wrapped text.
        if (dialogUpSprite.getAnimation() >= 0 || dialogDownSprite.getAnimation() >= 0) {
            int[] pos = new int[4];
            sprites[9].getFrameRect(0, 0, pos, 0);
            sprites[9].paintFrame(AppLifecycle.graphics, 0, 120, 160, 0);
            pos[0] += 120;
            pos[1] += 160;
            // After a random step revealedChars can pass the text length by up to 3, so the cut is
            // clamped to the length.
            int cut = AppLifecycle.min(scriptText.length(), revealedChars);
            String visible = scriptText.substring(0, cut);
            // never stop the reveal right after an escape character
            if (visible.length() > 0 && visible.charAt(visible.length() - 1) == '\\') {
                cut++;
                revealedChars = cut;
                visible = scriptText.substring(0, cut);
            }
            // lines[0] is read as the wrapped line count, and lineH as how many lines fit in the
            // box height.
            short[] lines = textFont.wrapText(visible, pos[2], pos[3]);
            int lineH = pos[3] / textFont.getLineHeight();
            if (!textRevealed) {
                scrollLine = lines[0] - lineH;
            }
            if (scrollLine > lines[0] - lineH) {
                scrollLine = lines[0] - lineH;
            }
            if (scrollLine < 0) {
                scrollLine = 0;
            }
            textFont.selectPalette(0);
            textFont.drawWrappedLines(AppLifecycle.graphics, visible, lines, pos[0], pos[1], scrollLine, lineH, 20);
        }
    }

    /**
     * A repeat of the current text is ignored, so the scroll state resets only when the text
     * changes; the isScrolling set here is what mode 1 of updateTextState clears on key 5.
     */
    static void setDialogText(String text) {
        if (currentText.compareTo(text) == 0) {
            return;
        }
        currentText = text;
        panelOpenHeight = 0;
        isScrolling = true;
        busy = true;
    }

    /**
     * Does nothing unless setDialogText left busy set.
     */
    static void clearDialogText() {
        if (!busy) {
            return;
        }
        currentText = "";
        panelOpenHeight = 0;
        isScrolling = false;
        busy = false;
    }

/*
 * Holds the game's shared state as static fields and drives several screen-level tasks from it.
 * Script commands fill `textCommand`, and they either show a dialog text, whose inline `%...-%`
 * commands set the portrait animations, or run a timed caption sequence that `updateTextScroll`
 * fades in and out and advances. `startScriptWait` arms a key-input wait in the wait-state
 * fields, and `updateScriptWait` must then be called every frame until it dispatches a success or
 * failure script. Save data is a 137-byte array: difficulty, bonus, bit-packed map and shown-text
 * flags, and a 16-bit unlock mask all have fixed offsets in it. The menu screens read keys, change
 * menu modes and draw each frame.
 */
    /**
     * Wait state set by `startScriptWait`: the mode, the script run on success, the script run on
     * failure, the key watched (-1 means no wait), the frame limit, and the press count or choice
     * count; waitFrames and pressCount count frames and presses.
     */
    static short waitMode = -1;
    static short successScript = -1;
    static short failScript = -1;
    static short waitKey = -1;
    static short frameLimit = -1;
    static int waitFrames = 0;
    static short pressTarget = -1;
    static int pressCount = 0;
    /**
     * Indexed as [categoryIndex][row][flag]; `unpackSaveBits` writes into whichever array this
     * refers to.
     */
    static byte[][][]

            mapFlagsGrid = ItemConfig.defaultMapFlags;
    static int timeLabelTimer = 0;
    /**
     * Unlock bitmask: five bits per ID, one for each item type 7 to 11; type 12 sets bit 0.
     */
    private static short checksum = 0;
    public static boolean cameraFollow;
    public static int cameraDelay = 0;
    /**
     * One flag per once-only text used by command kind 1; 1 means already shown. `resetSaveData`
     * sets all ten to 0.
     */
    static byte[] shownTexts = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static int introIndex = 0;
    static boolean introDone = false;

    /**
     * Draws the text panel only while `busy`. `lines[0]` is the line count from `wrapText`. The
     * first line is centred, and the remaining `lines[0]-1` lines are drawn left-aligned at x 20
     * one line-height lower.
     */
    static void drawTextPanel() {
        if (!busy) {
            return;
        }

        short[] lines = textFont.wrapText(currentText, 200, 320);
        int x = 120;
        int panelHeight = textFont.getTextBlockHeight(lines[0]);
        // the panel grows by 10 pixels a frame until it fits the text
        if (isScrolling) {
            panelOpenHeight += 10;
            if (panelOpenHeight > panelHeight) {
                panelOpenHeight = panelHeight;
                isScrolling = false;
            }
        } else {
            panelOpenHeight = panelHeight;
        }

        // Centres the panel on the 320-pixel screen height, so a 60-pixel panel starts at y 130.
        int y = 160 - (panelOpenHeight >> 1);

        // The panel is 204 pixels wide starting at x 18, centred on x 120 of the 240-pixel screen.
        fillColorRect(x - 100 - 2, y, 204, panelOpenHeight + 1, 0);
        // Clipping to the panel keeps text inside it while `panelOpenHeight` is still growing.
        setClip(x - 100 - 2, y, 204, panelOpenHeight + 1);
        textFont.drawWrappedLines(graphics, currentText, lines, 120, y, 0, 1, 17);
        textFont.drawWrappedLines(graphics, currentText, lines, x - 100, y + textFont.getTextBlockHeight(1), 1, lines[0] - 1, 20);

        // The full-screen clip is restored before the caps and borders are drawn, because the cap
        // frames reach above and below the panel.
        setClip(0, 0, 240, 320);
        sprites[5].paintFrame(graphics, 90, 120, y - 3, 0);
        sprites[5].paintFrame(graphics, 91, 120, y + panelOpenHeight, 0);

        setColor(0);
        int w = 2;
        // The `w` terms cancel, so each border line is vertical. Each side gets a black and a
        // white line, drawn one pixel apart.
        drawLine(14, y + 5, (14 - w) + w, y + panelOpenHeight - 8);
        drawLine(16, y + 5, (16 + w) - w, y + panelOpenHeight - 8);
        drawLine(225, y + 5, (225 - w) + w, y + panelOpenHeight - 8);
        drawLine(223, y + 5, (223 + w) - w, y + panelOpenHeight - 8);
        setColor(16777215);
        drawLine(15, y + 5, (15 - w) + w, y + panelOpenHeight - 8);
        drawLine(17, y + 5, (17 + w) - w, y + panelOpenHeight - 8);
        drawLine(224, y + 5, (224 - w) + w, y + panelOpenHeight - 8);
        drawLine(222, y + 5, (222 + w) - w, y + panelOpenHeight - 8);
    }

    /**
     * Called once per frame during a caption sequence. One step lasts 3 frames. With 4 fade
     * colours and `textCommand[3]` = 20, steps 0–3 fade in, steps 4–15 are white, and steps 16–19
     * use colours 3 down to 0. At step 20 the next caption starts.
     */
    static void   updateTextScroll() {
        captionFrames++;
        int step = captionFrames / 3;

        // The whole screen is cleared every frame, so only the caption is visible.
        clearScreen();
        resetGraphics();

        // fade the text in, hold it in white, then fade it out again
        if (step < ItemConfig.fadeColors.length) {
            textFont.setFontStyle(ItemConfig.fadeColors[step]);
        } else if (step < textCommand[3] - ItemConfig.fadeColors.length) {
            textFont.setFontStyle(16777215);

        } else if (step < textCommand[3]) {
            textFont.setFontStyle(ItemConfig.fadeColors[(textCommand[3] - 1) - step]);
        } else if (step == textCommand[3]) {
            captionFrames = 0;
            currentIndex++;

            // Kind 2 is reapplied with the same last index, so `applyScriptCommand` loads the next
            // text and resets `captionFrames`. Past the last index, kind -1 ends the sequence.
            if (currentIndex <= textCommand[2]) {
                applyScriptCommand(new short[]{0, 0, 0, 0, 2, (short) currentIndex, textCommand[2], textCommand[3]});
            } else

            {
                applyScriptCommand(new short[]{0, 0, 0, 0, -1, -1, 0, 0});
                textFont.selectPalette(0);
            }
        }
        // Text is wrapped to 220 pixels and centred vertically on 160.
        short[] lines = textFont.wrapText(scriptText, 220, 320);
        int y = 160 - (textFont.getTextBlockHeight(lines[0]) >> 1);

        textFont.drawWrappedLines(graphics, scriptText, lines, 120, y, 0, lines[0], 17);

    }

    /**
     * Only `cmd[4..7]` is read here; the first four entries are ignored. Kind -1 clears all text
     * state; kind 0 shows a dialog text after stripping its commands; kind 1 shows a text once;
     * kind 2 loads the next caption of a sequence. Any other kind only updates `textCommand` and
     * `currentIndex`.
     */
    public static void applyScriptCommand(short[] cmd) {
        for (int i = 0; i < 4; i++) {
            textCommand[i] = cmd[4 + i];
        }

        currentIndex = textCommand[1];
        switch (textCommand[0]) {
            default:
                break;
            case -1:
                currentIndex = -1;
                scriptText = "";
                holdFlag = false;
                rivalFlag = false;
                revealedChars = 0;
                scrollLine = 0;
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
                    scriptText = parseTextCommands(getText(currentIndex));
                    holdFlag = true;
                    rivalFlag = false;
                    revealedChars = 0;
                    scrollLine = 0;
                    if (!eventPending) {
                        setHint(true, -1);
                    }
                }
                break;
            case 1:
                // each of these texts is only shown once
                if (currentIndex >= 0) {
                    // `shownTexts` has ten entries, so kind 1 needs indices 0 to 9. Its texts
                    // sit 284 entries further on in the text table.
                    if (shownTexts[currentIndex] == 0) {
                        shownTexts[currentIndex] = 1;
                        scriptText = getText(currentIndex + 284);
                        holdFlag = true;
                        rivalFlag = false;
                        revealedChars = 0;
                        scrollLine = 0;
                        if (!eventPending) {
                            setHint(true, -1);
                        }
                        setDialogText(scriptText);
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
                    scriptText = getText(currentIndex);
                    rivalFlag = false;
                    revealedChars = 0;
                    scrollLine = 0;
                    captionFrames = 0;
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
                        assertCondition(false, new StringBuffer()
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
            if (dialogDownSprite != null && dialogDownSprite.sprite != null) {

                if (portraitIcons[1] != 0) {
                    dialogDownSprite.setPosition(120, 160);
                    dialogDownSprite.setAnimation(11, -1);
                }
            }
            // The speaker takes the new value, and the other portrait's positive value becomes
            // negative.
            portraitIcons[0] = actions[3];
            if (portraitIcons[1] > 0) {
                portraitIcons[1] = -portraitIcons[1];
            }
        } else if (actions[0] == 1) {
            if (actions[1] == 0) {
                if (actions[2] == -1) {
                    dialogDownSprite.setPosition(120, 160);
                    dialogDownSprite.setAnimation(0, 1);
                }
            } else if (actions[1] == 1) {
                if (actions[2] == -1) {
                    dialogDownSprite.setPosition(120, 160);
                    dialogDownSprite.setAnimation(1, 1);
                }
            } else if (actions[1] == -1) {
                if (actions[2] == 1) {
                    dialogDownSprite.setPosition(120, 160);
                    dialogDownSprite.setAnimation(7, 1);
                } else if (actions[2] == -1) {
                    dialogDownSprite.setPosition(120, 160);
                    dialogDownSprite.setAnimation(9, -1);
                }
            }

            if (dialogUpSprite != null && dialogUpSprite.sprite != null) {

                if (portraitIcons[0] != 0) {
                    dialogUpSprite.setPosition(120, 160);
                    dialogUpSprite.setAnimation(10, -1);
                }
            }
            portraitIcons[1] = actions[3];
            if (portraitIcons[0] > 0) {
                portraitIcons[0] = -portraitIcons[0];
            }
        }
        return cleanedStr;
    }

    /**
     * Reads `cmd[4..9]`. Modes 0 and 1 set the hold flag; every mode restarts the frame and press
     * counts. A choice menu is opened only when a key is given.
     */
    static void startScriptWait(short[] cmd) {
        waitMode = cmd[4];
        successScript = cmd[5];
        failScript = cmd[6];
        waitKey = cmd[7];
        frameLimit = cmd[8];
        pressTarget = cmd[9];
        if (waitMode == 0 || waitMode == 1) {
            holdFlag = true;
        }
        waitFrames = 0;
        pressCount = 0;
        if (waitKey != -1) {
            openChoiceMenu(waitKey, frameLimit, pressTarget > 0, pressTarget);
            setMenuVisible(true);
        }
    }

    /**
     * Runs every frame while a wait is armed (waitKey != -1) and exits straight away otherwise.
     * Every resolution sets waitKey back to -1, so each script is dispatched only once.
     */
    static void updateScriptWait() {
        if (waitKey == -1) {
            return;
        }

        if (waitMode == -1) {
            successScript = -1;
            failScript = -1;
            waitKey = -1;
            frameLimit = -1;
            holdFlag = false;
            return;
        }

        // Mode 0 waits without a time limit for waitKey, then runs successScript.
        if (waitMode == 0) {
            setChoiceCount(0);
            if (isKeyPressed(waitKey)) {
                waitKey = -1;
                holdFlag = false;
                dispatchCommand(findScript(successScript));
                setChoiceCount(1);
                return;
            }
            return;
        }

        // Mode 1 checks waitKey first, so the right key is never counted as a wrong one. Any other
        // key, or frameLimit frames without input, runs failScript if set. For example, with
        // frameLimit 60 the 60th frame without input fails.
        if (waitMode == 1) {
            setChoiceCount(0);
            if (isKeyPressed(waitKey)) {
                waitKey = -1;
                holdFlag = false;
                dispatchCommand(findScript(successScript));
                setChoiceCount(1);
            } else if (getPressedKey() != -1 || waitFrames >= frameLimit) {
                waitKey = -1;
                holdFlag = false;
                if (failScript != -1) {
                    dispatchCommand(findScript(failScript));
                }
                clearSealedFlags();
                setChoiceCount(2);
            }
            waitFrames++;
            return;
        }

        // Mode 2 counts presses of waitKey. Reaching pressTarget presses within frameLimit frames
        // runs successScript; otherwise failScript runs once the count passes frameLimit. For
        // example, frameLimit 90 and pressTarget 10 means ten presses in 90 frames.
        if (waitMode == 2) {
            waitFrames++;
            setChoiceCount(0);
            if (isKeyPressed(waitKey)) {
                pressCount++;
            }
            if (waitFrames > frameLimit || pressCount >= pressTarget) {
                if (pressCount >= pressTarget && waitFrames <= frameLimit) {
                    waitFrames = 0;
                    waitKey = -1;
                    holdFlag = false;
                    if (successScript != -1) {
                        dispatchCommand(findScript(successScript));
                        setChoiceCount(1);
                        return;
                    }
                    return;
                }
                waitFrames = 0;
                waitKey = -1;
                holdFlag = false;
                if (failScript != -1) {
                    dispatchCommand(findScript(failScript));
                }
                clearSealedFlags();
                setChoiceCount(2);
            }
        }
    }

    /**
     * Acts only in categories 7 and 12. Each object with `script[0]` equal to 8 is cast to `Npc`
     * and set to 60% of `stats[0]`, so 250 becomes 150. The same map entries are then set in
     * `mapData` and cleared in row 0 of the current category's flags. `resetPaging` always
     * runs.
     */
    static void clearSealedFlags() {
        if ((categoryIndex == 7 || categoryIndex == 12)) {
            for (int i = 0; i < mapObjects[areaIndex].length; i++) {
                Actor o = mapObjects[areaIndex][i];
                if (o != null && o.script[0] == 8) {
                    Npc go = (Npc) o;
                    go.health = (go.stats[0] * 6) / 10;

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
        resetPaging();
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
            saveBytes[85] = -1;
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
        shownTexts = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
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

        int categories = mapFlagsGrid.length;
        for (int i = 0; i < categories; i++) {
            usedLastBit = 0;
            int rows = mapFlagsGrid[i].length;
            for (int j = 0; j < rows; j++) {
                bitPos = 0;
                int flagCount = mapFlagsGrid[i][j].length;
                for (int k = 0; k < flagCount; k++) {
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
        for (int i = 0; i < 10; i++) {
            shownTexts[i] = (byte) ((saveBytes[index] >> bitPos++) & 1);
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

        int categories = mapFlagsGrid.length;
        for (int i = 0; i < categories; i++) {
            usedLastBit = 0;
            int rows = mapFlagsGrid[i].length;
            for (int j = 0; j < rows; j++) {
                bitPos = 0;
                int flagCount = mapFlagsGrid[i][j].length;
                for (int k = 0; k < flagCount; k++) {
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
        for (int i = 0; i < 10; i++) {
            saveBytes[index] = (byte) (saveBytes[index] | ((shownTexts[i] & 1) << bitPos++));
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
        if (timeLabelShown) {
            timeLabelTimer += frameTime;
            if (timeLabelTimer > 2000) {
                timeLabelShown = false;
                timeLabelTimer = 0;
                return;
            }
            textFont.selectPalette(2);
            textFont.drawString(graphics, getText(283), 0, 50, 6);
            textFont.selectPalette(0);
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
            sprites[1].paintModule(graphics, 36, cameraOffsetX, cameraOffsetY, 0);
        } else if (cameraFollow) {
            sprites[1].paintModule(graphics, 37, cameraOffsetX, cameraOffsetY, 0);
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
                player.initStats(false);
            }
            sprites[2].paintFrame(graphics, 0, player.screenX + ((player.flags & 1) == 0 ? -5 : 5), player.screenY - 10, 0);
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
            setMenuMode(prevMenuMode);

            setScreen(menuId);

        }

        drawBackdrop();
        String s = "";
        if (screenId == 8) {
            s = getText(262);
        } else if (screenId == 9) {
            s = getText(261);
        }

        short[] lines = textFont.wrapText(s, 230, 310);
        int y = 160 - (textFont.getTextBlockHeight(lines[0]) / 2) - 10;
        textFont.drawWrappedLines(graphics, s, lines, 120, y, 0, lines[0], 17);
        drawButtonLabels(-1, 231);
    }

    static void drawOptionsScreen() {

        // Key 19 leaves the screen, and key 18 toggles `soundEnabled`.
        if (isKeyPressed(19)) {
            setMenuMode(prevMenuMode);
            setScreen(menuId);

        } else if (isKeyPressed(18)) {
            soundEnabled = !soundEnabled;

        }

        // While `soundEnabled` is false, all sounds are stopped on every frame.
        if (!soundEnabled) {
            AppLifecycle.stopSound();

        }
        drawBackdrop();
        String s = getText(239);
        s = new StringBuffer().append(s).append(soundEnabled ? getText(240) : getText(241))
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
				for (int j = 0; j < (len - i) - 1; j++) {
					div *= 10;
				}
				k = n / div;
				n %= div;
				if (k > 9) {
					k = 9;
				}
			}
			sprites[6].paintModule(graphics, k, dx, dy, 0);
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
				if (mapObjects[areaIndex][i].getScript(0) == 74) {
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
				setScreen(11);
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
				// position stored in `script[2]` and `script[3]`.
				setScreen(7);
				player.x = toFixed(player.script[2]);
				player.y = toFixed(player.script[3]);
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
			cursor.setSprite(sprites[31]);
			cursor.setPosition(0, 0);
		}
		// In game state 21, the cursor returns to looping animation 0.
		if (cursor.getAnimation() != 0 && screenId == 21) {
			cursor.setAnimation(0, -1);
		}
		cursor.updateAnimation();
		if (backupActor == null) {
			backupActor = new Particle();
			backupActor.setSprite(sprites[30]);
			backupActor.setPosition(120, 160);
		}

		if (backupActor.getAnimation() != ItemConfig.stageInfo[ItemConfig.menuStages[introIndex]][1]) {
			backupActor.setAnimation(ItemConfig.stageInfo[ItemConfig.menuStages[introIndex]][1], 1);
		}
		backupActor.updateAnimation();

		if (bottomCursor == null) {
			bottomCursor=new Particle();
			bottomCursor.setSprite(sprites[30]);
			bottomCursor.setAnimation(13, -1);
		}

		bottomCursor.setPosition(ItemConfig.menuCursorPositions[introIndex][0], ItemConfig.menuCursorPositions[introIndex][1]);
		bottomCursor.updateAnimation();
		cursor.draw();
		backupActor.draw();
		bottomCursor.draw();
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
					textFont.selectPalette(1);//unselectable colour
				} else {
					textFont.selectPalette(0);
				}
				if (i == difficulty - 1 && countUnlocked(difficulty - 1) < 4 && introIndex == 4) {
					textFont.selectPalette(1);
				}
				textFont.drawString(graphics, text, 120, py + 20 * i + 2, 17);
			}
			textFont.selectPalette(0);

			setClip(0, 0, 240, 320);
			sprites[5].paintFrame(graphics, 90, 120, py - 3, 0);
			sprites[5].paintFrame(graphics, 91, 120, py + 60, 0);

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
			sprites[5].paintFrame(graphics, 57, 140, py + bonusCount * 20 + 15, 1);
		}
	}

    /**
     * Only sets `cameraMoving`; nothing else in this class reads it.
     */
    public static void setDirtyFlag() {
        cameraMoving = true;
    }

/*
 * Game-state members that Actor reads or sets: the actor type
 * filter, the flying-stage and switch tests, the helper actor's effect state and the values a
 * door or the helper leave behind when they change the screen.
 */

    /** While set, only actors whose type (script[0]) equals filteredType run their update. */
    public static boolean typeFilterActive = false;
    public static int filteredType;

    /** Number of assists; above 0 the helper actor spawns its effect next to the player. */
    public static int assistCount = 0;

    /** Set by the helper actor while it restores health or magic; effectX/Y is the spray point in screen pixels. */
    public static boolean hpEffectActive = false;
    public static boolean mpEffectActive = false;
    public static int effectX;
    public static int effectY;

    /** Global switch; actors of type 88 show when script[5] matches it (1 on, 0 off). */
    public static boolean switchOn = false;

    /** Whether the prompt of the door last entered has been shown. */
    public static boolean promptShown = false;

    /**
     * The auto-scrolling area 14 of categories 0, 1, 2, 7 and 12 (see renderFrame): the player
     * ignores tiles there and wrapping actors drift diagonally.
     */
    static boolean isFlyingStage() {
        return areaIndex == 14 && (categoryIndex == 0 || categoryIndex == 1 || categoryIndex == 2 || categoryIndex == 7 || categoryIndex == 12);
    }

    static boolean isSwitchOn() {
        return switchOn;
    }

    // Screen pixels per drift step of a shaken sprite.
    static int getScale() {
        return 1;
    }

/*
 * Co-op state read by Npc: while two players play together, enemies follow players[0] instead of
 * turning to the player (Npc.steerTowardPlayer, Npc.updateMelee state 10). Single player by
 * default.
 */

    public static boolean coopActive = false;
    public static int playerCount = 1;
    public static Actor[] players;

/*
 * Area bookkeeping that PlayerCharacter.onEnter writes when the player takes an exit: the flag of
 * the area left behind, and the event handed to the results screen after a world's last exit.
 */

    /**
     * [categoryIndex][areaIndex]: 1 once the player has left that area through an exit. 30 areas
     * per category, as many as mapObjects holds.
     */
    public static byte[][] visited = new byte[13][30];
    // event id for the results screen (2001 after the last exit of a world)
    public static int pendingEvent;
}
