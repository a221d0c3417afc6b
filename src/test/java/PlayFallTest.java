import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The companion in a battle room: when an enemy's blow takes the hero's last health he goes down
 * (state 60), the companion reacts (states 13, then 19, whose effect starts the delay) and at the
 * delay's end he stands again (state 0); key 0 sends it to the world map, which marks every area
 * of the world (21 in world 0). Standing again counts the plug-ins fitted to the equipped items.
 */
public class PlayFallTest {
    @Test
    public void companionRaisesFallenHeroAndOpensTheWorldMap() {
        ByteArrayOutputStream err = PlaySupport.captureErrors();
        GameHarness.newGame();
        final PlayerCharacter p = Angles.player;
        final Actor companion = Angles.camera;
        // one health left, and no heal from the companion (its wander waits out the cooldown)
        PlaySupport.between(() -> {
            p.takeDamage(p.health - 1);
            companion.setCooldown(100000);
        });
        GameHarness.waitFor(() -> p.state == 60, 15000);
        GameHarness.waitFor(() -> companion.state == 19, 5000);
        GameHarness.waitFor(() -> p.state != 60, 5000);
        assertEquals(0, p.state);

        GameHarness.waitFor(() -> companion.state == 4, 5000);
        GameHarness.press('0');
        GameHarness.waitScreen(15, 5000);
        GameHarness.sleep(10 * GameHarness.FRAME);
        assertEquals(21, Angles.areaBounds.length);
        GameHarness.press('0');
        GameHarness.waitScreen(7, 3000);

        // In world 2, plug-ins fitted and saved as enchanting does: plug-in 0 of category 2 (size
        // 1) on the item worn there, and in category 1 plug-ins 0..2 on items 1..3, which he does
        // not wear (item 0, with 2 slots). He falls, and stands again counting the worn item's alone.
        PlaySupport.load(2, 0, -1, -1);
        final PlayerCharacter p2 = Angles.player;
        final Actor companion2 = Angles.camera;
        PlaySupport.between(() -> {
            p2.itemSlots[2][0] = p2.equippedItems[2];
            for (int j = 0; j < 3; j++) {
                p2.itemSlots[1][j] = j + 1;
            }
            p2.saveState();
            p2.takeDamage(p2.health - 1);
            companion2.setCooldown(100000);
        });
        GameHarness.waitFor(() -> p2.state == 60, 15000);
        GameHarness.waitFor(() -> p2.state != 60, 10000);
        GameHarness.waitFor(() -> companion2.state == 4, 5000);
        assertFalse(err.toString(), err.toString().contains("Exception"));
    }
}
