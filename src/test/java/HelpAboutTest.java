import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and About: their text pages open, scroll with the keys and a drag, and close with back. */
public class HelpAboutTest {
    /** The text page's scroll position in pixels, once the scroll animation has ended. */
    static int scroll() {
        Phone.sleep(250);
        return Phone.getInt("actionValue") >> 10;
    }

    @Test
    public void helpAndAboutPagesOpenAndScroll() {
        Phone.toMainMenu(false);
        Phone.choose(3);
        assertEquals(5, Phone.menu());
        String[] strings = (String[]) Phone.get("strings");
        assertEquals(strings[87], Phone.get("currentText"));
        int last = Phone.getInt("lastPage");
        assertTrue("the help text is longer than its page", last > 0);
        short[] lines = (short[]) Phone.get("lineBreaks");
        Phone.keys(Phone.DOWN, last + 1); // stops at the last line
        assertEquals(lines[last], scroll());
        Phone.key(Phone.UP);
        assertEquals(lines[last - 1], scroll());
        // dragging the text up shows its end again
        Phone.display().pointerPressed(120, 200);
        for (int y = 196; y > 100; y -= 4) {
            Phone.display().pointerDragged(120, y);
            Phone.sleep(20);
        }
        Phone.display().pointerReleased(120, 100);
        Phone.sleep(500);
        assertEquals(lines[last], scroll());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.menu());

        Phone.choose(8);
        assertEquals(3, Phone.menu());
        assertEquals(strings[88] + "\n\n" + strings[80], Phone.get("currentText"));
        Phone.key(Phone.DOWN);
        assertEquals(0, scroll());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.menu());
    }
}
