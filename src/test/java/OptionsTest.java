/*
 * Checks that switching sound off in options is saved and read back after a restart, while the key
 * layout stays at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OptionsTest {

    /** Before the restart: sound switched off in options, saved with soft right. */
    public static void switchSoundOff() {
        Phone.waitForMenu();
        Phone.keys(Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(9);
        // SELECT on the first options row switches sound off, and soft right then saves the
        // setting and returns to the menu.
        Phone.key(Phone.SELECT);
        assertFalse(Phone.getBoolean("soundOn"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(2);
    }

    @Test
    public void soundSettingIsSavedAndReadBackAfterARestart() throws Exception {
        Phone.startAfter(OptionsTest.class, "switchSoundOff");
        assertFalse(Phone.getBoolean("soundOn"));
        assertEquals(0, Phone.getInt("keyLayout"));
    }
}
