/*
 * Checks that starting a new game while a saved one exists deletes the save and starts level 0
 * with 100 health, 20 rounds, no bombs and no points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameStartsLevelZeroFreshAndDeletesTheSavedGame() {
        Phone.start();
        // A game played into level 1 and left: a saved game and a continue entry.
        Phone.play(0);
        Phone.clearLevelZero();
        assertTrue(Phone.stores().contains("GG"));
        // Soft right leaves the story for play, and again leaves play for the menu. The menu then
        // has seven items, with continue first.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(3);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForMenu();
        assertEquals(7, Phone.getInt("menuItemCount"));

        // Down and select open the difficulty screen (10), and soft right backs out to the menu.
        // The second time, down on the difficulty screen picks hard.
        Phone.keys(Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(10);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(2);
        Phone.keys(Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(10);
        Phone.keys(Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(11);
        assertEquals(0, Phone.getInt("level"));
        assertEquals(100, Phone.getInt("health"));
        assertEquals(20, Phone.getInt("ammo"));
        assertEquals(0, Phone.getInt("bombs"));
        assertEquals(0, Phone.getInt("score"));
        assertTrue(Phone.getBoolean("hardMode"));
        assertFalse(Phone.stores().contains("GG"));

        Phone.play(0);
        // Level 0 has three slots, so slotPositions holds six values: three x, y pairs.
        assertEquals(6, Phone.array("slotPositions").length);
    }
}
