import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * updateScreen's views (screen 13), opened from the menu of the town's point 28: the status
 * sheet, synthesis (with both refusals) and enchanting.
 */
public class MenuViewsTest {
    @BeforeClass
    public static void town() {
        MenuSupport.newGameInTown();
    }

    /** Opens point 28's menu and selects a row: 0 status, 1 equipment, 2 synthesis, 3 enchanting. */
    private static void openRow(int row, int view) {
        MenuSupport.openPoint(MenuSupport.POINT_28);
        MenuSupport.keys(GameHarness.DOWN, row);
        MenuSupport.key(GameHarness.FIRE);
        GameHarness.waitScreen(13, 3000);
        assertEquals(view, Angles.currentScreen);
    }

    private static void backToPlay() {
        MenuSupport.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(16, 3000);
        MenuSupport.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(7, 3000);
    }

    /** Key 5 twice: the confirm box, then the purchase; a third 5 dismisses the message. */
    private static void buy() {
        MenuSupport.key(GameHarness.FIRE);
        MenuSupport.key(GameHarness.FIRE);
        assertTrue("a message is shown", Angles.busy);
        MenuSupport.key(GameHarness.FIRE);
    }

    @Test
    public void statusSheetOpensAndKey19GoesBack() {
        openRow(0, 1);
        backToPlay();
    }

    @Test
    public void synthesisSpendsTheChargesOnceAndEnchantingFitsThePlugIn() {
        PlayerCharacter player = Angles.player;
        openRow(2, 6);
        // recipe 0 of category 0 costs 60, 20, 20, 20: a new player has no charges
        buy();
        assertFalse(player.hasAbilityBit(5, 0));
        assertEquals(0, player.abilityCharges[0]);

        for (int i = 0; i < 4; i++) {
            player.abilityCharges[i] = 200;
        }
        buy();
        assertTrue(player.hasAbilityBit(5, 0));
        assertArrayEquals(new int[] {140, 180, 180, 180}, java.util.Arrays.copyOf(player.abilityCharges, 4));
        assertEquals(1, MenuSupport.record()[0]);
        // owned already: refused, nothing spent
        buy();
        assertEquals(140, player.abilityCharges[0]);

        // recipe 0 of category 1 (key 4), a plug-in of size 2 for that category's items
        MenuSupport.key(GameHarness.RIGHT);
        buy();
        assertTrue(player.hasAbilityBit(6, 0));
        backToPlay();

        // enchanting: category 1, its owned item 0, slot 0, plug-in 0
        openRow(3, 7);
        MenuSupport.key(GameHarness.RIGHT);
        MenuSupport.keys(GameHarness.FIRE, 3);
        assertEquals(0, player.itemSlots[1][0]);
        // saved by player.saveState: slot bytes from 34, category 1 after category 0's 5
        assertEquals(0, Angles.saveBytes[34 + 5]);
        // key 5 dismisses the message, key 19 leaves the slot list
        MenuSupport.key(GameHarness.FIRE);
        MenuSupport.key(GameHarness.SOFT_RIGHT);
        backToPlay();
    }

    @Test
    public void enchantingCountsTheSlotsOfTheSelectedCategorysItem() {
        PlayerCharacter player = Angles.player;
        // category 0 owns items 0 and 4 and a plug-in of size 2; item 4 has 3 slots, all taken
        // by plug-in 4 (size 3), as at the start of world 0
        player.setAbilityBit(0, 0);
        player.setAbilityBit(0, 4);
        player.setAbilityBit(5, 1);
        player.itemSlots[0][4] = 4;
        openRow(3, 7);
        // keys 4 and 3 put the cursors on category 0, item row 0; key 2 selects item 4
        MenuSupport.key(GameHarness.RIGHT);
        MenuSupport.key(GameHarness.LEFT);
        MenuSupport.key(GameHarness.DOWN);
        // its slot list: key 1 from slot 0 wraps to the last of its 3 slots
        MenuSupport.key(GameHarness.FIRE);
        MenuSupport.key(GameHarness.UP);
        assertEquals(2, Angles.frameCountB);
        // no slot is free: the plug-in is refused
        MenuSupport.keys(GameHarness.FIRE, 2);
        assertTrue("a message is shown", Angles.busy);
        assertArrayEquals(new int[] {-1, -1, -1, -1, 4}, player.itemSlots[0]);
        MenuSupport.key(GameHarness.FIRE);
        MenuSupport.key(GameHarness.SOFT_RIGHT);
        backToPlay();
    }
}
