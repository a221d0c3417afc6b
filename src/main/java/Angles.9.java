/*
 * Keeps shared static state for the play screen and draws several per-frame visual layers from it.
 * These layers are ambient PixelEffect particles chosen by categoryIndex, full-screen flashes, a
 * blinking border, an intro animation over a field of falling or sliding cells, a choice menu with
 * a border strip, and a script-driven dialog box with letterbox bars, icons and a typing reveal.
 * Most methods are meant to be called once per frame, and pairs such as startFlash/updateFlash2,
 * startIntro/updateIntro, setDialogActive/updateEffects and pushClip/popClip talk only through the
 * static fields. Sprite sheets are taken from the sprites array by fixed index, and player state
 * codes from 104 upward steer the intro and the cell layout.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all callers share one copy; extending AppLifecycle gives direct
 * access to its drawing, clip, key and random helpers.
 */
public class Angles extends AppLifecycle {

    public static Image image = null;

    static byte mode = 0;

    static Particle[] scanners;

    static int frameCount = 0;

    static int frameCounter = 0;

    static int cameraX = 0;

    static byte phase = 0;

    static SpriteSheet textFont = new SpriteSheet();

    static PlayerCharacter player;

    /**
     * Sheets are addressed by fixed index throughout, e.g. 19 for the intro, 21 for the cells, 9
     * and 10 for the dialog box and its icons, so those slots must be loaded before the methods
     * that read them run.
     */
    static SpriteSheet[] sprites = new SpriteSheet[88];

    public static int categoryIndex = -1;

    public static int areaIndex = 0;

    public static int originX = 0;

    public static int originY = 0;

    static Actor levelData = null;

    public static int stageCounter = 0;

    public static boolean active;

    public static int[][] areaBounds;

    public static Actor[][] mapObjects;

    public static byte[] groupCounts;

    public static short entityCount = 0;

    public static Hashtable cache = new Hashtable();

    public static short[][] mapTiles = (short[][]) null;

    public static byte[] mapData = null;

    public static int playerX = 0;

    public static int playerY = 0;

    public static Vector[] drawQueues;

    public static Actor ballSprite;
    public static Actor markerB;

    public static Actor brickSprite;

    public static int lastAreaA = -1;

    public static int hoverIndex = -1;

    public static int anchorIndex = -1;

    public static int bottomLimit = -1;

    static int cameraIndex = 0;

    static boolean cameraDone = false;

    public static Actor[] activeObjects = new Actor[10];

    public static Npc[] burstSprites;

    public static Npc[] enemyBullets;

    public static Npc[] effects;

    public static boolean burstActive = false;

    public static int burstType = -1;

    static int bufferedCount = 0;

    public static boolean dialogFlag = false;

    public static Actor[] effectFrames;

    public static int holdCount;

    public static int killCount2 = 0;

    public static Particle[] monsters;

    static byte difficulty2 = 0;

    static byte dialogEffectSlot = 1;

    static byte menuPage = 0;

    /**
     * Holds one PixelEffect per slot, with the length taken from the inherited static aiMode
     * through a null cast, which is legal because static access ignores the reference; slot
     * difficulty2 holds the ambient effect and slot dialogEffectSlot the dialog one.
     */
    static PixelEffect[] effects2 = new PixelEffect[((Angles) (null)).aiMode];

    static int frameTicks = 0;

    static boolean inDialog = false;

    static int flashTimer;

    static boolean flashing;

    static int battleCounter;

    static boolean blinking;

    static boolean menuOpen;

    static Particle introSprite;

    static int bounceDir = 1;

    static boolean introPending;

    static int bounceCount;

    static boolean inEnding = false;

    static byte tickCounter = 0;

    static int rowCount;

    static boolean scoreBonusGiven;

    // per cell: x, y, speed, frame
    static int[][][] cellData = new int[10][10][4];

    static Particle cursorTarget;

    static boolean cursorReady;

    static int clipX;

    static int clipY;

    static int clipW;

    /**
     * Holds the saved clip height: pushClip writes it and popClip restores from it.
     */
    static int cameraOffset;

