/*
 * Checks name entry: picking cells, the six-character limit, deleting with cell 33, and the
 * confirmed entry going to the top of the table and into store SS.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NameEntryTest {

    @Test
    public void picksUpToSixCharactersDeletesWithTheLastCellAndConfirmsIntoTheTable() {
        Phone.gameOverWith(1234);
        Phone.waitForScreen(7);

        // Cells 1, 10, 10, 0, 8, 7 and then one more, which is dropped.
        Phone.keys(Phone.RIGHT, Phone.SELECT, Phone.DOWN, 53, Phone.SELECT, Phone.UP, Phone.LEFT, Phone.SELECT,
                Phone.LEFT, Phone.SELECT, 52, Phone.SELECT, Phone.SELECT);
        // The seventh SELECT is dropped because the name already holds six characters.
        assertEquals(6, Phone.getInt("nameLength"));
        // Down three rows and right to the end: cell 33 deletes the last character.
        Phone.keys(56, 56, 56, 54, 54, 54, 54, 54, 54, 54, Phone.SELECT);
        assertEquals(33, Phone.getInt("nameCursor"));
        assertEquals(5, Phone.getInt("nameLength"));

        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(6);
        int[][] names = (int[][]) Phone.get("highScoreNames");
        // After the deletion five cells remain and -1 ends the name. 1234 takes row 0, and row 1
        // holds the name HighScoreTest also finds in the table.
        assertArrayEquals(new int[] {1, 10, 10, 0, 8, -1}, names[0]);
        assertEquals(1234, Phone.array("highScores")[0]);
        assertArrayEquals(new int[] {15, 19, 17, 18, 14, -1}, names[1]);
        assertTrue(Phone.stores().contains("SS"));
    }
}
