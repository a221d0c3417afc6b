import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Point 25's stage row: the stage and difficulty select (14), then the stage entry menu (11),
 * whose last row travels to the chosen stage's category through the loader.
 */
public class MenuStagesTest {
    @Test
    public void theChosenStageIsTheCategoryEntered() {
        MenuSupport.newGameInTown();
        MenuSupport.openPoint(MenuSupport.POINT_25);
        MenuSupport.key(GameHarness.DOWN);
        MenuSupport.key(GameHarness.FIRE);
        GameHarness.waitScreen(14, 3000);
        // stage row 1, then the first difficulty
        MenuSupport.key(GameHarness.DOWN);
        MenuSupport.keys(GameHarness.FIRE, 2);
        GameHarness.waitScreen(11, 3000);
        GameHarness.sleep(20 * GameHarness.FRAME);
        // key 1 from row 0 wraps to the last row, which enters the stage
        MenuSupport.key(GameHarness.UP);
        MenuSupport.key(GameHarness.FIRE);
        GameHarness.waitScreen(7, 20000);
        assertEquals(ItemConfig.stageCategories[1], Angles.categoryIndex);
    }
}
