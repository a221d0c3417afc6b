import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite instance: plays one animation (group) of a SpriteSheet step by step and draws
 * it at a screen position. Actor builds on it. The static part holds the level's tile layers
 * (layer 0 = collision values, layer 1 = tiles drawn from the layer's sheet) and the viewport.
 */
public class Particle {
    SpriteSheet sprite;
    int animIndex = -1;
    int stepIndex;
    int stepTicks;
    int loopsLeft;
    boolean animDone;
    int drawX;
    int drawY;
    int drawFlip;
    int paletteIndex = -1;
    int tickSpeed = 1;

    public void setSprite(SpriteSheet sprite) {
        this.sprite = sprite;
    }

    /**
     * Starts anim from step 0, also when it is already playing. loops -1 repeats forever, n > 0
     * plays it n times; anim -1 shows nothing.
     */
    public void setAnimation(int anim, int loops) {
        this.animIndex = anim;
        this.stepIndex = 0;
        this.stepTicks = 0;
        this.loopsLeft = loops;
        this.animDone = false;
    }

    /**
     * Advances one tick. Each step lasts the number of ticks stored with it in the sheet; after
     * the last step of the last loop the animation stays on that step and counts as finished.
     */
    void updateAnimation() {
        if (this.sprite == null || this.animIndex < 0 || this.animDone) {
            return;
        }
        this.stepTicks += this.tickSpeed;
        if (this.stepTicks < this.sprite.getVertexPaletteIndex(this.animIndex, this.stepIndex)) {
            return;
        }
        this.stepTicks = 0;
        if (this.stepIndex + 1 < getStepLimit()) {
            this.stepIndex++;
        } else if (this.loopsLeft < 0 || --this.loopsLeft > 0) {
            this.stepIndex = 0;
        } else {
            this.animDone = true;
        }
    }

    public void update() {
        updateAnimation();
    }

    /**
     * Draws the current step on the engine's graphics. A palette set with setPalette is used for
     * this draw only.
     */
    public void draw() {
        if (this.sprite == null || this.animIndex < 0) {
            return;
        }
        int savedPalette = this.sprite.getActivePalette();
        if (this.paletteIndex >= 0) {
            this.sprite.selectPalette(this.paletteIndex);
        }
        this.sprite.paintModuleAt(AppLifecycle.graphics, this.animIndex, this.stepIndex, this.drawX, this.drawY,
                this.drawFlip, 0, 0);
        if (this.paletteIndex >= 0) {
            this.sprite.selectPalette(savedPalette);
        }
    }

    public boolean isFinished() {
        return this.animDone;
    }

    public int getAnimation() {
        return this.animIndex;
    }

    public int getStep() {
        return this.stepIndex;
    }

    public void setStep(int step) {
        this.stepIndex = step;
        this.stepTicks = 0;
    }

    public int getStepLimit() {
        return this.sprite.getGroupSize(this.animIndex);
    }

    /**
     * The sheet frame shown by the current step, or -1 when nothing plays.
     */
    public int getSpriteFrame() {
        if (this.sprite == null || this.animIndex < 0) {
            return -1;
        }
        return this.sprite.getGroupVertexModuleId(this.animIndex, this.stepIndex);
    }

    // Screen position in pixels.
    public void setPosition(int x, int y) {
        this.drawX = x;
        this.drawY = y;
    }

    /**
     * Takes a MIDP Sprite transform (e.g. 2 = TRANS_MIRROR) and keeps the matching sheet flip bits.
     */
    public void setTransform(int transform) {
        for (int i = 0; i < SpriteSheet.TRANSFORM_TO_MIDP.length; i++) {
            if (SpriteSheet.TRANSFORM_TO_MIDP[i] == transform) {
                this.drawFlip = i;
            }
        }
    }

    public void setPalette(int palette) {
        this.paletteIndex = palette;
    }

    // Ticks added to the step time per update; 1 is normal speed.
    public void setSpeed(int speed) {
        this.tickSpeed = speed;
    }

    // ---- tile layers ----

    static int[] layerColumns = new int[2];
    static int[] layerRows = new int[2];
    static byte[][] layerMaps = new byte[2][];
    static byte[][] layerFlags = new byte[2][];
    static SpriteSheet[] layerSheets = new SpriteSheet[2];
    static int[] layerEmptyTile = new int[2];
    static int[] layerTileSize = new int[2];
    static int[] layerOriginX = new int[2];
    static int[] layerOriginY = new int[2];
    static int[] viewX = new int[2];
    static int[] viewY = new int[2];
    static int viewColumns;
    static int viewRows;
    static byte[] data;

    /**
     * Builds a layer. tiles holds u16 columns and u16 rows (little-endian); map holds one u8 tile
     * per cell, row by row; flags, when not null, one u8 sheet transform per cell. Cells holding
     * emptyTile are not drawn. The layer sits at originX, originY inside the area.
     */
    static void loadLayer(int layer, byte[] map, byte[] tiles, byte[] flags, SpriteSheet sheet, int emptyTile,
            int tileSize, int originX, int originY) {
        layerColumns[layer] = (tiles[0] & 0xFF) + ((tiles[1] & 0xFF) << 8);
        layerRows[layer] = (tiles[2] & 0xFF) + ((tiles[3] & 0xFF) << 8);
        layerMaps[layer] = map;
        layerFlags[layer] = flags;
        layerSheets[layer] = sheet;
        layerEmptyTile[layer] = emptyTile;
        layerTileSize[layer] = tileSize;
        layerOriginX[layer] = originX;
        layerOriginY[layer] = originY;
    }

    static void freeLayer(int layer) {
        layerMaps[layer] = null;
        layerFlags[layer] = null;
        layerSheets[layer] = null;
        layerColumns[layer] = 0;
        layerRows[layer] = 0;
    }

    /**
     * Paints the tiles that fall inside the viewport, placed by the layer's view position.
     */
    static void drawLayer(Graphics g, int layer) {
        if (layerMaps[layer] == null) {
            return;
        }
        int size = layerTileSize[layer];
        int firstCol = viewX[layer] / size;
        int firstRow = viewY[layer] / size;
        for (int row = firstRow; row <= firstRow + viewRows; row++) {
            for (int col = firstCol; col <= firstCol + viewColumns; col++) {
                if (col < 0 || row < 0 || col >= layerColumns[layer] || row >= layerRows[layer]) {
                    continue;
                }
                int cell = row * layerColumns[layer] + col;
                int tile = layerMaps[layer][cell] & 0xFF;
                if (tile == layerEmptyTile[layer]) {
                    continue;
                }
                int flip = layerFlags[layer] == null ? 0 : layerFlags[layer][cell];
                layerSheets[layer].paintModule(g, tile, layerOriginX[layer] + col * size - viewX[layer],
                        layerOriginY[layer] + row * size - viewY[layer], flip);
            }
        }
    }

    static int getColumns(int layer) {
        return layerColumns[layer];
    }

    static int getRows(int layer) {
        return layerRows[layer];
    }

    static int getTile(int layer, int col, int row) {
        return layerMaps[layer][row * layerColumns[layer] + col] & 0xFF;
    }

    // Area-local pixel shown at the viewport's top-left corner.
    static void setViewPosition(int layer, int x, int y) {
        viewX[layer] = x;
        viewY[layer] = y;
    }

    /**
     * Sets the viewport size in pixels; with tiles of tileWidth x tileHeight it covers that many
     * whole tiles plus one partly shown at each edge.
     */
    static void initViewport(int width, int height, int tileWidth, int tileHeight) {
        viewColumns = (width + tileWidth - 1) / tileWidth;
        viewRows = (height + tileHeight - 1) / tileHeight;
    }

    // Puts every layer's view back at its top-left corner.
    static void reset() {
        for (int i = 0; i < viewX.length; i++) {
            viewX[i] = 0;
            viewY[i] = 0;
        }
    }

    // Reads entry index of the pack at path and keeps it as the particle data.
    static void loadData(String path, int index) {
        AppLifecycle.openPack(path);
        data = AppLifecycle.readEntry(index);
        AppLifecycle.closePack();
    }
}
