/*
 * Checks that the menu's exit entry stops the game loop thread, sets gameState to 3 and destroys
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    /**
     * Scans the stack of every live thread for a GameCanvas.run frame, which shows the game loop
     * is still running.
     */
    private static boolean gameLoopRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void exitEntryEndsTheGameLoopAndDestroysTheMidlet() {
        Phone.start();
        Phone.waitForMenu();
        Phone.waitFor("the game loop", ExitTest::gameLoopRunning);
        // Five presses of 8 (key code 56) move the cursor to item 5, which is exit in the six-item
        // menu, and SELECT chooses it.
        Phone.keys(56, 56, 56, 56, 56, Phone.SELECT);
        Phone.waitFor("the end of the game loop", () -> !gameLoopRunning());
        assertEquals(3, Phone.getInt("gameState"));
        Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(M.instance) == null);
    }
}
