import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Menu item types: type 1 opens its sub-menu, type 2 runs a fixed action (after the
 * yes/no box when its value is 1), type 3 runs a command, type 4 toggles an option and saves it.
 */
public class MenuItemTypesTest {
    static int option0() {
        return ((byte[]) Phone.get("options"))[0];
    }

    static void waitOption0(final int value) {
        Phone.waitFor("option 0 = " + value, new Phone.Check() {
            boolean ok() {
                return option0() == value;
            }
        });
    }

    @Test
    public void eachItemTypeDoesItsAction() throws Exception {
        Phone.toMainMenu(false);
        String[] strings = (String[]) Phone.get("strings");
        Phone.choose(2); // type 1, value 4
        Phone.waitMenu(4);

        // type 4 (item 4, option 0): left and right leave it, select switches it and saves "ropt"
        Phone.key(Phone.LEFT);
        Phone.key(Phone.RIGHT);
        // Option 0 still reads 0 after left then right, so neither key changed it.
        assertEquals(0, option0());
        Phone.key(Phone.FIRE);
        waitOption0(1);
        // Each toggle writes "ropt" at once, and its first byte follows option 0.
        assertEquals(1, Phone.record("ropt")[0]);
        Phone.key(Phone.FIRE);
        waitOption0(0);
        assertEquals(0, Phone.record("ropt")[0]);

        // type 2 with confirmation: item 7 asks strings[92]; "no" closes the box and keeps the menu
        Phone.choose(7);
        Phone.waitFor("scrollMode", new Integer(-1)); // the box is laid out
        assertEquals(Boolean.TRUE, Phone.get("confirmOpen"));
        // Item 7's value of 1 is what brings up the yes/no box.
        assertEquals(strings[92], Phone.get("confirmText"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("confirmOpen", Boolean.FALSE);
        Phone.waitMenu(4);
        Phone.key(Phone.SOFT_RIGHT); // type 2 without confirmation: back (item 12)
        Phone.waitMenu(0);

        // type 3: High scores (item 6) is a command that opens menu 9
        Phone.choose(6);
        Phone.waitMenu(9);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMenu(0);

        // any other confirmation asks strings[3] with %1 = the item's label: Exit (item 5, label 7)
        Phone.choose(5);
        Phone.waitFor("scrollMode", new Integer(-1));
        // Exit's label 7 replaces %1, so "%1?" becomes "Exit?".
        assertEquals(strings[3].replaceFirst("%1", strings[7]), Phone.get("confirmText"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("confirmOpen", Boolean.FALSE);
        assertEquals(0, Phone.getInt("menuDepth"));
        // Answering no to Exit leaves the game thread running.
        assertNotNull(Phone.get("gameThread"));
    }
}
