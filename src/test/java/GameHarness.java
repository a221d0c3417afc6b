import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Runs the game in MicroEmulator's headless device, in this JVM, and drives it as a player does:
 * key presses on the canvas, at the game's own frame rate.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int FRAME = 70;

    private GameHarness() {
    }

    /** Starts the MIDlet, answers the sound prompt with the given key and waits for the title. */
    static void startToTitle(int soundAnswer) {
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
                new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"}));
        host.setDaemon(true);
        host.start();
        waitScreen(1, 20000);
        sleep(25 * FRAME);
        press(soundAnswer);
        waitScreen(4, 20000);
    }

    /** Starts with sound off and goes on from the title to the main menu. */
    static void startToMenu() {
        startToTitle(SOFT_RIGHT);
        press(FIRE);
        waitScreen(5, 5000);
        waitFor(() -> Angles.hintSprite.getAnimation() == 12, 3000);
    }

    /** From the main menu, starts a new game and waits until play runs. */
    static void newGame() {
        startToMenu();
        press(FIRE);
        waitScreen(7, 20000);
        sleep(10 * FRAME);
    }

    static void press(int keyCode) {
        MainMidlet.controller.keyPressed(keyCode);
        sleep(2 * FRAME);
        MainMidlet.controller.keyReleased(keyCode);
        sleep(2 * FRAME);
    }

    static void hold(int keyCode, int frames) {
        MainMidlet.controller.keyPressed(keyCode);
        sleep(frames * FRAME);
        MainMidlet.controller.keyReleased(keyCode);
        sleep(FRAME);
    }

    static void waitScreen(int screen, long ms) {
        waitFor(() -> AppLifecycle.screenId == screen, ms);
    }

    static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out on screen " + AppLifecycle.screenId, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
