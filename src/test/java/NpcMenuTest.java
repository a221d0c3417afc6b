import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The town's NPC points (25, 26, 28): key 5 opens their menu (screen 16), and through it the
 * equipment screen and the perk tree, whose changes are saved; key 0 opens the world map.
 */
public class NpcMenuTest {
    @BeforeClass
    public static void town() {
        MenuSupport.newGameInTown();
    }

    private static void back(int screen) {
        MenuSupport.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(screen, 3000);
    }

    @Test
    public void point25OpensTheStatusSheetAndItsLastRowLeaves() {
        MenuSupport.openPoint(MenuSupport.POINT_25);
        MenuSupport.key(GameHarness.FIRE);
        GameHarness.waitScreen(13, 3000);
        assertEquals(1, Angles.currentScreen);
        back(16);
        MenuSupport.keys(GameHarness.DOWN, 2);
        MenuSupport.key(GameHarness.FIRE);
        GameHarness.waitScreen(7, 3000);
    }

    @Test
    public void equipmentTakesOffAndPutsOnAnItemAndChangesTheSuit() {
        PlayerCharacter player = Angles.player;
        MenuSupport.openPoint(MenuSupport.POINT_28);
        MenuSupport.key(GameHarness.DOWN);
        MenuSupport.key(GameHarness.FIRE);
        GameHarness.waitScreen(13, 3000);
        assertEquals(2, Angles.currentScreen);
        // slot 1 lists the owned item 0, which is worn: compare (5), apply (5) takes it off
        MenuSupport.key(GameHarness.DOWN);
        MenuSupport.keys(GameHarness.FIRE, 3);
        assertEquals(-1, player.equippedItems[1]);
        assertEquals(-1, MenuSupport.record()[30]);
        MenuSupport.keys(GameHarness.FIRE, 2);
        assertEquals(0, player.equippedItems[1]);
        assertEquals(0, MenuSupport.record()[30]);
        // slot 5 is the suit: suit 1
        MenuSupport.key(GameHarness.SOFT_RIGHT);
        MenuSupport.keys(GameHarness.DOWN, 5);
        MenuSupport.key(GameHarness.FIRE);
        MenuSupport.key(GameHarness.DOWN);
        MenuSupport.keys(GameHarness.FIRE, 2);
        assertEquals(1, PlayerCharacter.weaponType);
        MenuSupport.key(GameHarness.SOFT_RIGHT);
        back(16);
        back(7);
    }

    @Test
    public void perkTreeRaisesTheSelectedPerkAndSavesIt() {
        PlayerCharacter player = Angles.player;
        MenuSupport.openPoint(MenuSupport.POINT_26);
        MenuSupport.key(GameHarness.FIRE);
        GameHarness.waitScreen(12, 3000);
        // key 5 enters the nodes of page 0 at node 0, key 5 again raises its perk
        int perk = Angles.findRecord(0, 0)[0];
        MenuSupport.keys(GameHarness.FIRE, 2);
        assertEquals(1, player.perkLevels[perk]);
        // four 2-bit perk levels a byte from save byte 22
        assertEquals(1, MenuSupport.record()[22 + perk / 4] >> (perk % 4 * 2) & 3);
        back(12);
        back(16);
        back(7);
    }

    @Test
    public void key0OpensTheWorldMapAndKey0ClosesItBackToPlay() {
        MenuSupport.walkTo(300);
        int[][] level = Angles.areaBounds;
        GameHarness.press('0');
        GameHarness.waitScreen(15, 3000);
        GameHarness.sleep(10 * GameHarness.FRAME);
        // the scene layout: one rect a town area
        assertNotSame(level, Angles.areaBounds);
        assertEquals(4, Angles.areaBounds.length);
        GameHarness.press('0');
        GameHarness.waitScreen(7, 3000);
        assertSame(level, Angles.areaBounds);
        MenuSupport.walkTo(360);
        assertEquals(360, AppLifecycle.fromFixed(Angles.player.x), 8);
    }
}
