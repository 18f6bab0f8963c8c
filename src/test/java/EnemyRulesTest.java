/*
 * Checks what shots and bombs do on normal levels. Each test reaches a quiet level with playCalm
 * and writes slot states straight into the game's arrays; the high byte holds the kind of thing
 * and the low byte is expected to become 1 once it is hit. It then fires with Phone.shoot or the
 * bomb key and reads hits, score, ammo and the arrays back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The rules of the normal levels: what a shot or a bomb does to each thing in a slot. */
public class EnemyRulesTest {

    /**
     * Starts the level with every slot empty and every spawn put off, so only what a test writes
     * into the arrays can be hit.
     */
    private static void playCalm(int level) {
        Phone.start();
        Phone.play(level);
        Phone.calm();
    }

    private static int[] enemies() {
        return Phone.array("enemyState");
    }

    @Test
    public void enemyTypesGiveHitWeightsAndPointsAndFreeTheirSlot() {
        playCalm(0);
        int slot = Phone.getInt("gunSlot");
        // Points for each enemy type, with index 0 unused. An enemy of type n adds n to hits, so
        // type 3 gives 3 hits and 250 points.
        int[] points = {0, 100, 200, 250};
        for (int type = 1; type <= 3; ++type) {
            int hits = Phone.getInt("hits");
            int score = Phone.getInt("score");
            enemies()[slot] = type << 8;
            Phone.shoot();
            assertEquals(hits + type, Phone.getInt("hits"));
            assertEquals(score + points[type], Phone.getInt("score"));
            // Each next type is written only after the game has freed the slot from the last one.
            Phone.waitFor("the slot freed", () -> enemies()[slot] == 0);
        }
    }

    @Test
    public void eachNormalLevelClearsPastItsHitWeight() {
        // Pairs of a level and its hit weight. Each shot here finds an empty slot: with hits at
        // the weight, play stays on screen 3, and with one hit more it clears. For example, level
        // 0 at 60 stays, and at 61 it opens the story for level 1.
        int[][] weights = {{0, 60}, {2, 85}, {4, 110}, {6, 135}};
        for (int[] weight : weights) {
            playCalm(weight[0]);
            Phone.set("hits", weight[1]);
            Phone.shoot();
            assertEquals(3, Phone.getInt("screen"));
            Phone.set("hits", weight[1] + 1);
            Phone.shoot();
            Phone.waitForScreen(11);
            assertEquals(weight[0] + 1, Phone.getInt("level"));
        }
    }

    @Test
    public void aShotWithNoAmmoAddsTenRoundsAndCostsThreeHundredPointsDownToZero() {
        playCalm(0);
        Phone.set("ammo", 0);
        Phone.set("score", 500);
        Phone.shoot();
        // With no ammo, a shot adds ten rounds and uses one, which leaves 9. It also takes 300
        // points: 500 becomes 200, and from 200 the score stops at 0.
        assertEquals(9, Phone.getInt("ammo"));
        assertEquals(200, Phone.getInt("score"));
        Phone.set("ammo", 0);
        Phone.shoot();
        assertEquals(0, Phone.getInt("score"));
    }

    @Test
    public void cratesGiveAmmoHealthTheDoubleGunABombOrNothing() {
        playCalm(2);
        Set<Integer> seen = new HashSet<>();
        // The bonus from a crate (0x400) varies from shot to shot. The loop therefore shoots up to
        // 200 crates, until all five kinds, 8 to 12, have shown.
        for (int tries = 0; tries < 200 && seen.size() < 5; ++tries) {
            Phone.set("gunSlot", 0);
            Phone.set("doubleGunShots", 0);
            // Every try starts from the same counts, so each assert below shows which bonus came.
            // For example, 90 rounds plus an ammo crate's ten, capped at 99, less the shot's one,
            // gives 98 only for bonus 8.
            Phone.set("ammo", 90);
            Phone.set("health", 95);
            Phone.set("bombs", 4);
            enemies()[0] = 0x400;
            Phone.shoot();
            int bonus = enemies()[0] >> 8;
            seen.add(bonus);
            // Ammo, health and bombs are capped at 99, 100 and 5; the shot itself uses one round.
            assertEquals(bonus == 8 ? 98 : 89, Phone.getInt("ammo"));
            assertEquals(bonus == 9 ? 100 : 95, Phone.getInt("health"));
            assertEquals(bonus == 11 ? 5 : 4, Phone.getInt("bombs"));
            assertEquals(bonus == 10 ? 3 : 0, Phone.getInt("doubleGunShots"));
            // A crate never adds to hits, whatever its bonus.
            assertEquals(0, Phone.getInt("hits"));
            Phone.waitFor("the bonus gone", () -> enemies()[0] == 0);
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(8, 9, 10, 11, 12)), seen);

