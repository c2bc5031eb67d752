import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Text markup layout (layoutText): words wrap at the width into centred lines, "\n" starts a line (an empty
 * one when doubled), the markup characters are never drawn, an inline picture (\u0019N:) takes its height
 * as a line of its own. A text run is 6 shorts: start, length, x, y, width, height.
 */
public class TextLayoutTest {
    static short[] runs;
    static String text;

    /** The text of the run that starts at index i of the run table. */
    static String run(int i) {
        // runs[i] is the start and runs[i + 1] the length in currentText.
        return text.substring(runs[i], runs[i] + runs[i + 1]);
    }

    static void layout() {
        runs = (short[]) Phone.get("textRuns");
        text = (String) Phone.get("currentText");
        // runCount counts shorts, so it must be whole 6-short runs.
        assertEquals(6 * (Phone.getInt("runCount") / 6), Phone.getInt("runCount")); // text runs only
    }

    static void assertCentred(int width, int i) {
        // 2x + width equals the box width when the margins match, or one more when they differ by
        // a pixel; e.g. a 150-px run in 202 px has x 26: 52 + 150 = 202.
        int twice = 2 * runs[i + 2] + runs[i + 4];
        assertTrue(run(i) + " centred in " + width, twice == width || twice == width + 1);
    }

    @Test
    public void linesWrapBreakAndCentreAroundTheMarkup() {
        Phone.toMainMenu(false);
        String[] strings = (String[]) Phone.get("strings");
        Phone.choose(8); // About: strings[88] + "\n\n" + strings[80], 204 px wide
        Phone.waitMenu(3);
        Phone.waitFor("scrollMode", new Integer(-1)); // laid out
        layout();
        int count = Phone.getInt("runCount");
        // Taken as the line height.
        int height = ((short[]) Phone.get("lineBreaks"))[1];
        StringBuffer first = new StringBuffer();
        for (int i = 0; i < count; i += 6) {
            assertTrue(runs[i + 4] <= 202);
            assertCentred(202, i);
            // Every run but the last belongs to the first paragraph, on consecutive lines from y
            // 0.
            if (i < count - 6) {
                assertEquals(i / 6 * height, runs[i + 3]);
                first.append(i > 0 ? " " : "").append(run(i));
            }
        }
        assertTrue("the first paragraph wraps", count > 12);
        assertEquals(strings[88], first.toString());
        assertEquals(strings[80], run(count - 6));
        // The last run is two line heights below the run before it, because the doubled "\n"
        // leaves an empty line.
        assertEquals(runs[count - 9] + 2 * height, runs[count - 3]); // one empty line between
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMenu(0);

        // Trophies: "\u00193010:\n" + strings[39], the locked-trophy picture 68 px high, 148 px wide
        Phone.choose(23);
        Phone.waitFor("currentText", "\u00193010:\n" + strings[39]);
        Phone.waitFor("layoutReady", Boolean.TRUE);
        layout();
        short[] pictures = (short[]) Phone.get("imageRuns");
        assertEquals(4, Phone.getInt("imageCount"));
        assertEquals(3010, pictures[0]);
        // pictures[1] is half the 148-px box, rounded either way.
        assertTrue(2 * pictures[1] == 148 || 2 * pictures[1] == 149);
        assertEquals(0, pictures[2]);
        assertEquals(6, Phone.getInt("runCount"));
        assertEquals(strings[39], run(0));
        // The text starts at y 68, below the 68-px picture line.
        assertEquals(68, runs[3]);
        assertCentred(148, 0);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMenu(0);

        // the confirm box: "\u0016" (centre) + "Exit?"
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("scrollMode", new Integer(-1));
        layout();
        // The confirm text is laid out with the centre markup in front of it.
        assertEquals("\u0016" + Phone.get("confirmText"), text);
        assertEquals(6, Phone.getInt("runCount"));
        assertEquals(Phone.get("confirmText"), run(0));
        assertCentred(202, 0);
    }
}
