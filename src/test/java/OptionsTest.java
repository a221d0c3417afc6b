import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound: yes at the prompt switches it on; the options row of the main menu switches it off. */
public class OptionsTest {
    @Test
    public void promptYesTurnsSoundOnAndOptionsTurnItOff() {
        GameHarness.startToTitle(GameHarness.SOFT_LEFT);
        assertTrue(Angles.soundEnabled);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(5, 3000);
        MenuRows.select(1);
        GameHarness.waitScreen(20, 3000);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertFalse(Angles.soundEnabled);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(5, 3000);
    }
}
