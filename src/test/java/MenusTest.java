import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Menus: up/down/select/back keys and pointer taps move through every menu and back. */
public class MenusTest {
    /** y of the middle of a row of the main menu (list rows from y 74). */
    static int rowY(int row) {
        // The rows share the 153 pixels from y 74 to 227 evenly. With 5 visible rows each is 30
        // high, and row 1's middle is at 119.
        int height = (227 - 74) / Phone.getInt("visibleRows");
        return 74 + row * height + height / 2;
    }

    @Test
    public void keysAndTapsMoveThroughEveryMenuAndBack() {
        Phone.toMainMenu(false);
        int rows = Phone.getInt("itemCount");
        int[] items = (int[]) Phone.get("itemIds");
        for (int i = 0; i < rows; i++) {
            assertTrue("no More games without X-Mrg-GMG-URL", items[i] != 15);
        }
        // keys: Play -> game type -> game length -> players -> names, and back down the stack
        int[][] play = {{1, 8}, {22, 12}, {18, 13}, {25, 14}};
        // Each pair is the item to choose and the menu it opens.
        for (int i = 0; i < play.length; i++) {
            Phone.choose(play[i][0]);
            Phone.waitMenu(play[i][1]);
        }
        // Each right soft key goes back one level, and the last press returns to menu 0.
        for (int i = play.length - 2; i >= -1; i--) {
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitMenu(i < 0 ? 0 : play[i][1]);
        }

        // taps: a row opens its menu, the right soft key goes back
        Phone.tap(120, rowY(1));
        Phone.waitMenu(4);
        // (230, 250) is the right soft key.
        Phone.tap(230, 250);
        Phone.waitMenu(0);
        Phone.tap(120, rowY(0));
        Phone.waitMenu(8);
        Phone.tap(120, 60); // the tall first row of the game-type list: Party
        Phone.waitMenu(12);
        Phone.tap(10, 250); // the left soft key selects the row under the cursor
        Phone.waitMenu(13);
        int[] back = {12, 8, 0};
        for (int i = 0; i < back.length; i++) {
            Phone.tap(230, 250);
            Phone.waitMenu(back[i]);
        }
        // the scroll-arrow zones above and below the list move the cursor, round the ends
        Phone.tap(120, 50);
        // From row 0, the tap at y 50 above the list wraps the cursor to the last row. The tap at
        // y 240 below it wraps back to row 0.
        Phone.waitFor("cursorRow", new Integer(rows - 1));
        Phone.tap(120, 240);
        Phone.waitFor("cursorRow", new Integer(0));
        // a drag over the list selects nothing
        Phone.send("pointerPressed", 120, rowY(2));
        for (int y = rowY(2); y > rowY(0); y -= 4) {
            Phone.send("pointerDragged", 120, y);
            Phone.sleep(20);
        }
        Phone.send("pointerReleased", 120, rowY(0));
        // After 240 ms the main menu is still showing, so releasing after a drag selected nothing.
        Phone.sleep(240);
        assertEquals(0, Phone.getInt("menuDepth"));
    }
}
