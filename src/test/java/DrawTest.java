import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drawing: sheets in the layout SpriteSheet.loadSprite reads (built here, as the shipped sheets
 * use neither computed frame rectangles nor arcs) painted onto an Image, and a particle emitter
 * run as PlayerCharacter runs it. The game runs to the title so that lcdui works.
 */
public class DrawTest {
    @BeforeClass
    public static void start() {
        GameHarness.startToTitle(GameHarness.SOFT_RIGHT);
    }

    /** Little-endian writer of a sheet's bytes. */
    private static ByteArrayOutputStream bytes(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : values) {
            out.write(v);
        }
        return out;
    }

    @Test
    public void computedFrameRectsAndMirroredArc() {
        // Flag 0x1000: frame 0's rectangle is not stored but computed on loading. Modules 4x3 and
        // 2x5 (one palette entry, I256), elements at (-3, -5) and (5, -2): bounds -3..7 by -5..3.
        ByteArrayOutputStream b = bytes(0xDF, 0x05, 0x00, 0x10, 0x00, 0x01,
                2, 0, 0, 4, 3, 0, 2, 5,
                2, 0, 0, -3, -5, 0, 1, 5, -2, 0,
                1, 0, 2, 0, 0,
                0, 0, 0, 0,
                0x88, 0x88, 1, 1, 0, 0, 0xFF, 0xFF, 0x02, 0x56, 12, 0);
        b.write(new byte[12], 0, 12);
        b.write(10);
        b.write(0);
        b.write(new byte[10], 0, 10);
        final SpriteSheet rects = new SpriteSheet();
        PlaySupport.between(() -> rects.loadSprite(b.toByteArray(), 0));
        assertEquals(-3, rects.getRectX(0));
        assertEquals(-5, rects.getRectY(0));
        assertEquals(10, rects.getRectWidth(0));
        assertEquals(8, rects.getRectHeight(0));

        // A filled arc module (0xFB), red, 20x20, from 0 through 180 degrees: the upper half. Drawn
        // mirrored (transform 1), the upper half stays the upper half.
        final SpriteSheet arc = new SpriteSheet();
        arc.loadSprite(bytes(0xDF, 0x05, 0, 0, 0, 0,
                1, 0, 0xFB, 0, 0, 0xFF, 0xFF, 20, 20, 0, 0, 180, 0,
                1, 0, 0, 0, 0, 0,
                1, 0, 1, 0, 0, 0, 0, 20, 20,
                0, 0, 0, 0).toByteArray(), 0);
        final Image image = Image.createImage(20, 20);
        PlaySupport.between(() -> {
            javax.microedition.lcdui.Graphics screen = AppLifecycle.graphics;
            AppLifecycle.graphics = image.getGraphics();
            arc.paintFrame(AppLifecycle.graphics, 0, 20, 0, 1);
            AppLifecycle.graphics = screen;
        });
        int[] px = new int[20 * 20];
        image.getRGB(px, 0, 20, 0, 0, 20, 20);
        assertEquals("upper right", 0xFF0000, px[4 * 20 + 15] & 0xFFFFFF);
        assertEquals("upper left", 0xFF0000, px[4 * 20 + 4] & 0xFFFFFF);
        assertEquals("lower left", 0xFFFFFF, px[15 * 20 + 4] & 0xFFFFFF);
    }

    @Test
    public void emitterConfiguredAgainWhileItsParticlesRun() throws InterruptedException {
        // As PlayerCharacter's state 105 with the common sheet 16: place the group, make it an
        // emitter, let it spawn two bursts, then configure it again while those particles run.
        final SpriteSheet particles = new SpriteSheet();
        PlaySupport.between(() -> {
            AppLifecycle.openPack("/3");
            particles.loadSprite(AppLifecycle.readEntry(16), 0);
            AppLifecycle.closePack();
        });
        final PixelEffect effect = new PixelEffect();
        effect.allocateGroups(1);
        effect.setGroupSize(0, 12);
        effect.setElementPosition(0, AppLifecycle.toFixed(120), AppLifecycle.toFixed(106), 0,
                false);
        effect.configureEmitter(0, 20, 100, 0, 360, 5, 2, 1, 5, particles);
        for (int i = 0; i < 3; i++) {
            effect.updateAndDraw();
        }
        effect.configureEmitter(0, 20, 100, 0, 360, 5, 2, 1, 5, particles);
        final Throwable[] failure = new Throwable[1];
        Thread frame = new Thread(() -> {
            try {
                effect.updateAndDraw();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        frame.setDaemon(true);
        frame.start();
        frame.join(3000);
        assertFalse("the emitter's frame never ends", frame.isAlive());
        assertNull(failure[0]);
    }
}