    static boolean dragging = false;

    static boolean dropped = false;

    static int hintIndex = -1;

    public static boolean choiceMatrix;

    public static int choiceRow;

    public static int choiceColumn;

    public static int choiceCount;

    public static boolean choiceConfirmed;

    public static int choiceOffset;

    public static int eventY;

    public static Particle choiceMenu;

    public static int eventCode;

    public static int eventValue;

    public static boolean eventPending = false;

    public static int eventSlot = -1;

    public static int pageCol = 0;

    public static int charIndex = 0;

    public static boolean holdFlag = false;

    public static int dialogIndex = 0;

    /**
     * holdKeys[0] selects the text mode handled in updateTextState, and holdKeys[2] is the last
     * page index currentIndex may reach before the text is closed.
     */
    public static short[] holdKeys = new short[4];

    public static int currentIndex = -1;

    public static String currentText2 = "";

    static Particle dialogUpSprite;

    static Particle allyActor;

    /**
     * Icon codes for the upper and lower dialog icons: a value v draws ItemConfig.iconIds[|v| -
     * 1], a negative value also tiles the icon frame, and 0 only logs a message.
     */
    static int[] arrowTimers = new int[]{0, 0};

    static boolean textRevealed = false;

    static int revealedChars = 0;

    static int roundTimer = 0;

    static int roundIndex = 0;

    static boolean isScrolling = false;

    static String currentText = "";