        // The double gun fires into two slots for two ammo.
        Phone.set("doubleGunShots", 3);
        // Index 2 of slotPositions is slot 1's x, so the second gun aims at slot 1 while the gun
        // stays at slot 0.
        Phone.set("secondGunX", Phone.array("slotPositions")[2]);
        enemies()[0] = 0x100;
        enemies()[1] = 0x100;
        Phone.set("ammo", 90);
        Phone.shoot();
        // Both gunmen are hit, which costs two rounds, adds two hits and uses one of the three
        // double-gun shots.
        assertEquals(88, Phone.getInt("ammo"));
        assertEquals(2, Phone.getInt("hits"));
        assertEquals(2, Phone.getInt("doubleGunShots"));
    }

    @Test
    public void aBombHitsEverySlotAndDestroysCratesWithoutReward() {
        playCalm(4);
        Phone.set("bombs", 2);
        int ammo = Phone.getInt("ammo");
        enemies()[0] = 0x100;
        enemies()[1] = 0x200;
        enemies()[2] = 0x300;
        enemies()[3] = 0x400;
        // One bomb hits all four slots. Types 1, 2 and 3 give 1+2+3 = 6 hits and 100+200+250 = 550
        // points, while the crate in slot 3 is cleared at once with no bonus and no ammo used.
        Phone.key(GameCanvas.keyBomb);
        Phone.waitFor("the bomb", () -> Phone.getInt("bombs") == 1);
        assertEquals(6, Phone.getInt("hits"));
        assertEquals(550, Phone.getInt("score"));
        assertEquals(0x101, enemies()[0]);
        assertEquals(0x201, enemies()[1]);
        assertEquals(0x301, enemies()[2]);
        assertEquals(0, enemies()[3]);
        assertEquals(ammo, Phone.getInt("ammo"));

        Phone.set("bombs", 0);
        enemies()[0] = 0x200;
        Phone.key(GameCanvas.keyBomb);
        // With no bombs left the key must change nothing. The pause gives the game loop time to
        // act if it were going to.
        Phone.pause(100);
        assertEquals("no bomb left", 0x200, enemies()[0]);
    }

    @Test
    public void civiliansAndTheHostageCostPointsAndShotProjectilesFlyOff() {
        playCalm(4);
        // Shooting the civilian (0x600) takes the score from 300 down to 0 and sets the civilian's
        // low byte to 1.
        Phone.set("score", 300);
        Phone.set("gunSlot", 3);
        Phone.array("civilianState")[3] = 0x600;
        Phone.shoot();
        assertEquals(0, Phone.getInt("score"));
        assertEquals(0x601, Phone.array("civilianState")[3]);
        Phone.waitFor("the civilian gone", () -> Phone.array("civilianState")[3] == 0);

        // A thrown projectile in the right half, shot, drifts right and off the screen.
        Phone.array("projectileState")[3] = 0x100;
        Phone.shoot();
        assertEquals(0x101, Phone.array("projectileState")[3]);
        assertTrue(Phone.array("projectileDrift")[3] > 0);
        Phone.waitFor("the projectile gone", () -> Phone.array("projectileState")[3] == 0);
        // One not shot reaches the player for 2.
        Phone.set("health", 50);
        Phone.array("projectileState")[0] = 0x100;
        Phone.waitFor("the projectile's hit", () -> Phone.getInt("health") == 48);

        playCalm(2);
        Phone.set("score", 1000);
        Phone.set("gunSlot", 2);
        // Slot 2 holds 0x700 and windowOccupied is set. The shot takes 350 points (1000 down to
        // 650) and clears windowOccupied.
        Phone.array("civilianState")[2] = 0x700;
        Phone.set("windowOccupied", true);
        Phone.shoot();
        assertEquals(650, Phone.getInt("score"));
        assertFalse(Phone.getBoolean("windowOccupied"));
    }

    @Test
    public void theLevelZeroBalconyGunmanTakesTheMiddleShotFirstAndOpensTheDoor() {
        playCalm(0);
        // balconyState 0x200 puts a gunman on the balcony, and the door is then expected to move
        // from frame 1 to frame 2 by itself.
        Phone.set("balconyState", 0x200);
        Phone.set("doorFrame", 1);
        Phone.waitFor("the door open", () -> Phone.getInt("doorFrame") == 2);
        enemies()[1] = 0x100;
        Phone.set("gunSlot", 1);
        // From slot 1 the balcony gunman takes the shot: 200 points and his low byte set to 1,
        // while the enemy in slot 1 below is left untouched.
        Phone.shoot();
        assertEquals(200, Phone.getInt("score"));
        assertEquals(0x201, Phone.getInt("balconyState"));
        assertEquals("the gunman below is not hit", 0x100, enemies()[1]);
        // With balconyTimer at 0, the test expects the door back at frame 0 and the balcony empty.
        Phone.set("balconyTimer", 0);
        Phone.waitFor("the door closed", () -> Phone.getInt("doorFrame") == 0 && Phone.getInt("balconyState") == 0);
    }
}
