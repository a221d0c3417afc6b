import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player's jobs on PlayerCharacter's keys: the attack (5) lowers an enemy's health, the
 * weapon skill of the weapon type spends magic, a pick-up adds a charge, the potions (* and #)
 * restore health and magic and spend a charge, and a full charge meter starts the special move;
 * a skill's blow follows the struck enemy's weakness to its element.
 */
public class PlayFightTest {
    @Test
    public void attackSkillPickUpPotionsAndSpecialMove() {
        GameHarness.newGame();
        PlayerCharacter p0 = Angles.player;

        // Weapon skill: the key of the weapon type (0: key 1) costs requiredCoins of magic.
        int mana = p0.mana;
        int key = new int[] {'1', '7', '3', '9'}[PlayerCharacter.weaponType];
        GameHarness.press(key);
        assertEquals(30, p0.state);
        assertEquals(mana - p0.requiredCoins, p0.mana);

        // Attack: walk up to the enemies, which come to meet the player, and press 5.
        final Npc enemy = (Npc) PlaySupport.actor(21);
        int full = enemy.health;
        PlaySupport.walk(GameHarness.RIGHT, () -> enemy.x - p0.x < AppLifecycle.toFixed(40), 5000);
        for (int i = 0; i < 20 && enemy.health == full; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue(enemy.health < full);

        // A blow may have let loose gauge orbs; they reach the player and show their hint once.
        PlaySupport.waitPastHints(() -> java.util.Arrays.stream(Angles.activeObjects).allMatch(o -> o == null), 7000);

        // Category 7 has no enemies: pick-up 105 (x 200, left of the start) adds a health potion.
        PlaySupport.load(7, 0, -1, -1);
        final PlayerCharacter p = Angles.player;
        PlaySupport.walk(GameHarness.LEFT, () -> p.abilityCharges[4] == 1, 5000);

        // Potion *: 30% of the health there is, kept in the pool a later hit takes from.
        PlaySupport.between(() -> p.takeDamage(p.health - 100));
        GameHarness.press('*');
        assertEquals(130, p.health);
        assertEquals(0, p.abilityCharges[4]);
        PlaySupport.between(() -> p.takeDamage(10));
        assertEquals(120, p.health);

        // Potion #: the same for magic, with a charge set aside for it.
        PlaySupport.between(() -> {
            p.drainMagic(p.mana - 100);
            p.abilityCharges[5] = 1;
        });
        GameHarness.press('#');
        assertEquals(130, p.mana);
        assertEquals(0, p.abilityCharges[5]);

        // Special move: the charge meter reaching 100 turns the screen white (action 104); holding
        // key 4 then runs the move (105, 106) back to idle.
        PlaySupport.between(() -> {
            p.chargeMeter = 100;
            p.lastChargeTime = AppLifecycle.currentTime();
        });
        GameHarness.waitFor(() -> p.state == 104, 2000);
        GameHarness.sleep(3 * GameHarness.FRAME);
        PlaySupport.between(() -> assertEquals(0xffffff, PlaySupport.pixels()[60 * 240 + 60] & 0xffffff));
        PlaySupport.walk(GameHarness.RIGHT, () -> p.state == 105, 2000);
        GameHarness.waitFor(() -> p.state == 0, 15000);

        // A skill strikes with its element against the struck enemy's masks: suit 1 (key 7)
        // casts element 1, to which type 2 is weak, so a blow takes (the hero's 30 / 2 - the
        // enemy's 10 * 2 / 5) * 20 * 3 = 660 (+-30 by the roll, twice that on a critical) where a
        // resisted one takes 110.
        PlaySupport.between(() -> PlayerCharacter.weaponType = 1);
        PlaySupport.load(3, 0, -1, -1);
        final PlayerCharacter p3 = Angles.player;
        final Npc foe = (Npc) PlaySupport.actor(21);
        PlaySupport.walk(GameHarness.RIGHT, () -> foe.x - p3.x < AppLifecycle.toFixed(60), 5000);
        final int before = foe.health;
        GameHarness.press('7');
        GameHarness.waitFor(() -> foe.health < before, 5000);
        assertTrue("blow " + (before - foe.health), before - foe.health >= 600);
    }
}