    static boolean busy = false;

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
            monsters[index].advance();
            monsters[index].draw();
        }
    }

    public static void drawBottomBar() {
        // Paints a 240x40 strip in color 0 along the bottom of the 240x320 screen, from y 280 to
        // 320.
        fillColorRect(0, 280, 240, 40, 0);
    }

    /**
     * Builds the ambient effect in slot difficulty2 with ten groups sized by categoryIndex; for
     * category 4 only groups 0, 3, 6 and 9 get size 1, and categories with no case leave every
     * group at 0. It must run before updateEffects or setEffectsRunning touch that slot.
     */
    static void setupMainEffect() {
        int count = 10;
        effects2[difficulty2] = new PixelEffect();
        effects2[difficulty2].allocateGroups(count);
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
            effects2[difficulty2].setGroupSize(index, kind);
        }
    }

    /**
     * Called every frame. In dialog, both dialog groups jump to one new random point inside the
     * 120x160 area past originX/originY. Otherwise one of the ten ambient elements is placed and
     * laid out again, and the chosen element changes every 20 ticks.
     */
    static void updateEffects() {
        if (inDialog) {
            int x = AppLifecycle.randomInt(120) + originX;
            int y = AppLifecycle.randomInt(160) + originY;
            effects2[dialogEffectSlot].moveGroup(0, x, y);
            effects2[dialogEffectSlot].moveGroup(1, x, y);
            effects2[dialogEffectSlot].updateAndDraw();
            effects2[dialogEffectSlot].drawOverlay();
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
            effects2[difficulty2].setElementPosition(slot, px, py, 0, flipped);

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
            effects2[difficulty2].arrangeLine(slot, left, top, right, bottom, sprites[spacing], frame, lineLen);
            effects2[difficulty2].updateAndDraw();
            effects2[difficulty2].drawOverlay();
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
                effects2[dialogEffectSlot] = new PixelEffect();
                effects2[dialogEffectSlot].allocateGroups(2);
                effects2[dialogEffectSlot].setGroupSize(0, 1);
                effects2[dialogEffectSlot].setGroupSize(1, 1);
                // Both groups start at the same random point; group 0 is flipped and uses frame 3,
                // group 1 is not and uses frame 2.
                effects2[dialogEffectSlot].setElementPosition(0, x, y, 0, true);
                effects2[dialogEffectSlot].setElementPosition(1, x, y, 0, false);
                effects2[dialogEffectSlot].resetElements(0, sprites[1 + sumFrameCounts(7)], 3, -1);
                effects2[dialogEffectSlot].resetElements(1, sprites[1 + sumFrameCounts(7)], 2, -1);
            }
        } else {
            effects2[dialogEffectSlot] = null;
        }
    }

    /**
     * Applies one of two update calls to whichever effect is current: the dialog slot while
     * inDialog, otherwise slot difficulty2. Only the dialog slot is null-checked, because
     * setDialogActive may leave it empty.
     */
    static void setEffectsRunning(boolean running) {
        if (running) {
            if (inDialog) {
                if (effects2[dialogEffectSlot] != null) {
                    effects2[dialogEffectSlot].updateOverlayElements();
                }
            } else {
                effects2[difficulty2].updateOverlayElements();
            }
        } else if (inDialog) {
            if (effects2[dialogEffectSlot] != null) {
                effects2[dialogEffectSlot].updateElements();
            }
        } else {
            effects2[difficulty2].updateElements();
        }
    }

    /**
     * flashing clears on the call that finds flashTimer already below zero. The colour alternates
     * by flashTimer % 4, two frames black for remainders 2 and 3 and two white otherwise; Java
     * keeps the dividend's sign, so negative counts always give white.
     */
    static void updateFlash2() {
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
     * Uses the same countdown as updateFlash2 but on battleCounter, drawing a 5-pixel border of
     * nested rectangles, each inset one pixel (the last at 4,4 sized 232x312). It is red for
     * remainders 2 and 3 and blue otherwise, and the previous colour is restored so later drawing
     * is unaffected.
     */
    static void drawBlinkFrame() {
        if (battleCounter-- < 0) {
            blinking = false;
        }
        int savedColor = AppLifecycle.getColor();
        if (battleCounter % 4 > 1) {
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
        introSprite.setSheet(sprites[19]);
        introSprite.setAnim(0, 1);
        introSprite.setSpeed(1);
        initCells();
        setWaiting(true);
    }


    /**
     * While the intro particle exists it is drawn at 120,160. When its animation ends, the
     * particle and palette 0 of sheet 19 are released, and the player moves from state 104 to 105
     * (also clearing waiting) or from 107 to 108. After that, introPending paints a still frame of
     * sheet 19 that shakes and settles.
     */
    static void updateIntro() {
        if (introSprite != null) {
            introSprite.advance();
            introSprite.setPosition(120, 160);
            introSprite.draw();
            if (introSprite.isFinished()) {
                introSprite = null;
                sprites[19].freePalette(0);
                if (player.state == 104) {
                    player.waiting = false;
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
     * True only while player.power is at least 100 and killCount2 is still below 100.
     */
    static boolean isScoreReady() {
        boolean ready = false;
        if (player.power >= 100 && killCount2 < 100) {
            ready = true;
        }

        return ready;
    }

    static void setTransitioning(boolean transitioning) {
        cursorReady = transitioning;
    }

    /**
     * Places a particle from sheet 22 at the player's position; animateTransition advances it and
     * updateTransition2 draws it, kept apart so the caller decides their order within a frame.
     */
    static void startTransition2() {
        cursorTarget = new Particle();
        cursorTarget.setSheet(sprites[22]);
        cursorTarget.setAnim(0, 1);
        cursorTarget.setPosition(player.posX, player.posY);
    }

    /**
     * Once the animation finishes, the particle is dropped, cursorReady is cleared and palette 0
     * of sheets 22, 21, 17 and 3 is freed.
     */
    static void updateTransition2() {
        if (cursorTarget != null) {
            cursorTarget.draw();
            if (cursorTarget.isFinished()) {
                cursorTarget = null;
                setTransitioning(false);
                sprites[22].freePalette(0);
                sprites[21].freePalette(0);
                sprites[17].freePalette(0);
                sprites[3].freePalette(0);
            }
        }
    }

    static void animateTransition() {
        if (cursorTarget != null) {
            cursorTarget.advance();
        }
    }

    /**
     * Clips to a square centred on cursorTarget whose half-side is ItemConfig.hitRadii for its
     * direction; e.g. radius 20 at (100,150) gives a clip at (80,130) sized 40x40. cursorTarget
     * must be non-null, and a popClip must follow.
     */
    static void setClipToSprite() {
        int direction = cursorTarget.getDirection();
        pushClip(cursorTarget.posX - ItemConfig.hitRadii[direction], cursorTarget.posY - ItemConfig.hitRadii[direction], ItemConfig.hitRadii[direction] << 1,
                ItemConfig.hitRadii[direction] << 1);
    }

    // Saves the current clip and sets a new one
    static void pushClip(int x, int y, int w, int h) {
        // Only one level is saved, so a second pushClip before popClip overwrites the clip that
        // popClip would restore.
        clipX = AppLifecycle.getClipX();
        clipY = AppLifecycle.getClipY();
        clipW = AppLifecycle.getClipW();
        cameraOffset = AppLifecycle.getClipH();
        AppLifecycle.setClip(x, y, w, h);
    }

    /**
     * Restores the clip saved by the most recent pushClip.
     */
    static void popClip() {
        AppLifecycle.setClip(clipX, clipY, clipW, cameraOffset);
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
            choiceMenu.setSheet(sprites[7]);
            switch (choiceLayout) {
                case 1:
                    choiceRow = 0;
                    choiceMenu.setPosition(100, 0);
                    choiceMenu.setAnim(0, -1);
                    eventCode = (0 + 0);
                    eventValue = 0 + 0;
                    break;
                case 2:
                    choiceRow = 3;
                    choiceMenu.setPosition(100, 0 + 240 - 0);
                    choiceMenu.setAnim(9, -1);
                    eventCode = 0 + 0;
                    // The bottom strip sits at y 242, two pixels below the menu's y 240.
                    eventValue = 0 + 240 + 2;
                    break;
                case 3:
                    choiceRow = 1;
                    choiceMenu.setPosition(0, 0 + 120);
                    choiceMenu.setAnim(3, -1);
                    eventCode = (0 + 0);
                    eventValue = 0 + 0;
                    break;
                case 4:
                    choiceRow = 2;
                    choiceMenu.setPosition(0 + 200, 0 + 120);
                    choiceMenu.setAnim(6, -1);
                    eventCode = 0 + 200 + 2;
                    eventValue = 0 + 0;
                    break;
                case 5:
                    choiceRow = 4;
                    choiceMenu.setPosition(100, 140);
                    choiceMenu.setAnim(12, -1);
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
            choiceMenu.advance();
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
                    if (choiceMenu.getFrame() == choiceRow * 3 + 1 && choiceMenu.isFinished()) {
                        choiceMenu.setAnim(choiceRow * 3, -1);
                    }
                    break;

                case 1:
                    // Confirm starts from idle, or restarts from confirm when choiceConfirmed is
                    // set, and plays once; row 2 plays 7 and row 4 plays 14. The menu then closes
                    // itself when it ends.
                    if (choiceMenu.getFrame() == choiceRow * 3 || choiceConfirmed && choiceMenu.getFrame() == choiceRow * 3 + 1) {
                        if (choiceRow == 4) {
                            choiceMenu.setAnim(choiceRow * 3 + 1 + 1, 1);
                        } else {
                            choiceMenu.setAnim(choiceRow * 3 + 1, 1);
                        }
                    }
                    if (choiceMenu.isFinished()) {
                        resetChoiceMenu();
                    }
                    break;

                case 2:
                    // Cancel starts only from idle; row 2 plays 8 and row 4 plays 15.
                    if (choiceMenu.getFrame() == choiceRow * 3) {
                        if (choiceRow == 4) {
                            choiceMenu.setAnim(choiceRow * 3 + 2 + 1, 1);
                        } else {
                            choiceMenu.setAnim(choiceRow * 3 + 2, 1);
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
        mapTiles = (short[][]) null;
        mapData = null;
        dialogIndex = 0;
        holdKeys = new short[4];
        currentIndex = -1;
        currentText2 = "";
        arrowTimers = new int[]{0, 0};
        textRevealed = false;
        revealedChars = 0;
        roundTimer = 0;
    }

    // Slides the black bars at the top and bottom of the screen in or out
    static void drawTextPanel() {
        if (eventPending) {
            // Bars grow 5 pixels a frame up to 40 while an event is pending, taking eight frames,
            // and then shrink 10 a frame, e.g. 40, 30, 20, 10, 0.
            if (dialogIndex < 40) {
                dialogIndex += 5;
            } else {
                dialogIndex = 40;
            }
        } else if (dialogIndex > 0) {
            dialogIndex -= 10;
        } else {
            dialogIndex = 0;
        }
        AppLifecycle.setColor(0);
        AppLifecycle.fillRect(0, 320 - dialogIndex, 240, dialogIndex);
        AppLifecycle.fillRect(0, 0, 240, dialogIndex);
    }

    /**
     * Reuses the two icon particles when they exist and puts both on sheet 9 with animation -1, so
     * the getFrame() >= 0 checks in updateDialogText skip them until an animation is set.
     */
    public static void initDialogIcons() {
        if (dialogUpSprite == null) {
            dialogUpSprite = new Particle();
        }
        dialogUpSprite.setSheet(sprites[9]);
        dialogUpSprite.setAnim(-1, -1);
        if (allyActor == null) {
            allyActor = new Particle();
        }
        allyActor.setSheet(sprites[9]);
        allyActor.setAnim(-1, -1);
    }

    /**
     * Dispatches on the mode in holdKeys[0], and nothing runs while currentIndex is -1. Modes 0
     * and 1 turn the page on key 5 and send the closing command once currentIndex passes
     * holdKeys[2].
     */
    public static void updateTextState() {
        if (currentIndex == -1) {
            return;
        }
        switch (holdKeys[0]) {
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
                        if (currentIndex <= holdKeys[2]) {
                            // The command carries the mode at index 4, the new page at 5 and the
                            // last page at 6; when the pages run out, mode and page are both sent
                            // as -1.
                            applyScriptCommand(new short[]{0, 0, 0, 0, ((short) 1), (short) currentIndex, (short) (holdKeys[2]), 0});
                        } else {
                            applyScriptCommand(new short[]{0, 0, 0, 0, -((char) 1), -((char) 1), 0, 0});
                        }
                    }
                }
                break;

            case 2:
                updateTextScroll();
                break;

            case 3:
                AppLifecycle.setScrollPos(currentIndex);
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
                if (currentIndex <= holdKeys[2]) {
                    applyScriptCommand(new short[]{0, 0, 0, 0, ((short) 0), (short) currentIndex, holdKeys[2], 0});
                } else {
                    applyScriptCommand(new short[]{0, 0, 0, 0, -((char) 1), -((char) 1), 0, 0});
                }
            } else if (AppLifecycle.isKeyPressed(1)) {
                roundTimer--;
            } else if (AppLifecycle.isKeyPressed(2)) {
                roundTimer++;
            }
        } else if (AppLifecycle.isKeyPressed(5)) {
            revealedChars = currentText2.length();
            textRevealed = true;
        } else if (revealedChars < currentText2.length()) {
            revealedChars += AppLifecycle.randomRange(1, 4);
        } else {
            textRevealed = true;
        }
        int iconIdx = dialogUpSprite.getFrame();
        if (iconIdx >= 0) {
            int[] pos = new int[4];
            dialogUpSprite.advance();
            // The icon position is the current animation's frame rect, moved to the screen centre
            // 120,160 and then to the group vertex for this animation and direction.
            dialogUpSprite.sheet.getFrameRect(dialogUpSprite.getAnimIndex(), 0, pos, 0);
            pos[0] += 120;
            pos[1] += 160;
            pos[0] += dialogUpSprite.sheet.getGroupVertexX(iconIdx, dialogUpSprite.getDirection());
            pos[1] += dialogUpSprite.sheet.getGroupVertexY(iconIdx, dialogUpSprite.getDirection());
            if (arrowTimers[0] == 0) {
                AppLifecycle.logMessage("dialog up icon is not exist, plz check");
            } else if (arrowTimers[0] > 0) {
                sprites[10].paintFrame(AppLifecycle.graphics, ItemConfig.iconIds[arrowTimers[0] - 1], pos[0] + 59, pos[1], 1);
            } else if (arrowTimers[0] < 0) {
                sprites[10].paintFrame(AppLifecycle.graphics, ItemConfig.iconIds[-arrowTimers[0] - 1], pos[0] + 59, pos[1], 1);
                drawTiledRect(pos[0], pos[1], pos[2], pos[3]);
            }
            // When its animation ends, the upper icon switches to animation 8, except after 3 or
            // 5, which hide it.
            if (dialogUpSprite.isFinished()) {
                if (iconIdx != 3 && iconIdx != 5) {
                    dialogUpSprite.setAnim(8, -1);
                } else {
                    dialogUpSprite.setAnim(-1, -1);
                }
            }
            dialogUpSprite.draw();
        }
        int iconIdx2 = allyActor.getFrame();
        if (iconIdx2 >= 0) {
            int[] pos = new int[4];
            allyActor.advance();
            allyActor.sheet.getFrameRect(allyActor.getAnimIndex(), 0, pos, 0);
            pos[0] += 120;
            pos[1] += 160;
            pos[0] += allyActor.sheet.getGroupVertexX(iconIdx2, allyActor.getDirection());
            pos[1] += allyActor.sheet.getGroupVertexY(iconIdx2, allyActor.getDirection());
            if (arrowTimers[1] == 0) {
                AppLifecycle.logMessage("dialog down icon is not exist, plz check");
            } else if (arrowTimers[1] > 0) {
                sprites[10].paintFrame(AppLifecycle.graphics, ItemConfig.iconIds[arrowTimers[1] - 1], pos[0], pos[1], 0);
            } else if (arrowTimers[1] < 0) {
                sprites[10].paintFrame(AppLifecycle.graphics, ItemConfig.iconIds[-arrowTimers[1] - 1], pos[0], pos[1], 0);
                drawTiledRect(pos[0], pos[1], pos[2], pos[3]);
            }
            // The lower icon hides after animation 1 and otherwise switches to animation 9.
            if (allyActor.isFinished()) {
                if (iconIdx2 == 1) {
                    allyActor.setAnim(-1, -1);
                } else {
                    allyActor.setAnim(9, -1);
                }
            }
            allyActor.draw();
        }
        // The text box shows only while at least one icon is active, and its frame rect centred at
        // 120,160 bounds the wrapped text.
        if (dialogUpSprite.getFrame() >= 0 || allyActor.getFrame() >= 0) {
            int[] pos = new int[4];
            sprites[9].getFrameRect(0, 0, pos, 0);
            sprites[9].paintFrame(AppLifecycle.graphics, 0, 120, 160, 0);
            pos[0] += 120;
            pos[1] += 160;
            // After a random step revealedChars can pass the text length by up to 3, so the cut is
            // clamped to the length.
            int cut = AppLifecycle.min(currentText2.length(), revealedChars);
            String visible = currentText2.substring(0, cut);
            // never stop the reveal right after an escape character
            if (visible.length() > 0 && visible.charAt(visible.length() - 1) == '\\') {
                cut++;
                revealedChars = cut;
                visible = currentText2.substring(0, cut);
            }
            // lines[0] is read as the wrapped line count, and lineH as how many lines fit in the
            // box height.
            short[] lines = textFont.wrapText(visible, pos[2], pos[3]);
            int lineH = pos[3] / textFont.getLineHeight();
            if (!textRevealed) {
                roundTimer = lines[0] - lineH;
            }
            if (roundTimer > lines[0] - lineH) {
                roundTimer = lines[0] - lineH;
            }
            if (roundTimer < 0) {
                roundTimer = 0;
            }
            textFont.selectPalette(0);
            textFont.drawWrappedLines(AppLifecycle.graphics, visible, lines, pos[0], pos[1], roundTimer, lineH, 20);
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
        roundIndex = 0;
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
        roundIndex = 0;
        isScrolling = false;
        busy = false;
    }
}
