import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Play (screen 7) from a new game: keys 1 to 4 move the player against solid tiles, each frame
 * draws the level, its actors and the HUD, and exits change the area and, at the last area, the
 * world (through setPendingTarget and the level loader).
 */
public class PlayMoveTest {
    static final int PLAYER = 0x3060c0, ENEMY = 0xc03030, FLOOR = 0x205020, HEALTH = 0xfe0100;

    @Test
    public void movingDrawingAndExits() {
        ByteArrayOutputStream err = PlaySupport.captureErrors();
        GameHarness.newGame();
        final PlayerCharacter p = Angles.player;

        // A key held moves the player; the view follows and draws it, the enemy it walks to, the
        // floor tiles and the health bar.
        int x0 = p.x;
        PlaySupport.walk(GameHarness.RIGHT, () -> AppLifecycle.fromFixed(p.x) > 430, 5000);
        assertTrue(p.x > x0);
        PlaySupport.between(() -> {
            int[] screen = PlaySupport.pixels();
            Actor enemy = PlaySupport.actor(21);
            assertEquals(PLAYER, screen[(p.screenY - 12) * 240 + p.screenX] & 0xffffff);
            // the enemy (20 px wide) may stand behind the player (16 px): look across its box
            boolean seen = false;
            for (int dx = -10; dx < 10; dx++) {
                seen |= (screen[(enemy.screenY - 12) * 240 + enemy.screenX + dx] & 0xffffff) == ENEMY;
            }
            assertTrue(seen);
            assertEquals(FLOOR, screen[100 * 240 + 60] & 0xffffff);
            assertEquals(HEALTH, screen[12 * 240 + 80] & 0xffffff);
        });

        // Down stops on the solid bottom row (y 304 on), not at the area's bottom (320).
        GameHarness.hold(GameHarness.DOWN, 40);
        assertEquals(303, AppLifecycle.fromFixed(p.y));

        // Right on, through exit 11 (x 712) into area 1 beside its exit 12 (at 824 - 16 + 32 + 20 =
        // 860), still walking right; on through exit 13 into the last area: outside the town that
        // loads the next world (2).
        MainMidlet.controller.keyPressed(GameHarness.RIGHT);
        // (areaIndex changes a moment before x, inside the same frame)
        GameHarness.waitFor(() -> Angles.areaIndex == 1 && AppLifecycle.fromFixed(p.x) > 800, 15000);
        int x = AppLifecycle.fromFixed(p.x);
        assertTrue("x " + x, x >= 860 && x < 900);
        PlaySupport.walk(GameHarness.RIGHT, () -> AppLifecycle.screenId == 6, 15000);
        GameHarness.waitScreen(7, 20000);
        assertEquals(2, Angles.categoryIndex);
        assertEquals(2, Angles.areaIndex);
        assertFalse(err.toString(), err.toString().contains("Exception"));
    }
}
