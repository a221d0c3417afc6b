import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The MIDlet's life: pauseApp stops the frames and startApp runs them on; the exit row of the
 * main menu (screen 24) asks twice, then writes both records and ends the loop.
 */
public class ExitTest {
    @Test
    public void pauseResumeAndExit() {
        GameHarness.startToMenu();
        MainMidlet midlet = (MainMidlet) MainMidlet.midlet;
        midlet.pauseApp();
        GameHarness.sleep(3 * GameHarness.FRAME);
        int frames = AppLifecycle.frameCounter;
        GameHarness.sleep(5 * GameHarness.FRAME);
        assertEquals(frames, AppLifecycle.frameCounter);
        midlet.startApp();
        GameHarness.waitFor(() -> AppLifecycle.frameCounter > frames, 2000);

        // without a save the menu skips Continue: four moves reach the exit row
        MenuRows.select(4);
        GameHarness.waitScreen(24, 3000);
        assertNull(AppLifecycle.loadRecord("Ragnarok"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(24, AppLifecycle.screenId);
        assertNull(AppLifecycle.loadRecord("Ragnarok"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> AppLifecycle.loop == null, 3000);
        assertEquals(137, AppLifecycle.loadRecord("Ragnarok").length);
        assertNotNull(AppLifecycle.loadRecord("Rpay"));
    }
}
