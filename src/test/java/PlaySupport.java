import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Helpers of the play tests: run a step between two frames, and collect what the game prints. */
final class PlaySupport {
    private PlaySupport() {
    }

    /** Stops the frame loop after its frame, runs the step on this thread, and starts the loop again. */
    static void between(Runnable step) {
        Thread loop = AppLifecycle.loop;
        MainMidlet.controller.pause();
        try {
            loop.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        step.run();
        MainMidlet.controller.resume();
    }

    /** Sends System.err also to a buffer, whose text is returned (the loop prints exceptions there). */
    static ByteArrayOutputStream captureErrors() {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final PrintStream old = System.err;
        System.setErr(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                buffer.write(b);
                old.write(b);
            }
        }, true));
        return buffer;
    }

    /**
     * What the player sees now, 240 x 320 RGB values. Read from the back buffer's own picture:
     * Image.getRGB of the host keeps the pixels of its first call.
     */
    static int[] pixels() {
        java.awt.image.BufferedImage image = (java.awt.image.BufferedImage)
                ((org.microemu.device.j2se.J2SEMutableImage) AppLifecycle.screen).getImage();
        return image.getRGB(0, 0, 240, 320, null, 0, 240);
    }

    /** Sends the game to a category through setPendingTarget and the loader, and waits for play. */
    static void load(final int category, final int area, final int x, final int y) {
        between(() -> Angles.setPendingTarget(category, area, x, y));
        GameHarness.waitScreen(7, 20000);
        GameHarness.sleep(10 * GameHarness.FRAME);
    }

    /** The enemy or other map actor with this id in the current area. */
    static Actor actor(int id) {
        return Angles.findSprite(Angles.areaIndex, id);
    }

    /**
     * Waits for the condition, closing with 5 any tutorial hint that comes up meanwhile: a hint is
     * shown once a game, at a moment the fight decides, and holds the room still until 5 closes
     * it; the player, held still with the room, does not see that press.
     */
    static void waitPastHints(java.util.function.BooleanSupplier until, long ms) {
        GameHarness.waitFor(() -> {
            if (Angles.dropped) {
                GameHarness.press(GameHarness.FIRE);
            }
            return until.getAsBoolean();
        }, ms);
    }

    /** Holds a key until the condition holds (or the time runs out), then lets it go. */
    static void walk(int keyCode, java.util.function.BooleanSupplier until, long ms) {
        MainMidlet.controller.keyPressed(keyCode);
        try {
            GameHarness.waitFor(until, ms);
        } finally {
            MainMidlet.controller.keyReleased(keyCode);
        }
        GameHarness.sleep(2 * GameHarness.FRAME);
    }
}
