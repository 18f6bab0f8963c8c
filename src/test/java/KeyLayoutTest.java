/*
 * Checks that key layout 1, chosen on the key layout screen before a restart, is read back. It
 * also checks that the layout's own keys move the gun and fire, while the old move key 4 does
 * nothing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyLayoutTest {

    /** Before the restart: options, key layout, soft left once (layout 1), back, and saved. */
    public static void chooseLayoutOne() {
        Phone.waitForMenu();
        Phone.keys(Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(9);
        Phone.keys(Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(13);
        Phone.key(Phone.SOFT_LEFT);
        // Soft left switches the layout at once: 2 (key code 50) becomes the left key before
        // anything is saved.
        assertEquals(50, GameCanvas.keyLeft);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(9);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(2);
    }

    @Test
    public void layoutIsKeptAcrossARestartAndItsKeysPlay() throws Exception {
        Phone.startAfter(KeyLayoutTest.class, "chooseLayoutOne");
        assertEquals(1, Phone.getInt("keyLayout"));
        Phone.play(0);
        Phone.calm();
        // Key 2 moves the gun from slot 1 to slot 0, and two presses of 9 (57) move it to slot 2.
        // Then 4 (52) is pressed, and # (35) fires, using one of the 20 rounds.
        Phone.key(50);
        Phone.waitFor("the gun moved left with 2", () -> Phone.getInt("gunSlot") == 0);
        Phone.keys(57, 57);
        Phone.waitFor("the gun moved right with 9", () -> Phone.getInt("gunSlot") == 2);
        Phone.key(52);
        Phone.key(35);
        Phone.waitFor("a shot with #", () -> Phone.getInt("ammo") == 19);
        assertEquals("4 no longer moves the gun", 2, Phone.getInt("gunSlot"));
    }
}
