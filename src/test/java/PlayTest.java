/*
 * Drives level 0 through Phone: the gun moves a slot per key, a preset enemy shoots, and the hit
 * count is preset so one shot ends the level, checking the next level's values and the saved
 * store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void gunMovesShootsEnemiesAndClearsTheLevelAtItsHitWeight() {
        Phone.start();
        Phone.play(0);
        Phone.calm();
        assertEquals(1, Phone.getInt("gunSlot"));
        Phone.key(Phone.LEFT);
        Phone.waitFor("the gun in slot 0", () -> Phone.getInt("gunSlot") == 0);
        // 54 is the MIDP code of key 6; 52 (key 4) moves left and 53 (key 5) fires below.
        Phone.key(54);
        Phone.waitFor("the gun in slot 1", () -> Phone.getInt("gunSlot") == 1);
        assertEquals(Phone.array("slotPositions")[2], Phone.getInt("gunX"));

        // A gunman in slot 0 fires at once.
        Phone.array("enemyState")[0] = 0x200;
        Phone.array("enemyTimer")[0] = 0;
        Phone.waitFor("the enemy's shot", () -> Phone.getInt("health") == 94);

        Phone.set("hits", 59);
        Phone.key(52);
        Phone.waitFor("the gun in slot 0", () -> Phone.getInt("gunSlot") == 0);
        Phone.key(53);
        Phone.waitForScreen(11);
        assertEquals(1, Phone.getInt("level"));
        assertEquals(19, Phone.getInt("ammo"));
        assertEquals(200, Phone.getInt("score"));
        assertTrue(Phone.stores().contains("GG"));
    }
}
