import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (screen 10, reached from play with key 19 through the loader): its rows open
 * their screens and key 19 comes back; the save row saves in the town and ends at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void play() {
        GameHarness.newGame();
    }

    private static void openMenu() {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(10, 20000);
    }

    /** Moves down to a row, selects it, waits for its screen and goes back with key 19. */
    private static void rowAndBack(int row, int screen) {
        MenuSupport.keys(GameHarness.DOWN, row);
        MenuSupport.key(GameHarness.FIRE);
        GameHarness.waitScreen(screen, 3000);
        MenuSupport.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(10, 3000);
    }

    @Test
    public void rowsOpenTheirScreensAndResumeGoesBackToPlay() {
        openMenu();
        MenuSupport.key(GameHarness.FIRE);
        GameHarness.waitScreen(7, 20000);

        openMenu();
        rowAndBack(1, 20);
        rowAndBack(2, 8);
        rowAndBack(3, 9);
        rowAndBack(5, 13);
        assertEquals(1, Angles.currentScreen);
        rowAndBack(6, 13);
        assertEquals(2, Angles.currentScreen);
        MenuSupport.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(7, 20000);
        assertEquals(0, Angles.categoryIndex);
    }

    @Test
    public void saveInTheTownWritesTheRecordAndEndsAtTheMainMenu() {
        PlaySupport.load(1, 0, -1, -1);
        openMenu();
        MenuSupport.keys(GameHarness.DOWN, 4);
        MenuSupport.key(GameHarness.FIRE);
        GameHarness.waitScreen(25, 3000);
        MenuSupport.key(GameHarness.FIRE);
        GameHarness.waitScreen(5, 20000);
        byte[] saved = MenuSupport.record();
        assertNotNull(saved);
        assertEquals(1, saved[0]);
        assertEquals(1, saved[86]);
    }
}
