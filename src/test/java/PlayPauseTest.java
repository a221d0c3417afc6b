import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Pause and the keys play watches besides the player's: hideNotify shows the pause panel and
 * stops the game until a key; the code *, #, *, 5 switches the cheat mode, in which # fells the
 * area's enemies and * shows the debug page; key 19 opens the in-game menu (screen 10).
 */
public class PlayPauseTest {
    @Test
    public void pauseCheatAndMenu() {
        GameHarness.newGame();
        final Actor enemy = PlaySupport.actor(21);

        // Hidden: only the pause panel (black, across the middle) is drawn and nothing moves.
        PlaySupport.between(() -> MainMidlet.controller.hideNotify());
        GameHarness.sleep(3 * GameHarness.FRAME);
        int x = enemy.x;
        GameHarness.sleep(10 * GameHarness.FRAME);
        assertEquals(x, enemy.x);
        PlaySupport.between(() -> assertEquals(0, PlaySupport.pixels()[160 * 240 + 20] & 0xffffff));
        GameHarness.press('5');
        assertFalse(Angles.hidden);
        GameHarness.waitFor(() -> enemy.x != x, 2000);

        // The cheat code: its label shows (red text on black, top left).
        GameHarness.press('*');
        GameHarness.press('#');
        GameHarness.press('*');
        GameHarness.press(GameHarness.FIRE);
        assertTrue(Angles.canPause);
        PlaySupport.between(() -> {
            int[] screen = PlaySupport.pixels();
            boolean red = false;
            for (int i = 0; i < 20 * 240; i++) {
                red |= i % 240 < 80 && (screen[i] & 0xffffff) == 0xff0000;
            }
            assertTrue(red);
        });

        // # fells the enemies; * shows the debug page (black screen) and hides it again.
        GameHarness.press('#');
        assertEquals(60, enemy.state);
        PlaySupport.waitPastHints(() -> enemy.state == 90, 5000);
        GameHarness.press('*');
        assertTrue(Angles.debugOn);
        PlaySupport.between(() -> assertEquals(0, PlaySupport.pixels()[200 * 240 + 120] & 0xffffff));
        GameHarness.press('*');
        assertFalse(Angles.debugOn);

        // The code again switches the mode off.
        GameHarness.press('*');
        GameHarness.press('#');
        GameHarness.press('*');
        GameHarness.press(GameHarness.FIRE);
        assertFalse(Angles.canPause);

        // Key 19: through the loader (screen 3) to the in-game menu.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(10, 10000);
    }
}
