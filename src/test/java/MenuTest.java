import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    /** Moves the cursor to item index (no continue entry) with the digit keys, then selects it. */
    private static void open(int index, int selectKey, int screen) {
        Phone.waitForScreen(2);
        for (int i = 0; i < index; ++i) {
            Phone.key(56);
        }
        Phone.key(selectKey);
        Phone.waitForScreen(screen);
    }

    @Test
    public void cursorScrollsPastTheFifthRowAndEachEntryOpensItsScreen() {
        Phone.start();
        Phone.waitForMenu();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(4, Phone.getInt("menuCursor"));
        assertEquals(1, Phone.getInt("menuScroll"));
        Phone.keys(Phone.UP, 50, Phone.UP, Phone.UP, Phone.UP);
        assertEquals(0, Phone.getInt("menuCursor"));
        assertEquals(0, Phone.getInt("menuScroll"));

        open(0, Phone.SELECT, 10);
        Phone.key(Phone.SOFT_RIGHT);
        open(1, 53, 9);
        Phone.key(Phone.SOFT_RIGHT);
        open(2, Phone.SOFT_LEFT, 6);
        Phone.key(Phone.SOFT_RIGHT);
        open(3, Phone.SELECT, 8);
        Phone.key(Phone.SOFT_RIGHT);
        // Scrolled one row down, the fifth row holds the sixth item (exit), so one row up is about.
        Phone.waitForScreen(2);
        Phone.keys(56, 56, 56, 56, 56, Phone.UP, Phone.SELECT);
        Phone.waitForScreen(12);
    }
}
