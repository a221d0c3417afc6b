import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Save and continue: the player walks into the town's second area, saves through the in-game menu (row "9",
 * screen 25), the game is put back to the state of a fresh boot that reads the two records
 * (loadRpay, loadRagnarok), and Continue finds the player where and as they were.
 */
public class SaveTest {
    @Test
    public void continueRestoresWhatTheSavePromptWrote() {
        GameHarness.newGame();
        // travel to the town as PlayerCharacter's exits do
        PlaySupport.load(1, 0, -1, -1);
        // walk right through the exit into area 1, and on
        MainMidlet.controller.keyPressed(GameHarness.RIGHT);
        GameHarness.waitFor(() -> Angles.areaIndex == 1, 10000);
        MainMidlet.controller.keyReleased(GameHarness.RIGHT);
        GameHarness.hold(GameHarness.RIGHT, 10);
        GameHarness.sleep(10 * GameHarness.FRAME);

        PlayerCharacter p = Angles.player;
        p.experienceLevel = 7;
        p.skillLevels[3] = 300;
        p.expRemainder = 1234;
        p.perkLevels[5] = 2;
        p.equippedItems[2] = 3;
        p.itemSlots[1][2] = 9;
        p.abilityCharges[2] = 500;
        p.abilityCharges[8] = 5;
        Angles.shownTexts[3] = 1;
        Angles.mapFlagsGrid[4][1][2] = 1;
        Angles.unlockItem(9, 1);
        int x = AppLifecycle.fromFixed(p.x);
        int y = AppLifecycle.fromFixed(p.y);
        assertEquals(1, Angles.areaIndex);
        assertTrue(x > 860);

        // in-game menu, row 4 (action 9): the save prompt; confirm, and the game goes to the main menu
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(10, 10000);
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(25, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(5, 20000);
        byte[] record = AppLifecycle.loadRecord("Ragnarok");
        assertEquals(137, record.length);
        assertEquals(1, record[0]);
        assertEquals(1, record[86]);
        assertNotNull(AppLifecycle.loadRecord("Rpay"));

        // forget everything in memory, then read the records as the boot does
        Angles.resetSaveData();
        Angles.mapFlagsGrid[4][1][2] = 0;
        Angles.saveBytes = null;
        Angles.demoMode = false;
        Angles.loadRpay();
        Angles.loadRagnarok();
        assertFalse(Angles.demoMode);

        // Continue (row 1, where the menu's cursor starts when a save exists)
        GameHarness.waitFor(() -> Angles.hintSprite.getAnimation() == 12, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> AppLifecycle.screenId == 7 && Angles.player != null, 30000);
        p = Angles.player;
        assertEquals(1, Angles.categoryIndex);
        assertEquals(1, Angles.areaIndex);
        assertEquals(x, AppLifecycle.fromFixed(p.x));
        assertEquals(y, AppLifecycle.fromFixed(p.y));
        assertEquals(7, p.experienceLevel);
        assertEquals(300, p.skillLevels[3]);
        assertEquals(1234, p.expRemainder);
        // the saved experience counts: at level 7 one more point passes the 1124 threshold
        PlaySupport.between(() -> Angles.player.gainExperience(1));
        assertEquals(8, p.experienceLevel);
        assertEquals(2, p.perkLevels[5]);
        assertEquals(3, p.equippedItems[2]);
        assertEquals(9, p.itemSlots[1][2]);
        assertEquals(500, p.abilityCharges[2]);
        assertEquals(5, p.abilityCharges[8]);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 0, 0}, Angles.shownTexts);
        assertEquals(1, Angles.mapFlagsGrid[4][1][2]);
        assertTrue(Angles.isItemUnlocked(9, 1));
    }
}
