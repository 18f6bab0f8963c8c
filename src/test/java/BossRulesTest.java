/*
 * Checks the boss-level rules by driving the running game through Phone. Each test reaches a quiet
 * boss state with playCalm, fires with Phone.shootBoss and reads the game's static fields back.
 * The tests expect three rules: whatever stands in the boss's slot takes a shot before the boss
 * does, the kill bonus grows with the level, and on level 7 a hit boss moves to a civilian's slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The rules of the boss levels: hits, what stands in front of the boss, bonuses and level 7. */
public class BossRulesTest {

    /**
     * Starts the level with every slot emptied and every spawn put off. It then sets bossState to
     * 1, the state shootBoss waits for, and puts the boss in the gun's slot so that the next shot
     * aims at it.
     */
    private static void playCalm(int level) {
        Phone.start();
        Phone.play(level);
        Phone.calm();
        Phone.set("bossState", 1);
        Phone.set("bossSlot", Phone.getInt("gunSlot"));
    }

    @Test
    public void whatStandsInTheBossSlotTakesTheShotFirstAndEnemiesGiveNothing() {
        playCalm(3);
        int slot = Phone.getInt("gunSlot");
        // A boss projectile (0x400) in that slot takes the shot instead of the boss, so the boss's
        // health stays at 100.
        Phone.array("projectileState")[slot] = 0x400;
        Phone.shootBoss();
        assertEquals(100, Phone.getInt("bossHealth"));
        assertEquals("a shot boss projectile explodes", 0x401, Phone.array("projectileState")[slot]);
        Phone.waitFor("the explosion over", () -> Phone.array("projectileState")[slot] == 0);

        Phone.array("enemyState")[slot] = 0x200;
        Phone.shootBoss();
        assertEquals(100, Phone.getInt("bossHealth"));
        assertEquals(0x201, Phone.array("enemyState")[slot]);
        assertEquals(0, Phone.getInt("hits"));
        assertEquals(0, Phone.getInt("score"));

        // The shot reaches the boss only once the enemy has left the slot. It takes 5 of the
        // boss's 100 health and moves bossState to 3.
        Phone.waitFor("the slot freed", () -> Phone.array("enemyState")[slot] == 0);
        Phone.shootBoss();
        assertEquals(95, Phone.getInt("bossHealth"));
        assertEquals(3, Phone.getInt("bossState"));
    }

    @Test
    public void bossBonusesGrowOnLevelsThreeFiveAndSeven() {
        // Each pair is a level and the score expected after a kill from zero. Because bossHealth
        // is set to 5, a single shot kills the boss.
        int[][] bonuses = {{3, 1200}, {5, 1400}, {7, 2000}};
        for (int[] bonus : bonuses) {
            playCalm(bonus[0]);
            Phone.set("score", 0);
            Phone.set("bossHealth", 5);
            Phone.shootBoss();
            Phone.waitFor("the boss dead", () -> Phone.getInt("bossHealth") == 0);
            assertEquals(bonus[1], Phone.getInt("score"));
            Phone.waitFor("the next screen", () -> Phone.getInt("screen") != 3);
        }
        // After the level-7 kill the completion screen (5) shows, and soft right leads from it to
        // name entry (7).
        assertEquals(5, Phone.getInt("screen"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(7);
        Phone.key(Phone.SOFT_LEFT);
    }

    @Test
    public void onLevelSevenTheHitBossMovesToACivilianAndShootingOneEndsTheGame() {
        playCalm(7);
        // shootBoss moves the boss to the gun's slot 0. The test then expects the hit boss to
        // return to idle in slot 2, where the civilian (0x600) stands.
        Phone.array("civilianState")[2] = 0x600;
        Phone.set("gunSlot", 0);
        Phone.shootBoss();
        Phone.waitFor("the boss at the civilian", () -> Phone.getInt("bossState") == 1 && Phone.getInt("bossSlot") == 2);

        Phone.set("gunSlot", 2);
        // Firing into slot 2 now hits the civilian the boss stands at. The test expects the game
        // over banner, screen 4, and no saved-game store GG.
        Phone.waitFor("the gun ready", () -> !Phone.getBoolean("firing"));
        Phone.key(GameCanvas.keyFire);
        Phone.waitFor("the banner", () -> Phone.getInt("gameOverTimer") > 0);
        Phone.waitForScreen(4);
        assertFalse(Phone.stores().contains("GG"));
    }
}
