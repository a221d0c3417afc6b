/*
 * The game's engine base: the frame loop, key input, drawing helpers on the static graphics,
 * fixed point and trigonometry, random numbers, record stores, resource packs, strings and sound.
 * Angles extends it and implements update(); every other member is static.
 *
 * Loop: about 15 frames a second. Each frame points graphics at the 240x320 back buffer, runs
 * update(), counts frameCounter, sets frameTime (ms since the previous frame, at most 100) and
 * shows the back buffer.
 *
 * Keys (game key ids; the PC keys are those of MicroEmulator's keyboard):
 *   1 up     UP / NUM2          (PC: Up arrow, 2)
 *   2 down   DOWN / NUM8        (PC: Down arrow, 8)
 *   3 left   LEFT / NUM4        (PC: Left arrow, 4)
 *   4 right  RIGHT / NUM6       (PC: Right arrow, 6)
 *   5 fire   FIRE, centre / NUM5 (PC: Enter, 5)
 *   6..15    NUM0..NUM9         (PC: 0..9 or the keypad digits); NUM2/4/5/6/8 also give 1..5
 *   16 '*'   KEY_STAR           (PC: keypad *)
 *   17 '#'   KEY_POUND          (PC: #, Shift+3)
 *   18 left soft key  (-6)     (PC: F1)
 *   19 right soft key (-7)     (PC: F2)
 * A press that falls between two frames counts as pressed for the whole next frame.
 *
 * Data formats (all little-endian):
 *   Pack "/N" (a resource file): u16 n; u32 off[n + 1], the offset of entry i within the data
 *   area (off[n] = data length); then the data. readEntry(i) returns a copy of entry i. One pack
 *   is open at a time.
 *   Strings "/0": a pack whose entry i holds the UTF-8 bytes of string i.
 *   Sound "/34": a pack whose entries are WAV files. Where the machine has no audio, or an entry
 *   is no playable WAV, the game goes on silently.
 *   Records: one byte[] per record store name, kept as its record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class AppLifecycle extends Canvas implements Runnable {

    /** Screen size and the length of one frame in ms (about 15 frames a second). */
    static final int WIDTH = 240;
    static final int HEIGHT = 320;
    static final int FRAME_MS = 66;

    /** Where the game draws; set to the back buffer at the start of every frame. */
    public static Graphics graphics;
    /** Milliseconds between the last two frames, at most 100. */
    public static int frameTime;
    /** Frames run so far. */
    public static int frameCounter;
    /** The game's current screen; update() dispatches on it. */
    public static int screenId;
    /** Size and alpha of the pixels returned by the pixel-effect hooks. */
    public static int effectWidth;
    public static int effectHeight;
    public static boolean effectHasAlpha;

    static MIDlet midlet;
    static Display display;
    static Image screen;
    static Graphics screenGraphics;
    static Thread loop;

    // Key states as bit masks over the key ids: held now, pressed since the last frame started,
    // pressed in this frame, and latched by setScrollDirection.
    static int held;
    static int pending;
    static int pressed;
    static int latched;
    static int pendingKey = -1;
    static int pressedKey = -1;
    /** The direction or fire id that NUM0..NUM9 also give (0: none). */
    static final int[] DIGIT_ALSO = {0, 0, 1, 0, 3, 5, 4, 0, 2, 0};

    static final int[] SIN = new int[360];
    static Random random = new Random();
    static int alphaColor;

    static byte[] pack;
    static int packData;
    static String[] texts;
    static Player sound;

    static {
        for (int i = 0; i < 360; i++) {
            SIN[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 256 + 0.5);
        }
    }

    public AppLifecycle(MIDlet pMidlet, Display pDisplay) {
        midlet = pMidlet;
        display = pDisplay;
        screen = Image.createImage(WIDTH, HEIGHT);
        screenGraphics = screen.getGraphics();
        graphics = screenGraphics;
    }

    /** Runs one frame of the game; called by the loop. */
    abstract void update() throws Exception;

    /** Shows the canvas full screen and starts the loop. */
    public void initialize() {
        setFullScreenMode(true);
        display.setCurrent(this);
        resume();
    }

    /** Starts the loop again unless it runs. */
    public void resume() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /** Stops the loop after the frame that runs. */
    public void pause() {
        loop = null;
    }

    /** Stops the loop and the sound for good. */
    static void shutdown() {
        loop = null;
        stopSound();
    }

    /** Ends the MIDlet. */
    static void finishScreen() {
        shutdown();
        midlet.notifyDestroyed();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            resetGraphics();
            synchronized (AppLifecycle.class) {
                pressed = pending;
                pressedKey = pendingKey;
                pending = 0;
                pendingKey = -1;
            }
            try {
                update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            frameCounter++;
            long now = System.currentTimeMillis();
            frameTime = (int) Math.min(now - last, 100);
            last = now;
            repaint();
            serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        int mask = keyMask(keyCode);
        if (mask != 0) {
            synchronized (AppLifecycle.class) {
                held |= mask;
                pending |= mask;
                if (pendingKey == -1) {
                    // the lowest id of the key: its direction or fire id before its digit id
                    for (pendingKey = 0; (mask >> pendingKey & 1) == 0; pendingKey++) {
                    }
                }
            }
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (AppLifecycle.class) {
            held &= ~keyMask(keyCode);
        }
    }

    /** Key ids of a key code as a bit mask, 0 for keys the game does not use. */
    int keyMask(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            int digit = keyCode - KEY_NUM0;
            // NUM2, NUM8, NUM4, NUM6 and NUM5 also act as up, down, left, right and fire
            return 1 << (6 + digit) | 1 << DIGIT_ALSO[digit] & ~1;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 1 << 16;
            case KEY_POUND:
                return 1 << 17;
            case -6:
                return 1 << 18;
            case -7:
                return 1 << 19;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1 << 1;
            case DOWN:
                return 1 << 2;
            case LEFT:
                return 1 << 3;
            case RIGHT:
                return 1 << 4;
            case FIRE:
                return 1 << 5;
        }
        return 0;
    }

    // ---- keys ----

    /** True when the key went down since the previous frame. */
    static boolean isKeyPressed(int key) {
        return (pressed >> key & 1) != 0;
    }

    /** True while the key is down (a press in this frame counts), or latched. */
    static boolean isKeyHeld(int key) {
        return ((held | pressed | latched) >> key & 1) != 0;
    }

    /** Forgets the held, pressed and latched state of one key. */
    static synchronized void clearKey(int key) {
        held &= ~(1 << key);
        pressed &= ~(1 << key);
        latched &= ~(1 << key);
    }

    /** Latches a key as held until clearKey or resetKeys. */
    static void setScrollDirection(int key) {
        latched |= 1 << key;
    }

    /** The key that went down since the previous frame, or -1. */
    static int getPressedKey() {
        return pressedKey;
    }

    /** Forgets every key state. */
    static synchronized void resetKeys() {
        held = pending = pressed = latched = 0;
        pendingKey = pressedKey = -1;
    }

    // ---- fixed point, math, random, time ----

    static int toFixed(int px) {
        return px << 8;
    }

    static int fromFixed(int fx) {
        return fx >> 8;
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** Sine of an angle in degrees (any int), times 256. */
    static int sin(int deg) {
        return SIN[(deg % 360 + 360) % 360];
    }

    static int cos(int deg) {
        return sin(deg + 90);
    }

    /** Angle in degrees 0..359 of the vector (dx, dy), y pointing down, so that cos and sin of it
     * point along the vector. */
    static int angleOf(int dx, int dy) {
        int ax = abs(dx);
        int ay = abs(dy);
        int a = 0;
        while (a < 90 && SIN[a] * ax < SIN[90 - a] * ay) {
            a++;
        }
        if (dx < 0) {
            a = 180 - a;
        }
        return dy < 0 ? (360 - a) % 360 : a;
    }

    /** Whether two boxes {left, top, right, bottom} overlap; touching edges count. */
    static boolean rectsIntersect(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
    }

    static boolean boxContains(int[] box, int l, int t, int r, int b) {
        return rectsIntersect(box[0], box[1], box[2], box[3], l, t, r, b);
    }

    /** Random number from lo up to hi, hi excluded; lo when the range is empty. */
    static int randomRange(int lo, int hi) {
        return hi > lo ? lo + (random.nextInt() >>> 1) % (hi - lo) : lo;
    }

    /** Random number 0..n-1. */
    static int randomInt(int n) {
        return randomRange(0, n);
    }

    static void setSeed(long seed) {
        random.setSeed(seed);
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    // ---- drawing ----

    /** Points graphics at the screen's back buffer. */
    static void resetGraphics() {
        graphics = screenGraphics;
    }

    static void setGraphics(Graphics g) {
        graphics = g;
    }

    static void setFrameDelta(int ms) {
        frameTime = ms;
    }

    static Image createImage(int w, int h) {
        return Image.createImage(w, h);
    }

    static Image createImage(int[] argb, int w, int h, boolean alpha) {
        return Image.createRGBImage(argb, w, h, alpha);
    }

    static Graphics getImageGraphics(Image image) {
        return image.getGraphics();
    }

    static int getCanvasHeight() {
        return HEIGHT;
    }

    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    static int getColor() {
        return graphics.getColor();
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void drawArc(int x, int y, int w, int h, int start, int arc) {
        graphics.drawArc(x, y, w, h, start, arc);
    }

    static void fillArc(int x, int y, int w, int h, int start, int arc) {
        graphics.fillArc(x, y, w, h, start, arc);
    }

    /** Sets the clip (it does not intersect with the old one). */
    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static int getClipX() {
        return graphics.getClipX();
    }

    static int getClipY() {
        return graphics.getClipY();
    }

    static int getClipWidth() {
        return graphics.getClipWidth();
    }

    static int getClipHeight() {
        return graphics.getClipHeight();
    }

    static boolean hasClip(Graphics g) {
        return g != null;
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    /**
     * Fills a box with a gradient from c0 to c1; side (Graphics LEFT, RIGHT, TOP or BOTTOM) is the
     * edge where c0 lies.
     */
    static void fillGradientRect(int x, int y, int w, int h, int c0, int c1, int side) {
        boolean vertical = side == Graphics.TOP || side == Graphics.BOTTOM;
        int n = vertical ? h : w;
        for (int i = 0; i < n; i++) {
            int t = side == Graphics.RIGHT || side == Graphics.BOTTOM ? n - 1 - i : i;
            int c = 0;
            for (int s = 0; s < 24; s += 8) {
                int a = c0 >> s & 255;
                c |= (a + ((c1 >> s & 255) - a) * t / n) << s;
            }
            graphics.setColor(c);
            if (vertical) {
                graphics.fillRect(x, y + i, w, 1);
            } else {
                graphics.fillRect(x + i, y, 1, h);
            }
        }
    }

    /** Colour with alpha in the top byte for fillAlphaRect. */
    static void setAlphaColor(int argb) {
        alphaColor = argb;
    }

    static void fillAlphaRect(Graphics g, int x, int y, int w, int h) {
        blend(g, alphaColor, x, y, w, h);
    }

    /** Outlines a box like drawRect (w + 1 by h + 1 pixels) in a colour with alpha. */
    static void drawAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
        blend(g, argb, x, y, w + 1, 1);
        blend(g, argb, x, y + h, w + 1, 1);
        blend(g, argb, x, y + 1, 1, h - 1);
        blend(g, argb, x + w, y + 1, 1, h - 1);
    }

    static void blend(Graphics g, int argb, int x, int y, int w, int h) {
        if (w > 0) {
            int[] row = new int[w];
            for (int i = 0; i < w; i++) {
                row[i] = argb;
            }
            for (int j = 0; j < h; j++) {
                g.drawRGB(row, 0, w, x, y + j, w, 1, true);
            }
        }
    }

    /** Graphics.drawRGB cut to the clip first, as a phone does (the host's throws past the edge). */
    static void drawRGB(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h,
            boolean alpha) {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        g.drawRGB(rgb, off + (top - y) * scan + (left - x), scan, left, top, right - left, bottom - top, alpha);
    }

    /**
     * Draws w by h pixels (offset 0, scan w, as SpriteSheet passes them) under a sprite transform
     * 0..7.
     */
    static void drawRgbTransformed(Graphics g, int[] rgb, int off, int scan, int x, int y, int w,
            int h, boolean alpha, boolean semi, int transform) {
        g.drawRegion(Image.createRGBImage(rgb, w, h, alpha), 0, 0, w, h,
                SpriteSheet.TRANSFORM_TO_MIDP[transform & 7], x, y, 0);
    }

    /**
     * Letterbox of the camera mode: a black bar of the given height at the top (drawBlock) or at
     * the bottom (drawBottomBlock) of the screen; 0 draws nothing.
     */
    static void drawBlock(Graphics g, int height) {
        g.setColor(0);
        g.fillRect(0, 0, WIDTH, height);
    }

    static void drawBottomBlock(Graphics g, int height) {
        g.setColor(0);
        g.fillRect(0, HEIGHT - height, WIDTH, height);
    }

    // Pixel-effect hooks of SpriteSheet: this engine has no pixel effect (effect 0), so the hooks
    // hand the pixels back unchanged.

    static int getPixelEffect() {
        return 0;
    }

    static boolean isEffectEnabled(int id) {
        return false;
    }

    static int getEffectValue(int id, int k) {
        return 0;
    }

    static int[] applyPixelEffect(Graphics g, int[] px, int x, int y, int w, int h, int transform,
            boolean alpha, boolean semi) {
        effectWidth = w;
        effectHeight = h;
        effectHasAlpha = alpha;
        return px;
    }

    static int[] applyImagePixelEffect(Graphics g, Image img, int x, int y, int w, int h,
            int transform, boolean alpha, boolean semi) {
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return applyPixelEffect(g, px, x, y, w, h, transform, alpha, semi);
    }

    // ---- packs, strings, records ----

    /** Opens pack path (a resource); readEntry reads from it until closePack. */
    static void openPack(String path) {
        pack = null;
        try {
            InputStream in = AppLifecycle.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            pack = out.toByteArray();
            packData = 2 + 4 * (readInt(0, 2) + 1);
        } catch (Exception e) {
            log("openPack " + path + ": " + e);
        }
    }

    static void closePack() {
        pack = null;
    }

    /** A copy of entry index of the open pack. */
    static byte[] readEntry(int index) {
        int start = readInt(2 + 4 * index, 4);
        byte[] entry = new byte[readInt(6 + 4 * index, 4) - start];
        System.arraycopy(pack, packData + start, entry, 0, entry.length);
        return entry;
    }

    /** Little-endian number of n bytes at pos of the open pack. */
    static int readInt(int pos, int n) {
        int v = 0;
        for (int i = n; --i >= 0;) {
            v = v << 8 | pack[pos + i] & 255;
        }
        return v;
    }

    /**
     * Loads and checks entries first..last-1 of a pack; throws when the pack or an entry is
     * missing.
     */
    static void loadResource(String path, int first, int last) {
        openPack(path);
        for (int i = first; i < last; i++) {
            readEntry(i);
        }
        closePack();
    }

    /** Loads the string table of pack path for getText. */
    static void loadStrings(String path) {
        openPack(path);
        texts = new String[readInt(0, 2)];
        for (int i = 0; i < texts.length; i++) {
            try {
                texts[i] = new String(readEntry(i), "UTF-8");
            } catch (Exception e) {
                texts[i] = "";
            }
        }
        closePack();
    }

    /** String id of the string table, "" outside it. */
    static String getText(int id) {
        return texts != null && id >= 0 && id < texts.length ? texts[id] : "";
    }

    /** Writes data as the record of store name. */
    static void saveRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            log("saveRecord " + name + ": " + e);
        }
    }

    /** The record of store name, null when there is none. */
    static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- sound ----

    /** Switches the music to entry n of sound pack path, repeated endlessly. */
    static void prepareSound(String path, int n) {
        playSound(path, 0, n);
    }

    /**
     * Stops the sound and plays entry n of sound pack path loops times (0: endlessly); silent
     * where that fails, or while the game's sound switch (Angles.soundEnabled) is off.
     */
    static void playSound(String path, int loops, int n) {
        stopSound();
        if (!Angles.soundEnabled) {
            return;
        }
        try {
            openPack(path);
            byte[] wav = readEntry(n);
            closePack();
            sound = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
            sound.realize();
            sound.prefetch();
            sound.setLoopCount(loops == 0 ? -1 : loops);
            sound.start();
        } catch (Throwable e) {
            stopSound();
        }
    }

    static void stopSound() {
        try {
            sound.stop();
            sound.close();
        } catch (Throwable e) {
        }
        sound = null;
    }

    // ---- memory and debugging ----

    static void collectGarbage() {
        System.gc();
    }

    /** Debug check: prints msg when ok is false and goes on. */
    static void assertCondition(boolean ok, String msg) {
        if (!ok) {
            log(msg);
        }
    }

    static void log(String msg) {
        System.out.println(msg);
    }

    /** Profiling hooks of SpriteSheet; profiling is off in this engine. */
    static void profileBegin(String name) {
    }

    static void profileEnd() {
    }
}
