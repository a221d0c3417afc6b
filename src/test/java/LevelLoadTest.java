/*
 * Starts a new game, loads each category's level in turn and checks that it became current, that
 * the player stands inside the area's span, and that no exception text reached the captured error
 * output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The level loader (screen 6) builds every category's level and hands it to play (screen 7). */
public class LevelLoadTest {
    @Test
    public void everyCategoryLoadsAndPlays() {
        ByteArrayOutputStream err = PlaySupport.captureErrors();
        GameHarness.newGame();
        for (int i = 1; i <= 13; i++) {
            // i from 1 to 13 gives categories 1 to 12, then 13 % 13 = 0, so category 0 is loaded
            // last.
            final int cat = i % 13;
            PlaySupport.load(cat, 0, -1, -1);
            assertEquals(cat, Angles.categoryIndex);
            int[] area = Angles.areaBounds[Angles.areaIndex];
            int x = AppLifecycle.fromFixed(Angles.player.x);
            assertTrue("category " + cat, x >= area[0] && x <= area[0] + area[2]);
            assertFalse("category " + cat + ": " + err, err.toString().contains("Exception"));
        }
    }
}
