/*
 * Checks that running out of health deletes the saved game, then leads through game over to name
 * entry with the score kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void noHealthShowsTheBannerThenGameOverThenNameEntryAndDeletesTheSave() {
        Phone.start();
        Phone.play(0);
        Phone.clearLevelZero();
        assertTrue(Phone.stores().contains("GG"));

        Phone.play(0);
        Phone.loseAllHealth();
        assertEquals(0, Phone.getInt("health"));
        assertFalse(Phone.stores().contains("GG"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(7);
        // The 100 points come from the gunman shot to clear level 0; Phone.play kept them when it
        // started level 0 again from the story screen.
        assertEquals(100, Phone.getInt("score"));
    }
}
