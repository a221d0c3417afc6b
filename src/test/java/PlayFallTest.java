import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The companion in a battle room: when an enemy's blow takes the hero's last health he goes down
 * (state 60), the companion reacts (states 13, then 19, whose effect starts the delay) and at the
 * delay's end he stands again (state 0); key 0 sends it to the world map, which marks every area
 * of the world (21 in world 0).
 */
public class PlayFallTest {
    @Test
    public void companionRaisesFallenHeroAndOpensTheWorldMap() {
        GameHarness.newGame();
        final PlayerCharacter p = Angles.player;
        final Actor companion = Angles.camera;
        // one health left, and no heal from the companion (its wander waits out the cooldown)
        PlaySupport.between(() -> {
            p.isBlocked(p.health - 1);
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
    }
}
