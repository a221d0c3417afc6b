import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Things the player uses with key 5 or by walking in: the town's sign, NPC point and companion
 * (category 1), the lever and the boss cart on its rails (category 4), a teleporter (category 5).
 */
public class PlayPlacesTest {
    @Test
    public void signNpcCompanionLeverBossAndTeleporter() {
        GameHarness.newGame();

        // Sign: key 5 shows its text (284 + 40), key 5 again takes it away.
        PlaySupport.load(1, 1, 1040, 240);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(AppLifecycle.getText(324), Angles.currentText);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("", Angles.currentText);

        // NPC point 25: key 5 opens its menu (screen 16); key 19 goes back to play.
        PlaySupport.between(() -> Angles.setPendingTarget(1, 0, 200, 240));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(16, AppLifecycle.screenId);
        assertEquals(25, Angles.currentLevel);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(7, 3000);

        // Companion: key 0 sends it through its turn to the world map (screen 15); key 0 there
        // goes back to play.
        int phase = Actor.phase;
        GameHarness.press('0');
        assertEquals(3 - phase, Actor.phase);
        GameHarness.waitScreen(15, 5000);
        GameHarness.press('0');
        GameHarness.waitScreen(7, 3000);

        // Lever: key 5 turns it (state 1 to 0) and counts it in counter 0; again turns it back.
        PlaySupport.load(4, 1, 1040, 240);
        final PlayerCharacter p = Angles.player;
        Actor lever = PlaySupport.actor(61);
        int count = p.getCounter((byte) 0);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, lever.state);
        assertEquals(count + 1, p.getCounter((byte) 0));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, lever.state);
        assertEquals(count, p.getCounter((byte) 0));

        // Boss cart: key 5 beside it mounts it; it rolls right along the rails, 8 px a frame,
        // carrying the player, and lets the player off where they end (x 1450).
        PlaySupport.walk(GameHarness.RIGHT, () -> p.x > AppLifecycle.toFixed(1255), 5000);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(p.isStopped());
        GameHarness.waitFor(() -> !p.isStopped(), 5000);
        assertTrue(Angles.boss.x >= AppLifecycle.toFixed(1440));
        assertEquals(Angles.boss.x + AppLifecycle.toFixed(2), p.x);

        // Teleporter: one whose target id (script[10]) has no match in area 1 leaves the player
        // in area 0, walking on past it; with its target 65 there, walking into its box moves
        // the player to (1100, 239) in area 1.
        PlaySupport.load(5, 0, -1, -1);
        final PlayerCharacter q = Angles.player;
        final Actor teleporter = PlaySupport.actor(64);
        PlaySupport.between(() -> teleporter.script[10] = 99);
        PlaySupport.walk(GameHarness.LEFT, () -> q.x < AppLifecycle.toFixed(240), 5000);
        assertEquals(0, Angles.areaIndex);
        PlaySupport.between(() -> teleporter.script[10] = 65);
        PlaySupport.walk(GameHarness.RIGHT, () -> Angles.areaIndex == 1 && q.x > AppLifecycle.toFixed(800), 5000);
        assertTrue(AppLifecycle.abs(q.x - AppLifecycle.toFixed(1100)) < AppLifecycle.toFixed(20));
    }
}
