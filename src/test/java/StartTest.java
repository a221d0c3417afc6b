import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Start: boot load, sound prompt, logo, loader and title lead to the main menu. */
public class StartTest {
    @Test
    public void bootReachesTheMainMenuAndNoSwitchesSoundOff() {
        GameHarness.startToTitle(GameHarness.SOFT_RIGHT);
        assertFalse(Angles.soundEnabled);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(5, 3000);
        assertEquals(5, AppLifecycle.screenId);
    }
}
