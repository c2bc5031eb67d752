import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and About: their text pages open, scroll with the keys and a drag, and close with back. */
public class HelpAboutTest {
    /** Waits until the text page has scrolled to y (pixels). */
    static void waitScroll(final int y) {
        Phone.waitFor("scroll to " + y, new Phone.Check() {
            boolean ok() {
                // textScrollY keeps 10 fraction bits. Shifting drops them, so 5120 >> 10 = 5
                // pixels.
                return Phone.getInt("textScrollY") >> 10 == y;
            }
        });
    }

    @Test
    public void helpAndAboutPagesOpenAndScroll() {
        Phone.toMainMenu(false);
        Phone.choose(3);
        Phone.waitMenu(5);
        Phone.waitFor("scrollMode", new Integer(-1)); // the page is laid out
        String[] strings = (String[]) Phone.get("strings");
        assertEquals(strings[87], Phone.get("currentText"));
        int last = Phone.getInt("lastScrollLine");
        assertTrue("the help text is longer than its page", last > 0);
        short[] lines = (short[]) Phone.get("lineBreaks");
        Phone.keys(Phone.DOWN, last + 1); // stops at the last line
        waitScroll(lines[last]);
        // Checking again after 250 ms shows the page stays on the last line and does not run past
        // it.
        Phone.sleep(250);
        waitScroll(lines[last]);
        Phone.key(Phone.UP);
        waitScroll(lines[last - 1]);
        // dragging the text up shows its end again
        Phone.send("pointerPressed", 120, 200);
        // The drag moves 96 pixels upward in 4-pixel steps, 20 ms apart.
        for (int y = 196; y > 100; y -= 4) {
            Phone.send("pointerDragged", 120, y);
            Phone.sleep(20);
        }
        Phone.send("pointerReleased", 120, 100);
        waitScroll(lines[last]);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMenu(0);

        Phone.choose(8);
        Phone.waitMenu(3);
        Phone.waitFor("scrollMode", new Integer(-1));
        assertEquals(strings[88] + "\n\n" + strings[80], Phone.get("currentText"));
        Phone.key(Phone.DOWN);
        Phone.sleep(250);
        // Pressing down leaves the About page at 0.
        waitScroll(0);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMenu(0);
    }
}
