/*
 * Checks the stored high-score tables of the four game modes. table() parses a record as 50
 * big-endian ints then 20 strings, asserts the fixed columns, and returns the scores and names.
 * The test plays a survival game and predicts the saved table by inserting the final score into
 * the mode-3 defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The high-score records 4200…4203: 50 ints (scores, shown rank, 0, time, tie flag) and 20 strings (names, ""),
 * the defaults of each mode, and a score of a finished game put in at its rank, the rows below moving down.
 */
public class HighScoreRecordsTest {
    /**
     * Top default score per mode; default row i is TOP - i * TOP / 10, e.g. mode 0 row 3 = 7000.
     */
    static final int[] TOP = {10000, 20000, 40000, 40000};

    /** Reads record 420<mode>, checks its layout and returns scores then names (as Objects). */
    static Object[][] table(int mode) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("420" + mode)));
        int[] ints = new int[50];
        for (int i = 0; i < 50; i++) {
            ints[i] = in.readInt();
        }
        Object[] names = new Object[10];
        for (int i = 0; i < 20; i++) {
            String name = in.readUTF();
            if (i < 10) {
                names[i] = name;
            } else {
                assertEquals("", name);
            }
        }
        // Nothing may follow the 20 strings.
        assertEquals(0, in.available());
        long now = System.currentTimeMillis() / 1000;
        Object[] scores = new Object[10];
        for (int i = 0; i < 10; i++) {
            scores[i] = new Integer(ints[i]);
            assertEquals(i + 1, ints[10 + i]);
            assertEquals(0, ints[20 + i]);
            // Each row's time must fall within the last minute, in seconds.
            assertTrue(ints[30 + i] <= now && ints[30 + i] > now - 60);
            assertEquals(0, ints[40 + i]);
        }
        return new Object[][] {scores, names};
    }

    static void assertDefaults(int mode) throws Exception {
        Object[][] table = table(mode);
        for (int i = 0; i < 10; i++) {
            assertEquals(new Integer(TOP[mode] - i * TOP[mode] / 10), table[0][i]);
            assertEquals("---", table[1][i]);
        }
    }

    @Test
    public void aFinishedGameEntersItsScoreAtItsRank() throws Exception {
        Phone.toMainMenu(false);
        Phone.toSurvival(); // as Ann
        for (int i = 0; i < 6; i++) {
            Phone.answerAndGoOn(i < 3);
        }
        Phone.waitFor("phase", new Integer(9));
        int score = ((Integer) Phone.slot(0, "score")).intValue();
        Object[] scores = new Object[10];
        Object[] names = new Object[10];
        int rank = -1;
        // d counts the defaults used, so rows after the inserted score repeat the defaults one
        // place lower and the tenth default drops out. E.g. a score of 25000 beats 24000 first and
        // lands at rank 4.
        for (int i = 0, d = 0; i < 10; i++) {
            int value = TOP[3] - d * TOP[3] / 10;
            if (rank < 0 && score > value) {
                rank = i;
                scores[i] = new Integer(score);
                names[i] = "Ann";
            } else {
                scores[i] = new Integer(value);
                names[i] = "---";
                d++;
            }
        }
        assertTrue("score " + score + " at rank " + rank, rank >= 0 && rank < 9);
        Object[][] table = table(3);
        assertArrayEquals(scores, table[0]);
        assertArrayEquals(names, table[1]);
    }
}
