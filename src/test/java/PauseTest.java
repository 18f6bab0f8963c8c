/*
 * Checks pausing. Soft left switches gameState between 1 and 2, soft right leaves for the menu,
 * and continue comes back to the same game still paused. Hiding the canvas behind another
 * Displayable also pauses it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

    @Test
    public void softLeftPausesSoftRightLeavesAndContinueReturnsPausedAndHidingPauses() {
        Phone.start();
        Phone.play(0);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(2, Phone.getInt("gameState"));
        // An unchanged tensionTimer after 200 ms shows that no game step ran while paused.
        int tension = Phone.getInt("tensionTimer");
        Phone.pause(200);
        assertEquals("no game step while paused", tension, Phone.getInt("tensionTimer"));
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(1, Phone.getInt("gameState"));

        // The score set here is expected back after leaving for the menu and continuing, which
        // shows it is the same game.
        Phone.set("score", 1234);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForMenu();
        assertEquals(7, Phone.getInt("menuItemCount"));
        Phone.key(Phone.SELECT);
        Phone.waitForScreen(3);
        assertEquals(2, Phone.getInt("gameState"));
        assertEquals(1234, Phone.getInt("score"));
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(1, Phone.getInt("gameState"));

        // Making a Form current hides the canvas, and the test expects gameState to become 2. The
        // canvas is then made current again.
        Displayable canvas = M.display.getCurrent();
        M.display.setCurrent(new Form("other"));
        Phone.waitFor("the pause on hiding", () -> Phone.getInt("gameState") == 2);
        M.display.setCurrent(canvas);
    }
}
