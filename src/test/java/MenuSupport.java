import static org.junit.Assert.assertEquals;

/** Steps shared by the menu tests: the town, walking to a point, keys with a settle time. */
final class MenuSupport {
    /** x of the town's NPC points 25, 26 and 28 (levels.py). */
    static final int POINT_25 = 200, POINT_26 = 520, POINT_28 = 680;

    private MenuSupport() {
    }

    /** New game, then the town (category 1, area 0) the way an exit travels: setPendingTarget. */
    static void newGameInTown() {
        GameHarness.newGame();
        PlaySupport.load(1, 0, -1, -1);
        assertEquals(1, Angles.categoryIndex);
    }

    /** Walks left or right in small steps until the player stands within 8 px of x. */
    static void walkTo(int x) {
        for (int i = 0; i < 400 && Math.abs(AppLifecycle.fromFixed(Angles.player.x) - x) >= 8; i++) {
            GameHarness.hold(AppLifecycle.fromFixed(Angles.player.x) > x ? GameHarness.LEFT : GameHarness.RIGHT, 1);
        }
        GameHarness.sleep(5 * GameHarness.FRAME);
    }

    /** Walks to an NPC point and presses 5: its menu (screen 16) opens. */
    static void openPoint(int x) {
        walkTo(x);
        key(GameHarness.FIRE);
        GameHarness.waitScreen(16, 3000);
    }

    /** Presses a key and waits a few frames for the screen to act on it. */
    static void key(int keyCode) {
        GameHarness.press(keyCode);
        GameHarness.sleep(3 * GameHarness.FRAME);
    }

    static void keys(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            key(keyCode);
        }
    }

    /** The save record as the record store holds it. */
    static byte[] record() {
        return AppLifecycle.loadRecord("Ragnarok");
    }
}
