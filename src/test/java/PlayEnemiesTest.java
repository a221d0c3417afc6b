import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Enemies (Npc) in category 3: they come and strike, take the player's blows, die, drop pick-ups
 * and give experience (a level when the threshold is passed); a shut exit opens only when every
 * enemy, spawned ones too, is down; the gate opens only when its enemies are down and then runs
 * its scene event, whose dialog types its text and goes on with key 5; in category 4 an exit of
 * trigger 1 opens when the boss cart stands on it.
 */
public class PlayEnemiesTest {
    @Test
    public void enemiesExperienceGateAndScene() {
        ByteArrayOutputStream err = PlaySupport.captureErrors();
        GameHarness.newGame();
        PlaySupport.load(3, 0, -1, -1);
        final PlayerCharacter p = Angles.player;
        final Npc first = (Npc) PlaySupport.actor(21);
        final Npc second = (Npc) PlaySupport.actor(22);
        final Actor gate = PlaySupport.actor(31);

        // The gate stays shut while its enemies are up, even with the player inside its box
        // (x 656..704).
        PlaySupport.between(() -> p.x = AppLifecycle.toFixed(680));
        GameHarness.sleep(5 * GameHarness.FRAME);
        assertEquals(0, gate.state);
        assertFalse(Angles.eventPending);
        PlaySupport.between(() -> p.x = AppLifecycle.toFixed(360));

        // The enemies come to the player and strike.
        int full = p.health;
        GameHarness.waitFor(() -> p.health < full, 15000);

        // Nearly spent enemies and experience 10 short of level 2 (500): the first kill gives 30,
        // a level, full health, and drops that fly to the player. The exit (type 52, id 11; shut
        // here) opens only when no enemy is up, spawned ones (a copy of the first, outside the
        // room's list) too.
        Actor found = null;
        for (Actor a : Angles.mapObjects[Angles.areaIndex]) {
            found = a != null && a.script[0] == 52 && a.script[1] == 11 ? a : found;
        }
        final Actor exit = found;
        final Npc[] spawned = new Npc[1];
        PlaySupport.between(() -> {
            exit.script[6] = 0;
            exit.setAction(0);
            spawned[0] = (Npc) first.spawnActor(AppLifecycle.fromFixed(p.x) + 40, AppLifecycle.fromFixed(p.y), 0);
            first.health = 1;
            second.health = 1;
            p.experience = AppLifecycle.toFixed(490);
            p.restoreHealth(p.stats[0]);
        });
        for (int i = 0; i < 60 && (first.state != 90 || second.state != 90); i++) {
            Npc target = first.state != 90 ? first : second;
            GameHarness.press(target.x < p.x ? GameHarness.LEFT : GameHarness.RIGHT);
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(90, first.state);
        assertEquals(90, second.state);
        assertEquals(2, p.experienceLevel);
        assertEquals(20 + 30, p.expRemainder);
        // The HUD's experience line (y 314, from x 10, 220 px for a level) shows 50 of 604.
        PlaySupport.between(() -> {
            int[] screen = PlaySupport.pixels();
            assertEquals(0xffea00, screen[314 * 240 + 10 + 220 * 50 / 604] & 0xffffff);
            assertTrue((screen[314 * 240 + 10 + 220 * 50 / 604 + 2] & 0xffffff) != 0xffea00);
        });
        GameHarness.waitFor(() -> p.abilityCharges[0] + p.abilityCharges[1] + p.abilityCharges[2] + p.abilityCharges[3] > 0, 3000);

        PlaySupport.between(() -> p.x = AppLifecycle.toFixed(100));
        GameHarness.sleep(5 * GameHarness.FRAME);
        assertEquals(0, exit.script[6]);
        PlaySupport.between(() -> {
            p.x = spawned[0].x - AppLifecycle.toFixed(30);
            spawned[0].health = 1;
        });
        for (int i = 0; i < 30 && spawned[0].state != 90; i++) {
            GameHarness.press(spawned[0].x < p.x ? GameHarness.LEFT : GameHarness.RIGHT);
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitFor(() -> exit.script[6] == 1, 2000);
        PlaySupport.between(() -> p.x = AppLifecycle.toFixed(360));

        // With all down, touching the gate runs scene event 41: bars, then text 514 typed in a
        // few characters a frame; 5 shows it all, 5 again closes it and the event ends.
        PlaySupport.walk(GameHarness.RIGHT, () -> Angles.eventPending, 10000);
        GameHarness.waitFor(() -> Angles.revealedChars > 0, 2000);
        assertTrue(Angles.revealedChars < Angles.scriptText.length());
        GameHarness.press(GameHarness.FIRE);
        assertEquals("The way is clear.", Angles.scriptText);
        assertEquals(Angles.scriptText.length(), Angles.revealedChars);
        PlaySupport.between(() -> assertEquals(0, PlaySupport.pixels()[5 * 240 + 120] & 0xffffff));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> !Angles.eventPending, 2000);
        assertEquals(90, gate.state);

        // Category 4: exit 13 (x 1496) made a shut exit of trigger 1 that names id 99 in room 0,
        // where there is none. The cart, ridden to the rails' end (x 1450), stands on it: it opens
        // alone.
        PlaySupport.load(4, 1, 1040, 240);
        final PlayerCharacter q = Angles.player;
        Actor found13 = null;
        for (Actor a : Angles.mapObjects[Angles.areaIndex]) {
            found13 = a != null && a.script[0] == 71 && a.script[1] == 13 ? a : found13;
        }
        final Actor switch13 = found13;
        PlaySupport.between(() -> {
            switch13.script[6] = 0;
            switch13.script[7] = 1;
            switch13.script[8] = 0;
            switch13.script[9] = 99;
            switch13.setAction(0);
        });
        GameHarness.sleep(5 * GameHarness.FRAME);
        assertEquals(0, switch13.state);
        PlaySupport.walk(GameHarness.RIGHT, () -> q.x > AppLifecycle.toFixed(1255), 5000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> switch13.script[6] == 1, 5000);
        assertEquals(2, switch13.state);
        assertFalse(err.toString(), err.toString().contains("Exception"));
    }
}
