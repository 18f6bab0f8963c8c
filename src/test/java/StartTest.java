/*
 * Times startup: screen 0 gives way to screen 1 after about two seconds, and one key then opens
 * screen 2 with six items, checked without waiting.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenLogoAfterTwoSecondsThenMenuAtOnceOnAKey() {
        Phone.start();
        Phone.waitForScreen(0);
        long shown = System.currentTimeMillis();
        Phone.waitForScreen(1);
        long waited = System.currentTimeMillis() - shown;
        assertEquals("the splash shows for about 2 s", 2000, waited, 700);
        Phone.key(Phone.UP);
        assertEquals(2, Phone.getInt("screen"));
        assertEquals(6, Phone.getInt("menuItemCount"));
    }
}
