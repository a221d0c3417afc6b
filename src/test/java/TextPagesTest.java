import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help and about: the text pages open from the main menu and key 19 goes back. */
public class TextPagesTest {
    @Test
    public void helpAndAboutOpenTheirPagesAndBackReturns() {
        GameHarness.startToMenu();
        MenuRows.select(2);
        GameHarness.waitScreen(8, 3000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(5, 3000);
        MenuRows.select(3);
        GameHarness.waitScreen(9, 3000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(5, 3000);
        assertEquals(5, AppLifecycle.screenId);
    }
}
