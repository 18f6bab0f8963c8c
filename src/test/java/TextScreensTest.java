/*
 * Opens text screens from the menu, then checks help scrolling and its limits, that the about page
 * draws text, and that stories of levels 3 and 5 scroll a second page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help, about and the story pages: screens of text that scroll or just show. */
public class TextScreensTest {

    private static void open(int index, int screen) {
        Phone.start();
        Phone.waitForMenu();
        for (int i = 0; i < index; ++i) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
        Phone.waitForScreen(screen);
    }

    /**
     * Held keys go through repeat; the wait lets the scroll change after the key call returns.
     */
    private static void helpScroll(int keyCode, boolean held, int expected) {
        if (held) {
            Phone.repeat(keyCode);
        } else {
            Phone.key(keyCode);
        }
        Phone.waitFor("help scrolled to " + expected, () -> Phone.getInt("helpScroll") == expected);
    }

    @Test
    public void helpScrollsWithPressedAndHeldKeysWithinItsLimits() {
        open(3, 8);
        // Steps are 10; key 2 (50) and key 8 (56) act as up and down, and the scroll stays within
        // 0 to 470.
        helpScroll(Phone.DOWN, false, 10);
        helpScroll(Phone.DOWN, true, 20);
        helpScroll(Phone.UP, true, 10);
        helpScroll(50, false, 0);
        helpScroll(Phone.UP, false, 0);
        Phone.set("helpScroll", 460);
        helpScroll(56, true, 470);
        helpScroll(Phone.DOWN, false, 470);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(2);
    }

    @Test
    public void aboutShowsItsTextAndSoftRightReturns() {
        open(4, 12);
        assertTrue("about lines drawn", Phone.glyphPixels(Phone.paint(), 3, 45, 173, 160) > 1000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(2);
    }

    @Test
    public void storiesOfLevelsThreeAndFiveScrollASecondPage() {
        open(0, 10);
        Phone.key(Phone.SELECT);
        Phone.waitForScreen(11);
        Phone.key(Phone.DOWN);
        assertEquals("level 0 has one page", 0, Phone.getInt("storyScroll"));
        for (int level : new int[] {3, 5}) {
            // The page count follows the level, so the test waits for it before scrolling.
            Phone.set("level", level);
            Phone.waitFor("the page count", () -> Phone.getInt("storyMaxPage") == 1);
            // After down and key 8 the scroll stands at 10; one held up brings it back to 0.
            Phone.keys(Phone.DOWN, 56);
            assertEquals(10, Phone.getInt("storyScroll"));
            Phone.repeat(Phone.UP);
            assertEquals(0, Phone.getInt("storyScroll"));
        }
        // Back to the menu through play, for the other tests.
        Phone.key(Phone.SOFT_RIGHT);
        // Soft right from the story gives screen 3, and a second soft right the menu's screen 2.
        Phone.waitForScreen(3);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(2);
    }
}
