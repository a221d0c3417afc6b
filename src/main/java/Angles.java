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
    static Entity focusEntity = null;
    /**
     * Set by setScreen on entering screen 3, from the screen recorded in menuId: 0 from screen 1,
     * 1 from screens 10 or 25, 2 from screen 7; any other source leaves it unchanged.
     */
    static byte screenOrigin = 0;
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
    private static int cursor2;
    /**
     * Set to 1 only by setMenuMode when switching to mode 0 outside demo mode, otherwise 0.
     */
    private static int hintVisible;
    /**
     * Menu cursor animation: state 12 is the idle state in which input is accepted, 13 and 14 are
     * the moves started by keys 3 and 4, and updateMenu puts it back to 12 once a move finishes.
     */
    static Particle hintSprite;
    static int currentScreen = -1;
    static Particle[] particles;
    static int particleCount = 0;
    static int frameCounter = 0;
    static int fallFrame = 0;
    static int comboCount = 0;
    static int hintIndex = -1;
    static boolean hasPurchased = false;
    static short[][] levelGrid = (short[][]) null;
    static int scrollTimer = 0;
    static int arrowTick = 0;
    static byte holdFlag = 0;
    static byte menuPage = -1;
    static Particle menuSprite;
    static int bounceCount = 0;
    static Particle introSprite;
    static Particle cursorTarget;
    static Particle bottomCursor;
    static Particle activePanel;
    static Particle cursorSprite;
    static boolean dragging;
    static int[][] gridMap;
    static byte[][] slotFlags = {new byte[21], new byte[4], new byte[21], new byte[16], new byte[30], new byte[16],
            new byte[22]};
    static int[] actionButtons;
    static int buttonY;
    public static int pendingAction = -1;
    static int grabbedItem = -1;
    static Particle infoSprite;
    static SpriteSheet textFont = new SpriteSheet();
    static Particle bgImageLayer;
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
    static Entity playerEntity;
    static Layer currentLayer;
    static SpriteSheet[] sprites = new SpriteSheet[88];
    public static byte[][] tileFlags;
    public static byte[][] tileTypes;
    public static byte[][] tileEvents;
    static boolean busy = false;
    public static int categoryIndex = -1;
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
    static Entity boss = null;
    public static byte stageType;
    public static int playerX = 0;
    public static int playerY = 0;
    public static boolean isModal;
    public static int[][] spawnPoints;
    public static Entity[][] entityGrid;
    public static byte[] entityFlags;
    public static short objectCount = 0;
    public static Hashtable objectTable = new Hashtable<>();
    public static short[][] mapTiles = (short[][]) null;
    public static byte[] mapData = null;
    public static int scrollPosX = 0;
    public static int scrollPosY = 0;
    public static Vector[] drawQueues;
    public static Entity leaderEntity;
    public static Entity partnerEntity;
    public static Entity rivalEntity;
    public static int lastAreaA = -1;
    public static int lastAreaB = -1;
    public static int targetEntityX = -1;
    public static int lockedCameraY = -1;
    static int cursorCooldown = 0;
    static boolean cameraMoving = false;
    public static Entity[] entitySlots = new Entity[10];
    public static Layer[] backLayers;
    public static Layer[] midLayers;
    public static Layer[] frontLayers;
    public static boolean cameraLocked = false;
    public static int decayCooldown = -1;
    static int dialogWaitTimer = 0;
    public static boolean cameraDebt = false;
    public static Entity[] enemies;
    public static Entity[] allies;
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
    public static int killCount = 0;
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
    /**
     * One PixelEffect per slot: effectSlotCount (2) sizes the array, and effectSlotMain and
     * effectSlotSub (0 and 1) index it.
     */
    static PixelEffect[] effects = new PixelEffect[effectSlotCount];
    static int freeIndex = 0;
    static boolean loadBg = false;
    static int bounceDir;
    static boolean cursorReady;
    static int cursorStep;
    static boolean fadeToStage1;
    static boolean scoreBonusGiven;
    static Particle dialogSprite;
    static int renderMode = 1;
    static boolean inDialog;
    static int dialogTimer;
    static boolean dialogClosing = false;
    static byte dialogEffectSlot;
    static int menuPageChangeCount;
    static boolean rivalFlag;
    static int[][][] cellBounds = new int[10][10][4];
    static Particle bgLayerSprite;
    static boolean dropped;
    static int clipX;
    static int clipY;
    static int clipW;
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
    public static int currentIndex;
    public static Particle tabSprite;
    public static int cursorCounter;
    public static int cursorCounterMax;
    public static boolean shaking = false;
    public static int shakeTarget = -1;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static boolean shakeDone = false;
    public static int shakeTimer = 0;
    public static short[] holdKeys = new short[4];
    public static int crownCooldown = -1;
    public static String statusText = "";
    static Particle arrowLeft;
    static Particle arrowRight;
    static int[] bounceOffsets = {0, 0};
    static boolean arrowVisible = false;
    static int arrowTimer = 0;
    static int progress2 = 0;
    static int loadProgress = 0;
    static boolean loadDone = false;
    static String loadText = "";
    static boolean introActive = false;
    static int introFadeCount = 0;
    static short titleFrame = -1;
    static short subtitleFrame = -1;
    static short logoFrame = -1;
    static short bannerFrame = -1;
    static short footerFrame = -1;
    static int bannerTimer = 0;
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
     * Refers to the same array as GameData.stageLayouts, so changes made through either name are
     * seen by both.
     */
    static byte[][][] stageTables = GameData.stageLayouts;
    static int stageIndex = 0;
    private static short saveChecksum = 0;
    public static int killCount2;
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
     * Index into GameData.itemIds for the item that shop entry 4 passes to setPendingTarget.
     */
    static int itemIndex = 0;
    static boolean itemChosen = false;
    private static int typewriterTimer = 0;
    private static boolean typewriterDone = false;

    /**
     * Runs once per frame: clears the screen, then hands the frame to the routine for screenId.
     * Screens 5 and 10 share updateMenu, and 8 and 9 share updateShop2, so each pair differs only
     * through state such as menuMode; ids without a case, such as 17 or 22, leave just the cleared
     * screen.
     */
    void update() throws Exception {
        clearScreen();
        switch (screenId) {
            case 0:
                updateLogo();
                break;
            case 1:
                updateConfirmDialog();
                break;
            case 2:
                updateSequence();
                break;
            case 3:
                updateGameScreen();
                break;
            case 4:
                updateSplash();
                break;
            case 5:
                updateMenu();
                break;
            case 6:
                loadGameResources();
                break;
            case 7:
                updatePopup();
                break;
            case 8:
                updateShop2();
                break;
            case 9:
                updateShop2();
                break;
            case 10:
                updateMenu();
                break;
            case 11:
                updateShop();
                break;
            case 12:
                drawOptionsScreen();
                break;
            case 13:
                drawLoadScreen();
                break;
            case 14:
                updateMenuSelection();
                break;
            case 15:
                drawInfoScreen();
                break;
            case 16:
                runLoadingSteps();
                break;
            case 20:
                updateSettings();
                break;
            case 21:
                updateResults();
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
        int v20 = 160;
        
        String str = getText(266);
        textFont.drawString(graphics, str, 120, v20, 3);
        drawButtonLabels(230, 231);
        if (isPressed(18) || isPressed(5)) {
            // The catch branch runs the same save-and-finish calls, so the data is written and the
            // screen finished even when the platform request throws.
            try {
                MainMidlet.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
            } catch (Exception e) {
                saveRpay();
                saveRagnarok();
                AppLifecycle.finishScreen();
            }
            saveRpay();
            saveRagnarok();
            AppLifecycle.finishScreen();            
        } else if (isPressed(19)) {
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
            int v20 = 160;
        
            String str = getText(265);
            textFont.drawString(graphics, str, 120, v20, 3);
            drawButtonLabels(230, 5);
            if (isPressed(18) || isPressed(5)) {
                try {
                    MainMidlet.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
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
            } else if (isPressed(19)) {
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
            int v20 = 160;
        
            String str = getText(264);
            textFont.drawString(graphics, str, 120, v20, 17);
            drawButtonLabels(230, 231);
            if (isPressed(18) || isPressed(5)) {
                hasSaveData = true;
            } else if (isPressed(19)) {
                setMenuMode(prevMenuMode);
                setScreen(menuId);
            }
        }
    }

    /**
     * Same two-frame pattern, using pauseFlag. On the frame after confirming, focusSprite's state
     * is saved along with saveRpay and saveRagnarok, but only when it exists and categoryIndex is
     * 1. Then the pending target is cleared to -1, the menu hint sprite goes back to idle state
     * 12, screen 3 is entered and the flag is reset for the next use.
     */
    public static void showContinue() {
        if (pauseFlag) {
            if (focusSprite != null && categoryIndex == 1) {
                focusSprite.saveState();
                saveRpay();
                saveRagnarok();
            }
            setPendingTarget(-1, 0, -1, -1);
            hintSprite.setState(12, -1);
            setScreen(3);
            pauseFlag = false;
        } else if (!pauseFlag) {
            int v20 = 160;
        
            String str = getText(267);
            textFont.drawString(graphics, str, 120, v20, 17);
            drawButtonLabels(230, 231);
            if (isPressed(18) || isPressed(5)) {
                pauseFlag = true;
            } else if (isPressed(19)) {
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
        screenTicks = 0;

        // The menu opens with its cursor on row 1 only in mode 0 outside demo mode, since demo
        // mode skips that row; otherwise it starts on row 0.
        if (screenId == 5 && menuMode == 0 && !demoMode) {
            cursor2 = 1;
        } else {
            cursor2 = 0;
        }

        menuTimer = 0;
        hasPurchased = false;

        if (screenId == 7) {
            updateSprite(5, 0, 0);
            updateSprite(27, 0, 0);
            updateSprite(11, 0, 0);
        } else if (screenId == 3) {
            // menuId now holds the screen just left (or an earlier one if that was 3 or 6), so
            // screenOrigin records which screen led here.
            if (menuId == 1) {
                screenOrigin = 0;
            } else if (menuId == 10 || menuId == 25) {
                screenOrigin = 1;
            } else if (menuId == 7) {
                screenOrigin = 2;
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
     * moves cursor2 on key presses, dispatches the chosen GameData.menuLayouts entry and wraps
     * cursor2 at the end of the frame.
     */
    public static void updateMenu() {
        switch (menuMode) {
            case 0: {
                sprites[4].paintFrame(graphics, 0, 0, 0, 0);
                // A finished move animation is reset to idle state 12 before being advanced and
                // animated; the row label is drawn only while idle, so it is hidden during a move.
                if (hintSprite.isDone()) {
                    hintSprite.setState(12, -1);
                }

                hintSprite.advance();
                hintSprite.updateAnim();
                if (hintSprite.getState() == 12) {
                    // GameData.rowTable maps the cursor row to the frame of sprite sheet 5 drawn
                    // at 120, 302.
                    int animIndex = GameData.rowTable[cursor2];
                    sprites[5].paintFrame(graphics, animIndex, 120, 302, 0);
                }

                updateHudAt(0, 255);
                // Keys are ignored unless the hint sprite is idle, so one press moves one row and
                // further presses wait until the move animation ends.
                if (isPressed(3) && hintSprite.getState() == 12) {
                    cursor2--;
                    // Demo mode skips row 1: from row 2, key 3 gives 1 and then 0. From row 0 the
                    // value becomes -1, the check does not apply, and the wrap below turns it into
                    // the last row.
                    if (demoMode && cursor2 == 1) {
                        cursor2--;
                    }

                    hintSprite.setState(13, 1);
                } else if (isPressed(4) && hintSprite.getState() == 12) {
                    cursor2++;
                    if (demoMode && cursor2 == 1) {
                        cursor2++;
                    }

                    hintSprite.setState(14, 1);
                } else if (isPressed(5) && hintSprite.getState() == 12) {
                    // The row's layout entry, not its position, picks the action, so reordering
                    // GameData.menuLayouts[0] reorders the menu without touching this switch.
                    int cat = GameData.menuLayouts[menuMode][cursor2];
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
                                int level = saveBytes[88] & 0xFF | (saveBytes[89] << 8 & 0xFF00);
                                // For example, bytes 0x2C and 0x01 at 88 and 89 give 300; the 0xFF
                                // and 0xFF00 masks stop negative bytes from sign-extending, so
                                // each value ranges from 0 to 65535.
                                int cat2 = saveBytes[90] & 0xFF | (saveBytes[91] << 8 & 0xFF00);
                                // This local subMode shadows the static field, so the saved sub
                                // mode goes only to setPendingTarget, and the field keeps the
                                // value setScreen gives it.
                                byte subMode = saveBytes[87];
                                byte saveCat = saveBytes[86];
                                // The level and cat2 values are kept only for saved category 1;
                                // any other category continues with -1, -1 and sub mode 0.
                                if (saveCat != 1) {
                                    level = -1;
                                    cat2 = -1;
                                    subMode = 0;
                                }
                                setPendingTarget(saveCat, subMode, level, cat2);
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
                cursor2 = (cursor2 + GameData.menuLayouts[menuMode].length) % GameData.menuLayouts[menuMode].length;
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
                for(int i = 0; i < GameData.menuLayouts[1].length; ++i) {
                    if (i == cursor2) {
                        textFont.selectPalette(1);
                    } else {
                        textFont.selectPalette(0);
                    }

                    String menuText = getText(GameData.menuLayouts[1][i]);
                    textFont.drawString(graphics, menuText, 120, drawY, 17);
                    drawY += textFont.getTextBlockHeight(2);
                    if (textFont.getActivePalette() != 0) {
                        textFont.selectPalette(0);
                    }
                }

                drawButtonLabels(230, 231);
                if (isPressed(1)) {
                    cursor2--;
                } else if (isPressed(2)) {
                    cursor2++;
                } else if (isPressed(18) || isPressed(5)) {
                    // Actions 2, 3, 4 and 9 call setMenuMode(1) first, so prevMenuMode also
                    // becomes 1 and a back action that restores it lands in this list; actions 10
                    // and 21 set currentScreen before opening screen 13.
                    switch (GameData.menuLayouts[menuMode][cursor2]) {
                        case 1:
                            setScreen(6);
                            freshStart = false;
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
                            currentScreen = GameData.menuLayouts[2][1];
                            setScreen(13);
                            break;
                        case 21:
                            currentScreen = 2;
                            setScreen(13);
                    }
                } else if (isPressed(19)) {
                    setScreen(6);
                    freshStart = false;
                }

                cursor2 = (cursor2 + GameData.menuLayouts[menuMode].length) % GameData.menuLayouts[menuMode].length;
            }
        }

    }

    /**
     * Per-frame handler for screen 11: draws the list, the highlight for cursor2 and the button
     * labels, and takes input only while the cursor particle is in one of its rest states.
     */
    static void updateShop() {
        drawBackdrop();
        sprites[5].paintFrame(graphics, 36, 0, 0, 0);
        cursor.updateAnim();
        int hOffset = 0;
        // Row 4's highlight sits 20 pixels further right, and each row is 30 pixels below the
        // last, so row 2 is drawn at x 80, y 165 and row 4 at x 100, y 225.
        if (cursor2 == 4) {
            hOffset = 20;
        }

        sprites[5].paintFrame(graphics, 57, 80 + hOffset, 105 + cursor2 * 30, 1);
        drawButtonLabels(230, 231);
        // Outside the rest states 2, 4, 6, 8 and 10, a finished animation is moved to the next
        // state number, so an in-between state plays once before input resumes.
        if (cursor.getState() == 2 || cursor.getState() == 4 || cursor.getState() == 10 || cursor.getState() == 8 || cursor.getState() == 6) {
            if (isPressed(1)) {
                cursor2--;
            } else if (isPressed(2)) {
                cursor2++;
            } else if (isPressed(5) || isPressed(18)) {
                // The chosen row's entry in GameData.menuLayouts[2] is kept in currentScreen and
                // decides the target: 0 opens screen 12, 1 and 2 open 13 (2 also calls
                // showMessage), 3 opens 21, and 4 loads the item at itemIndex through screen 6.
                currentScreen = GameData.menuLayouts[2][cursor2];
                switch (currentScreen) {
                    case 0:
                        setScreen(12);
                        break;
                    case 1:
                        setScreen(13);
                        break;
                    case 2:
                        setScreen(13);
                        AppLifecycle.showMessage("/34", 2);
                        break;
                    case 3:
                        setScreen(21);
                        break;
                    case 4:
                        setPendingTarget(GameData.itemIds[itemIndex], 0, -1, -1);
                        setScreen(6);
                }
            } else if (isPressed(19)) {
                // Back goes to screen 21, the same target as entry 3.
                setScreen(21);
            }
        } else if (cursor.isDone()) {
            cursor.setState(cursor.getState() + 1, -1);
        }

        cursor.advance();
        // The particle advances every frame whether or not input was handled, and cursor2 then
        // wraps over the length of menuLayouts[2] the same way as in updateMenu.
        cursor2 = (cursor2 + GameData.menuLayouts[2].length) % GameData.menuLayouts[2].length;
    }

}
