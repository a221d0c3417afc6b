import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** New game: clears the save, loads the first level and plays. */
public class NewGameTest {
    @Test
    public void newGameLoadsTheFirstLevelWithThePlayer() {
        GameHarness.newGame();
        assertEquals(7, AppLifecycle.screenId);
        assertEquals(0, Angles.categoryIndex);
        assertNotNull(Angles.player);
        assertEquals(0, Angles.saveBytes[0]);
    }
}
