import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** More games (main menu's last row, screen 23): confirming writes both records and ends the loop. */
public class MoreGamesTest {
    @Test
    public void moreGamesSavesAndEnds() {
        GameHarness.startToMenu();
        MenuRows.select(5);
        GameHarness.waitScreen(23, 3000);
        assertNull(AppLifecycle.loadRecord("Rpay"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> AppLifecycle.loop == null, 3000);
        assertEquals(137, AppLifecycle.loadRecord("Ragnarok").length);
        assertNotNull(AppLifecycle.loadRecord("Rpay"));
    }
}
