/*
 * Holds the game's shared static state (sprite sheets, tile layers, camera origin, actors, draw
 * queues) and the routines that load, draw and release it. Level setup goes through initLevel: it
 * sizes the viewport, loads the tile layers from the level archive and turns the map-object
 * records into actors. loadSprite fills the sprites array from an open archive, and rebuildSprites
 * and releaseResources free palettes or drop sheets again. Each frame renderFrame draws the pause
 * panel, advances shake, effects and scene objects, paints the area backdrop and flushes the six
 * draw queues, then runs overlays and key handling. Camera values are kept in fixed point through
 * AppLifecycle.toFixed and turned back into pixels with toPixel.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Only hideNotify is an instance member. Every other member is static, so all callers share one
 * copy of the game state.
 */
public class Angles extends AppLifecycle {
    /**
     * Allocated at 240x320 on first use by renderFrame while hasBackImage is set, and kept after
     * that.
     */
    public static Image backImage = null;
    static byte mode = 0;
    static int frameCounter = 0;
    static short tileGrid[][] = null;
    static int animFrame = 0;
    static int count = 0;
    static byte fadeTarget = -1;
    static Particle cursorSprite;
    static Particle backupActor;
    static Particle bottomCursor;
    static int gridMap[][];
    static int freeIndexes[];
    static int layer;
    public static int currentLevel = -1;
    static int lastButton = -1;
    static Particle backPanel;
    static SpriteSheet textFont = new SpriteSheet();
    static Particle clampScrollY;
    /**
     * Two sheets whose palettes resetAllGroups frees before dropping them.
     */
    static SpriteSheet fonts[] = new SpriteSheet[2];
    static int colorTable1[] = {12176844, 362688, 1987704, 1130591, 729651};
    static int palette[] = {12176844, 942992, 1192779};
    public static boolean hasPurchased = false;
    static int selectedRow = 0;
    static int cursorStep = 0;
    static Particle cursorActor = null;
    static PlayerCharacter player;
    static Actor camera;
    static Npc boss;
    /**
     * There are 88 slots, indexed by archive entry plus a group offset taken from sumFrameCounts.
     * A full releaseResources keeps slots 0, 5 and 27.
     */
    static SpriteSheet sprites[] = new SpriteSheet[88];
    /**
     * Five entries filled by loadLayerData: slot 0 stays null and slots 1 to 4 come from archive
     * entries 0 to 3.
     */
    public static byte frameSetA[][];
    public static byte frameSetB[][];
    public static byte frameSetC[][];
    static boolean hidden = false;
    public static int categoryIndex = -1;
    public static int areaIndex = 0;
    public static SpriteSheet bgLayer;
    /**
     * Top-left of the camera in fixed point. updateCamera clamps it to the current area on every
     * call.
     */
    public static int originX = 0;
    public static int originY = 0;
    /**
     * In the camera code, ammoCount and enemyCount hold the fixed-point scroll target. killCount
     * and deathCount hold the step added toward it on each call.
     */
    public static int ammoCount = 0;
    public static int enemyCount = 0;
    public static int killCount = 0;
    public static int deathCount = 0;
    static Actor activeLevelData = null;
    /**
     * Shake countdown. -1 keeps the shake going until setShake(0) is called, and a positive value
     * counts down once per updateShake call.
     */
    public static byte bannerAlpha;
    /**
     * Current shake offsets in pixels: bannerTimer on x and bannerX on y. Both are added to the
     * origin only while active is set.
     */
    public static int bannerTimer = 0;
    public static int bannerX = 0;
    public static boolean active;
    /**
     * One row per area holding left, top, right and bottom pixel limits, as read by updateCamera
     * and tileAt.
     */
    public static int areaBounds[][];
    /**
     * Allocated as 30x55 by loadMapObjects and filled by buildObjectGrid.
     */
    public static Actor mapObjects[][];
    public static byte groupCounts[];
    /**
     * Write index into the objects array in loadMapObjects. It is not reset there;
     * releaseResources sets it to 0.
     */
    public static short entityCount = 0;
    public static Hashtable cache = new Hashtable();
    public static short mapTiles[][] = null;
    public static byte mapData[] = null;
    /**
     * In the scrolling-backdrop branch of renderFrame, playerY accumulates frameDelta and playerX
     * = playerY / 100 is the backdrop's vertical offset in pixels.
     */
    public static int playerX = 0;
    public static int playerY = 0;
    /**
     * Six queues flushed by stepQueue in a fixed order and emptied at the end of every
     * renderFrame.
     */
    public static Vector drawQueues[];
    public static Actor ballSprite;
    public static Actor brickSprite;
    public static int lastAreaA = -1;
    public static int hoverIndex = -1;
    public static int anchorIndex = -1;
    public static int bottomLimit = -1;
    /**
     * Index into GameData.overlaySteps. renderFrame moves it while key 2 or 3 is held.
     */
    static int cameraIndex = 0;
    static boolean cameraDone = false;
    public static Npc burstSprites[];
    public static Npc enemyBullets[];
    public static Npc effects[];
    public static int burstType = -1;
    static int bufferedCount = 0;
    public static boolean dialogFlag = false;
    public static Actor buttons[];
    public static Actor effectFrames[];
    public static boolean canPause = false;
    static boolean debugOn = false;
    public static int killCount2 = 0;
    static Particle bgImageLayer;
    static Gauge gauge;
    static byte aiMode = (byte) 2;
    /**
     * Sized from aiMode's value at class load. releaseResources clears it by looping i < aiMode.
     */
    static Gauge effects2[] = new Gauge[aiMode];
    static boolean cameraSnap;
    static boolean blinking;
    static boolean menuOpen;
    static boolean inEnding = false;
    static int rowCount;
    static boolean scoreBonusGiven;
    static boolean cursorReady;
    static int cameraOffset;
    static boolean dragging = false;
    static boolean hasBackImage = false;
    public static boolean choiceMatrix;
    public static int choiceCount;
    public static int choiceOffset;
    public static Particle choiceMenu;
    public static boolean eventPending = false;
    static Particle dialogUpSprite;
    static Particle allyActor;
    static int arrowTimers[] = {0, 0};
    static int blockCursor = 0;
    public static boolean flashing2 = false;
    static Particle cursor;
    /**
     * Accumulates frameDelta while cameraMoving is set and no event is pending. At 10000 it fires
     * setPendingTarget once and stops.
     */
    private static int dropTimer = 0;
    private static boolean cameraMoving = false;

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
            fonts[index].freePalette(entry);
        }
    }

    /**
     * Walks each GameData sprite list and frees every palette of each loaded sheet through
     * updateSprite. The common, UI and effect lists sit at offset 0. The weapon list sits at
     * sumFrameCounts(1), and the level lists at the prefix sum of their group. The sheets
     * themselves stay loaded, and the shared cache is cleared and trimmed at the end.
     */
    static void rebuildSprites() {
        for (int i = 0; i < GameData.commonSprites.length; i++) {
            if (sprites[GameData.commonSprites[i]] != null) {
                int paletteCount = sprites[GameData.commonSprites[i]].getPaletteCount();
                for (int j = 0; j < paletteCount; j++) {
                    updateSprite(GameData.commonSprites[i], j, 0);
                }
            }
        }
        for (int i = 0; i < GameData.uiSprites.length; i++) {
            if (sprites[GameData.uiSprites[i]] != null) {
                int paletteCount = sprites[GameData.uiSprites[i]].getPaletteCount();
                for (int j = 0; j < paletteCount; j++) {
                    updateSprite(GameData.uiSprites[i], j, 0);
                }
            }
        }
        // The weapon list is picked by PlayerCharacter.weaponType, which must be a valid index
        // into GameData.weaponSprites.
        for (int i = 0; i < GameData.weaponSprites[PlayerCharacter.weaponType].length; i++) {
            if (sprites[GameData.weaponSprites[PlayerCharacter.weaponType][i]] != null) {
                int paletteCount = sprites[GameData.weaponSprites[PlayerCharacter.weaponType][i]].getPaletteCount();
                for (int j = 0; j < paletteCount; j++) {
                    updateSprite(GameData.weaponSprites[PlayerCharacter.weaponType][i], j, sumFrameCounts(1));
                }
            }
        }
        for (int i = 0; i < GameData.effectSprites.length; i++) {
            if (sprites[GameData.effectSprites[i]] != null) {
                int paletteCount = sprites[GameData.effectSprites[i]].getPaletteCount();
                for (int j = 0; j < paletteCount; j++) {
                    updateSprite(GameData.effectSprites[i], j, 0);
                }
            }
        }
        // The level lists are indexed by categoryIndex, so they are skipped while it is still -1.
        if (categoryIndex >= 0) {
            for (int i = 0; i < GameData.levelSprites[categoryIndex].length; i++) {
                if (sprites[GameData.levelSprites[categoryIndex][i]] != null) {
                    int paletteCount = sprites[GameData.levelSprites[categoryIndex][i]].getPaletteCount();
                    for (int j = 0; j < paletteCount; j++) {
                        updateSprite(GameData.levelSprites[categoryIndex][i], j, sumFrameCounts(GameData.levelSpriteGroups[categoryIndex]));
                    }
                }
            }
            for (int i = 0; i < GameData.levelExtraSprites[categoryIndex].length; i++) {
                if (sprites[GameData.levelExtraSprites[categoryIndex][i]] != null) {
                    int paletteCount = sprites[GameData.levelExtraSprites[categoryIndex][i]].getPaletteCount();
                    for (int j = 0; j < paletteCount; j++) {
                        updateSprite(GameData.levelExtraSprites[categoryIndex][i], j, sumFrameCounts(GameData.levelExtraGroups[categoryIndex]));
                    }
                }
            }
        }
        SpriteSheet.clearCache(0);
        SpriteSheet.trimCache(0, 1000);
    }

    /**
     * Both modes drop sheets 3 and 24 and then collect garbage. A partial release stops there. A
     * full release also drops the level sheets, both tile layers, the backdrop, the caches, the
     * map tables and all actor references.
     */
    static void releaseResources(boolean full) {
        AppLifecycle.prepareRelease();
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
        SpriteSheet.clearCache(0);
        SpriteSheet.clearCache(1);
        // initLevelTables runs before entityCount is zeroed and the map arrays are dropped.
        initLevelTables();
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
            if (effects2[i] != null) {
                effects2[i] = null;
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
        if (allyActor != null) {
            allyActor = null;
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
        // Cache slots are freed last, just before garbage collection, once every reference above
        // has been nulled.
        freeCacheSlots();
        AppLifecycle.collectGarbage();
    }

    /**
     * The sheet goes into slot base + offset but is read from entry base of whatever archive is
     * open, so the caller must have opened the right archive. With selective set, only the frames
     * for the current level or weapon are cached; otherwise the whole sheet is cached.
     */
    public static void loadSprite(int base, int offset, boolean selective) {
        sprites[base + offset] = new SpriteSheet();
        sprites[base + offset].load(AppLifecycle.readEntry(base), 0);
        // Sheet 3 gets option 0 set to 1 whether or not loading is selective.
        if (base == 3 && offset == 0) {
            sprites[base + offset].setOption(0, 1);
        }
        if (selective) {
            if (base == 10 && offset == 0) {
                // The frame ids come from GameData.levelFrameIds for categoryIndex, so a category
                // must be selected before entry 10 is loaded selectively. Each id is cached as a
                // single-frame range.
                for (int i = 0; i < GameData.levelFrameIds[categoryIndex].length; i++) {
                    sprites[base + offset].cacheFrames(0, GameData.levelFrameIds[categoryIndex][i], GameData.levelFrameIds[categoryIndex][i], -1);
                }
            } else if (base == 24 && offset == 0) {
                // Each weapon type caches its own band of frames on entry 24; for example, type 1
                // caches frames 28 to 61. A weaponType outside 0 to 3 caches nothing here.
                if (PlayerCharacter.weaponType == 0) {
                    sprites[base + offset].cacheFrames(0, 0, 27, -1);
                } else if (PlayerCharacter.weaponType == 1) {
                    sprites[base + offset].cacheFrames(0, 28, 61, -1);
                } else if (PlayerCharacter.weaponType == 2) {
                    sprites[base + offset].cacheFrames(0, 62, 77, -1);
                } else if (PlayerCharacter.weaponType == 3) {
                    sprites[base + offset].cacheFrames(0, 78, 102, -1);
                }
            } else if (base == 3 && offset == 0) {
                if (PlayerCharacter.weaponType == 0) {
                    sprites[base + offset].cacheFrames(0, 0, 41, -1);
                } else if (PlayerCharacter.weaponType == 1) {
                    sprites[base + offset].cacheFrames(0, 50, 65, -1);
                } else if (PlayerCharacter.weaponType == 2) {
                    sprites[base + offset].cacheFrames(0, 42, 49, -1);
                } else if (PlayerCharacter.weaponType == 3) {
                    sprites[base + offset].cacheFrames(0, 66, 83, -1);
                }
                // Frames 84 to 90 of sheet 3 are cached for every weapon type, on top of the
                // weapon band.
                sprites[base + offset].cacheFrames(0, 84, 90, -1);
            } else {
                sprites[base + offset].cacheFrames(0, 0, -1, -1);
            }
            // Selective caching is finalised with commitCache; the cacheAll path below does not
            // call it.
            sprites[base + offset].commitCache();
        } else {
            sprites[base + offset].cacheAll(0);
        }
        // Entry 0 always gets frames 0 to 171 cached as well, in both modes.
        if (base == 0 && offset == 0) {
            sprites[base + offset].cacheFrames(0, 0, 171, -1);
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
            total += GameData.groupSizes[i];
        }
        return total;
    }

    /**
     * Frees one palette of slot base + offset and leaves the sheet loaded. It does nothing when
     * the slot is empty.
     */
    public static void updateSprite(int base, int palette, int offset) {
        if (sprites[base + offset] != null) {
            sprites[base + offset].freePalette(palette);
        }
    }

    /**
     * Reads three archives in turn, opening and closing each before the next. Each table keeps
     * slot 0 null and maps slot i to entry i - 1, so indices 1 to 4 are the usable ones.
     */
    public static void loadLayerData() {
        AppLifecycle.openArchive("/20");
        frameSetA = new byte[5][];
        for (int i = 0; i <= 4; i++) {
            if (i == 0) {
                frameSetA[0] = null;
            } else {
                frameSetA[i] = AppLifecycle.readEntry(i - 1);
            }
        }
        AppLifecycle.closeArchive();
        AppLifecycle.openArchive("/21");
        frameSetB = new byte[5][];
        for (int i = 0; i <= 4; i++) {
            if (i == 0) {
                frameSetB[0] = null;
            } else {
                frameSetB[i] = AppLifecycle.readEntry(i - 1);
            }
        }
        AppLifecycle.closeArchive();
        AppLifecycle.openArchive("/22");
        frameSetC = new byte[5][];
        for (int i = 0; i <= 4; i++) {
            if (i == 0) {
                frameSetC[0] = null;
            } else {
                frameSetC[i] = AppLifecycle.readEntry(i - 1);
            }
        }
        AppLifecycle.closeArchive();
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
        updateSceneObjects();
        // When the score is ready, the player gets action 104, unless the area is 20 or 21 or
        // progress has reached 260, in which case it gets action 107. Camera mode, overlay and
        // hint are then switched on.
        if (isScoreReady()) {
            if (player.area != 20 && player.area != 21 && player.progress < 260) {
                player.setAction(104);
            } else {
                player.setAction(107);
            }
            setCameraMode(true, 0xffffff);
            setOverlayActive(true);
            setHint(true, 0);
        }
        // Rendering is redirected to the offscreen backImage by swapping AppLifecycle.graphics.
        if (hasBackImage) {
            if (backImage == null) {
                backImage = AppLifecycle.createImage(240, 320);
            }
            AppLifecycle.graphics = AppLifecycle.getImageGraphics(backImage);
        }
        if (cursorReady) {
            animateTransition();
            setClipToSprite();
        }
        // Only one background path runs per frame. The normal path is the last branch, which
        // paints the area backdrop and the queued layers.
        if (cameraSnap) {
            drawScreenLayers();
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
                AppLifecycle.fillRect(0, 0, 240, areaBounds[areaIndex][3] - AppLifecycle.toPixel(originY) - 128);
                if (categoryIndex == 6 || categoryIndex == 11) {
                    sprites[0 + sumFrameCounts(16)].paintFrame(AppLifecycle.graphics, 0, 0, areaBounds[areaIndex][3] - 128 - 320 - AppLifecycle.toPixel(originY), 0);
                } else {
                    sprites[0 + sumFrameCounts(14)].paintFrame(AppLifecycle.graphics, 0, 0, areaBounds[areaIndex][3] - 128 - 324 - AppLifecycle.toPixel(originY), 0);
                }
            } else if (categoryIndex == 3 || categoryIndex == 8) {
                AppLifecycle.setColor(4348630);
                AppLifecycle.fillRect(0, 0, 240, areaBounds[areaIndex][3] - AppLifecycle.toPixel(originY) - 128);
                sprites[4 + sumFrameCounts(13)].paintFrame(AppLifecycle.graphics, 0, 0, areaBounds[areaIndex][3] - 128 - 208 - AppLifecycle.toPixel(originY), 0);
            } else if (categoryIndex == 5 || categoryIndex == 10) {
                AppLifecycle.setColor(7584511);
                AppLifecycle.fillRect(0, 0, 240, areaBounds[areaIndex][3] - AppLifecycle.toPixel(originY) - 128);
                sprites[0 + sumFrameCounts(15)].paintFrame(AppLifecycle.graphics, 0, 0, areaBounds[areaIndex][3] - 128 - 208 - AppLifecycle.toPixel(originY), 0);
            } else if (categoryIndex == 2 || categoryIndex == 0 || categoryIndex == 1 || categoryIndex == 7 || categoryIndex == 12) {
                if (areaIndex == 14 && !eventPending) {
                    // The offset advances by frameDelta / 100 in whole pixels; for example, a
                    // playerY of 1250 gives 12. When it comes within 330 pixels of the module
                    // height, the script found for 512 is run and the offset restarts from 0.
                    playerY += frameDelta;
                    playerX = playerY / 100;
                    if (playerX >= sprites[1 + sumFrameCounts(12)].getModuleHeight(0) - 320 - 10) {
                        fillFullScreen(findScript((short) 512));
                        playerX = 0;
                    }
                }
                AppLifecycle.setColor(1845430);
                AppLifecycle.fillRect(0, 0, 240, 320);
                sprites[1 + sumFrameCounts(12)].paintFrame(AppLifecycle.graphics, 0, 0, areaBounds[areaIndex][1] - AppLifecycle.toPixel(originY) - playerX, 0);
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
            drawIntro();
        }
        AppLifecycle.setFrameDelta(frameDelta);
        AppLifecycle.setGraphics(AppLifecycle.graphics);
        AppLifecycle.drawBlock(AppLifecycle.graphics, GameData.overlaySteps[cameraIndex]);
        AppLifecycle.drawBlock2(AppLifecycle.graphics, GameData.overlaySteps[cameraIndex]);
        // While key 2 or 3 is held, the overlay step moves forward and stops at the last entry.
        // Once cameraDone is set it moves backward instead; on reaching 0 it clears that key and
        // resets both values.
        if (AppLifecycle.keyHeld(2) || AppLifecycle.keyHeld(3)) {
            if (cameraDone) {
                cameraIndex--;
            } else {
                cameraIndex++;
            }
            if (cameraIndex >= GameData.overlaySteps.length) {
                cameraIndex = GameData.overlaySteps.length - 1;
            }
            if (cameraIndex <= 0 && cameraDone) {
                if (AppLifecycle.keyHeld(2)) {
                    AppLifecycle.clearKey(2);
                } else if (AppLifecycle.keyHeld(3)) {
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
        if (cursorReady) {
            popClip();
            updateTransition2();
        }
        if (blinking) {
            drawCooldowns();
        }
        drawTextPanel();
        if (choiceMatrix) {
            updateChoiceMenu();
        }
        updateTextState();
        // The timer only advances while no event is pending, so a pending event pauses the
        // countdown.
        if (cameraMoving && !eventPending) {
            dropTimer += frameDelta;
            if (dropTimer >= 10000) {
                setPendingTarget(1, 0, -1, -1);
                dropTimer = 0;
                cameraMoving = false;
            }
        }
        // Key 19 switches to stage 3 when no event is pending and the player's area is outside 30
        // to 39.
        if (!eventPending && (player.area < 30 || player.area >= 40) && AppLifecycle.keyPressed(19)) {
            setStage(3);
            flashing2 = false;
        }
        updateCheatCode();
        // Key 17 freezes room objects only when pausing is allowed. Key 16 toggles debugOn only in
        // a frame where key 17 was not pressed.
        if (AppLifecycle.keyPressed(17)) {
            if (canPause) {
                freezeRoomObjects();
            }
        } else if (AppLifecycle.keyPressed(16) && canPause) {
            debugOn = !debugOn;
        }
        drawDebugInfo();
        if (AppLifecycle.keyPressed(18) || AppLifecycle.keyPressed(5)) {
            clearDialogText();
        }
        drawTextPanel2();
        updateTimerOverlay();
    }

    // Draws the pause panel while the canvas is hidden; any key resumes.
    static void drawPausedScreen() {
        if (hidden) {
            // Any key clears hidden and resets key state, so the press that resumes play is not
            // passed on to the game.
            if (AppLifecycle.pollKey() != -1) {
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
        AppLifecycle.openArchive(GameData.levelArchives[categoryIndex]);
        loadTileLayer(1, 0, bgLayer, -1, true);
        loadTileLayer(3, 1, bgLayer, -1, false);
        AppLifecycle.closeArchive();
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
     * GameData.levelEntries for the category, and caches all of it.
     */
    private static void loadBackdrop() {
        AppLifecycle.openArchive("/2");
        bgLayer = new SpriteSheet();
        bgLayer.load(AppLifecycle.readEntry(GameData.levelEntries[categoryIndex][0]), 0);
        bgLayer.cacheAll(0);
        AppLifecycle.closeArchive();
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
            originX += killCount;
            originY += deathCount;
            // Snaps to the target once the remaining distance is smaller than one step, and zeroes
            // the step. For example, at origin 1000 with target 1050 and step 30, the origin moves
            // to 1030; the remaining 20 is less than 30, so it snaps to 1050.
            if (AppLifecycle.abs(originX - ammoCount) < AppLifecycle.abs(killCount)) {
                killCount = 0;
                originX = ammoCount;
            }
            if (AppLifecycle.abs(originY - enemyCount) < AppLifecycle.abs(deathCount)) {
                deathCount = 0;
                originY = enemyCount;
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
            originX += AppLifecycle.toFixed(bannerTimer);
            originY += AppLifecycle.toFixed(bannerX);
        }
        Particle.setViewPosition(1, AppLifecycle.toPixel(originX) - areaBounds[areaIndex][0], AppLifecycle.toPixel(originY) - areaBounds[areaIndex][1]);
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
        ammoCount = AppLifecycle.toFixed(x - 120);
        enemyCount = AppLifecycle.toFixed(y - 160);
        killCount = (ammoCount - originX) / steps;
        deathCount = (enemyCount - originY) / steps;
    }

    /**
     * -1 starts an endless shake, 0 stops at once, and a positive value shakes for that many
     * counts. Any other negative value leaves the state unchanged.
     */
    public static void setShake(byte duration) {
        if (duration == -1) {
            bannerAlpha = duration;
            active = true;
        } else if (duration == 0) {
            bannerAlpha = 0;
            active = false;
        } else if (duration > 0) {
            bannerAlpha = duration;
            active = true;
        }
    }

    public static void updateShake() {
        if (active) {
            // Each axis gets an amplitude of 1 or 2 with a random sign. Both axes share the same
            // amplitude.
            int amplitude = AppLifecycle.randomRange(1, 2);
            bannerTimer = amplitude * randomSign();
            bannerX = amplitude * randomSign();
            // An endless shake (-1) never enters this branch. With a count of 3, three frames
            // shake, and on the fourth the offsets are zeroed and the shake stops, leaving the
            // count at -1.
            if (bannerAlpha >= 0) {
                if (bannerAlpha == 0) {
                    active = false;
                    bannerTimer = 0;
                    bannerX = 0;
                }
                bannerAlpha--;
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
        // GameData.levelEntries[categoryIndex][1]. The archive is closed before parsing begins.
        AppLifecycle.openArchive(GameData.levelArchives[categoryIndex]);
        byte data[] = AppLifecycle.readEntry(GameData.levelEntries[categoryIndex][1]);
        AppLifecycle.closeArchive();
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

}
