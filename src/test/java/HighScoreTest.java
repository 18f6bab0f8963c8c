/*
 * Checks that a score and name entered before a restart come back from the record stores. It also
 * checks that the table draws every row's name and right-aligns every score at x 171.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class HighScoreTest {

    /** Before the restart: a game over with 12345 points, entered under the name of cell 2. */
    public static void enterAScore() {
        // Right twice reaches cell 2, SELECT adds it to the name, and soft right confirms the
        // entry.
        Phone.gameOverWith(12345);
        Phone.waitForScreen(7);
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.SELECT, Phone.SOFT_RIGHT);
        Phone.waitForScreen(6);
    }

    private static boolean text(BufferedImage screen, int left, int top, int right, int bottom) {
        return Phone.glyphPixels(screen, left, top, right, bottom) > 0;
    }

    @Test
    public void tableKeepsItsRowsAcrossARestartWithScoresRightAligned() throws Exception {
        Phone.startAfter(HighScoreTest.class, "enterAScore");
        assertEquals(12345, Phone.array("highScores")[0]);
        // A name is an array of cell indexes ended by -1. Row 0 holds the new entry, and row 9
        // holds the same name NameEntryTest finds in row 1.
        assertArrayEquals(new int[] {2, -1, -1, -1, -1, -1}, ((int[][]) Phone.get("highScoreNames"))[0]);
        assertArrayEquals(new int[] {15, 19, 17, 18, 14, -1}, ((int[][]) Phone.get("highScoreNames"))[9]);

        Phone.waitForMenu();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(6);
        BufferedImage screen = Phone.paint();
        for (int row = 0; row < 10; ++row) {
            // Rows start at y 22 and sit 17 pixels apart. Each row needs a glyph near x 7 for its
            // name and a glyph at x 165 to 171 for its last digit.
            int top = 22 + row * 17;
            assertTrue("name of row " + row, text(screen, 7, top, 12, top + 10));
            assertTrue("last digit of row " + row, text(screen, 165, top, 171, top + 10));
            assertFalse("nothing right of the score", text(screen, 171, top, 173, top + 10));
        }
        // Five digits, 8 pixels apart, end at x 171: row 0 starts left of where a single 0 starts.
        assertTrue(text(screen, 131, 22, 139, 32));
        // Row 1, at y 39, shows no glyph where row 0's five-digit score begins.
        assertFalse(text(screen, 131, 39, 139, 49));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(2);
    }
}
