/*
 * Checks that a hard game saved on clearing level 0 comes back after a restart. Phone.startAfter
 * runs clearLevelZeroOnHard in a JVM of its own; the menu here then has seven items, and selecting
 * the first one continues the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {

    /** Before the restart: a hard game whose level 0 is cleared, which saves level 1. */
    public static void clearLevelZeroOnHard() {
        Phone.play(0, true);
        Phone.set("bombs", 2);
        Phone.clearLevelZero();
    }

    @Test
    public void savedGameComesBackThroughContinue() throws Exception {
        Phone.startAfter(ContinueTest.class, "clearLevelZeroOnHard");
        Phone.waitForMenu();
        assertEquals(7, Phone.getInt("menuItemCount"));
        Phone.key(Phone.SELECT);
        Phone.waitForScreen(11);
        assertEquals(1, Phone.getInt("level"));
        assertEquals(100, Phone.getInt("health"));
        // The saved values come back as set: 19 rounds, because the clearing shot used one of the
        // starting 20, the 2 bombs set beforehand, and the 100 points a type-1 gunman gives.
        assertEquals(19, Phone.getInt("ammo"));
        assertEquals(2, Phone.getInt("bombs"));
        assertEquals(100, Phone.getInt("score"));
        assertTrue(Phone.getBoolean("hardMode"));
    }
}
