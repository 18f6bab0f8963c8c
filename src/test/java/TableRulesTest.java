/*
 * Each test sets game fields through Phone, presses keys and checks the fields that result; the
 * second also reads back record 1 of the store SS field by field, so its read order must follow
 * the writer's.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Name entry's grid, the table's ranking and shifting, the key layouts and the settings record. */
public class TableRulesTest {

    /**
     * Puts the name cursor on a cell, presses one key and checks where it lands; the message names
     * the start cell and key for a failure.
     */
    private static void nameCursorMoves(int from, int keyCode, int to) {
        Phone.set("nameCursor", from);
        Phone.key(keyCode);
        assertEquals("from " + from + " with " + keyCode, to, Phone.getInt("nameCursor"));
    }

    @Test
    public void gridMovesStayOnItsThirtyFourCells() {
        Phone.gameOverWith(5000);
        Phone.waitForScreen(7);
        // The cases fit rows of nine: left from 0 wraps to 8, down from 26 stops at 33 rather than
        // 35, up from 31 gives 22, while right from 33, key 8 (56) on the last row and key 2 (50)
        // on the first do not move.
        nameCursorMoves(0, Phone.LEFT, 8);
        nameCursorMoves(33, Phone.RIGHT, 33);
        nameCursorMoves(26, Phone.DOWN, 33);
        nameCursorMoves(30, 56, 30);
        nameCursorMoves(4, 50, 4);
        nameCursorMoves(31, Phone.UP, 22);
        // Soft right with no name does nothing; soft left leaves without a row.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.getInt("screen"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForMenu();
        assertFalse(java.util.Arrays.toString(Phone.array("highScores")).contains("5000"));
    }

    @Test
    public void aScoreIsInsertedBelowEqualScoresAndTheLastRowFallsOffAndIsSaved() throws Exception {
        Phone.start();
        int[] scores = Phone.array("highScores");
        for (int row = 0; row < 10; ++row) {
            // Seeds 1000, 900 down to 100 in the same array the table assertion reads afterwards.
            scores[row] = 1000 - row * 100;
        }
        Phone.gameOverWith(900);
        Phone.waitForScreen(7);
        Phone.keys(Phone.SELECT, Phone.SOFT_RIGHT);
        Phone.waitForScreen(6);
        // 900 goes in below the existing 900, at row 2, and 100 falls off the end.
        assertArrayEquals(new int[] {1000, 900, 900, 800, 700, 600, 500, 400, 300, 200}, scores);
        assertEquals(0, ((int[][]) Phone.get("highScoreNames"))[2][0]);

        // The settings record: sound, key layout, hard mode, 60 name cells, then the 10 scores.
        RecordStore store = RecordStore.openRecordStore("SS", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(Phone.getBoolean("soundOn"), in.readBoolean());
        assertEquals(0, in.readInt());
        assertFalse(in.readBoolean());
        for (int cell = 0; cell < 60; ++cell) {
            // Names are 10 rows of 6 cells in row order: cell 13 is row 2, column 1.
            assertEquals(((int[][]) Phone.get("highScoreNames"))[cell / 6][cell % 6], in.readInt());
        }
        for (int row = 0; row < 10; ++row) {
            assertEquals(scores[row], in.readInt());
        }

        // 200 only ties the new lowest row, so it does not rank and play goes straight to screen 6
        // without name entry.
        Phone.gameOverWith(200);
        Phone.waitForScreen(6);
    }

    @Test
    public void softLeftCyclesTheFourKeyLayouts() {
        Phone.start();
        Phone.play(0);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForMenu();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(9);
        Phone.keys(Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(13);
        // MIDP key codes per layout in left, right, fire, bomb order; the fourth array is layout
        // 0, reached again after four presses.
        int[][] layouts = {{50, 57, 35, 42}, {52, 54, 53, 55}, {53, 48, 57, 52}, {52, 54, 53, 50}};
        for (int[] keys : layouts) {
            Phone.key(Phone.SOFT_LEFT);
            assertArrayEquals(keys, new int[] {GameCanvas.keyLeft, GameCanvas.keyRight, GameCanvas.keyFire, GameCanvas.keyBomb});
        }
        assertEquals(0, Phone.getInt("keyLayout"));
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Phone.waitForMenu();
    }
}
