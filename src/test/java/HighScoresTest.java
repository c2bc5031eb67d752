/*
 * Opens the high-score screen from the main menu and checks that right and left cycle the four
 * tables in both directions with wraparound. Each table shows ten default rows, and back returns
 * to menu 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** High scores: the four tables, left/right through them (both ways round), their default entries. */
public class HighScoresTest {
    /**
     * Builds the expected text, e.g. top 20000 gives the row "2. --- 18000".
     */
    static void assertTable(int mode, int top) {
        StringBuffer lines = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            lines.append(i + 1).append(". --- ").append(top - i * top / 10).append('\n');
        }
        Phone.waitFor("currentText", lines.toString());
        assertEquals(mode, Phone.getInt("gameMode"));
    }

    @Test
    public void switchesThroughTheFourTables() {
        Phone.toMainMenu(false);
        Phone.presses(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.menu());
        assertTable(0, 10000);
        Phone.press(Phone.RIGHT);
        assertTable(1, 20000);
        Phone.press(Phone.RIGHT);
        assertTable(2, 40000);
        Phone.press(Phone.RIGHT);
        assertTable(3, 40000);
        Phone.press(Phone.RIGHT);
        assertTable(0, 10000);
        Phone.press(Phone.LEFT);
        assertTable(3, 40000);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.menu());
    }
}
