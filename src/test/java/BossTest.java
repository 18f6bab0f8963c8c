/*
 * Plays level 1 through one boss attack, one hit on the boss and the boss's death, and checks the
 * numbers at each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {

    @Test
    public void bossAttacksLosesFiveAHitAndAtZeroOpensTheNextStory() {
        Phone.start();
        Phone.play(1);
        Phone.calm();
        // The boss attacks from its slot: its projectile reaches the player for 10.
        int bossSlot = Phone.getInt("bossSlot");
        // bossTimer 0 makes the boss attack at once. Setting it to 100000 later puts any further
        // attack off for the rest of the test.
        Phone.set("bossTimer", 0);
        Phone.waitFor("the boss's projectile", () -> Phone.array("projectileState")[bossSlot] == 0x200);
        Phone.waitFor("the hit", () -> Phone.getInt("health") == 90);
        Phone.waitFor("the boss back to idle", () -> Phone.getInt("bossState") == 1);

        Phone.set("bossTimer", 100000);
        Phone.shootBoss();
        Phone.waitFor("a hit on the boss", () -> Phone.getInt("bossHealth") == 95);
        assertEquals(20, Phone.getInt("ammo"));

        Phone.set("bossHealth", 5);
        Phone.shootBoss();
        Phone.waitFor("the stage clear", () -> Phone.getInt("stageClearTimer") > 0);
        // Killing the level-1 boss from a score of 0 gives 1000 points. It opens the story screen
        // (11) for level 2 and leaves a saved game in store GG.
        assertEquals(1000, Phone.getInt("score"));
        Phone.waitForScreen(11);
        assertEquals(2, Phone.getInt("level"));
        assertTrue(Phone.stores().contains("GG"));
    }
}
