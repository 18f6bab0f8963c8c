/*
 * Kills the last boss, then checks that completion shows screen 5 with no saved game and leads to
 * name entry. It also checks that a fresh game on level 0 can still fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompletionTest {

    @Test
    public void lastBossShowsCompletionThenNameEntryAndANewGamePlays() {
        Phone.start();
        Phone.play(7);
        Phone.calm();
        // The boss, one hit from death, stands alone in the gun's slot.
        Phone.set("bossHealth", 5);
        Phone.set("bossState", 1);
        Phone.shootBoss();
        Phone.waitFor("the completion banner", () -> Phone.getInt("completeTimer") > 0);
        Phone.waitForScreen(5);
        assertEquals(7, Phone.getInt("level"));
        assertFalse(Phone.stores().contains("GG"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(7);

        Phone.key(Phone.SOFT_LEFT);
        Phone.play(0);
        int ammo = Phone.getInt("ammo");
        // Key code 53 is the 5 key. One round used shows that play runs again, and the test
        // expects stageClearTimer to be negative.
        Phone.key(53);
        Phone.waitFor("a shot", () -> Phone.getInt("ammo") == ammo - 1);
        assertTrue(Phone.getInt("stageClearTimer") < 0);
    }
}
