import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenLogoThenMenu() {
        Phone.start();
        Phone.waitForScreen(0);
        Phone.waitForScreen(1);
        Phone.waitForScreen(2);
        assertEquals(6, Phone.getInt("menuItemCount"));
    }
}
