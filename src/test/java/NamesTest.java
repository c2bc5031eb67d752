import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Player names: left/right changes a name with its avatar, the TextBox edits a name, and both are saved in
 * `names` and come back when the game is started again (a fresh class loader: nothing kept in memory).
 */
public class NamesTest {
    static void toNamesScreen() {
        // Each press waits two frames, so the four fires land on four separate menus.
        Phone.presses(Phone.FIRE, 4); // Play, Party, Short game, 2 players
        assertEquals(14, Phone.menu());
    }

    static void assertNames(String first, String second, int avatar1, int avatar2) {
        String[] names = (String[]) Phone.get("playerNames");
        int[] avatars = (int[]) Phone.get("playerAvatars");
        assertArrayEquals(new Object[] {first, second}, new Object[] {names[0], names[1]});
        assertArrayEquals(new int[] {avatar1, avatar2}, new int[] {avatars[0], avatars[1]});
    }

    @Test
    public void namesComeBackAfterARestart() throws Exception {
        Phone.toMainMenu(false);
        toNamesScreen();
        // Moves to the first player's row. Two rights go Ann → Bob → Cat and set avatar 2.
        Phone.press(Phone.DOWN);
        Phone.presses(Phone.RIGHT, 2);
        assertNames("Cat", "Bob", 2, 1);
        // Down again reaches the second player's row. Fire on it opens the TextBox for that name.
        Phone.press(Phone.DOWN);
        Phone.key(Phone.FIRE); // the game waits in the TextBox
        Phone.waitFor("the TextBox", new Phone.Check() {
            boolean ok() {
                return Phone.display().getCurrent() instanceof TextBox;
            }
        });
        TextBox box = (TextBox) Phone.display().getCurrent();
        assertEquals("Bob", box.getString());
        box.setString("Zed");
        // The game's own OK command, handed to the display as the host does for the soft key.
        Phone.display().commandAction((Command) Phone.get("okCommand"), box);
        Phone.waitFor("isRenaming", Boolean.FALSE);
        Phone.nextFrame(); // after the game's resetInput
        assertNames("Cat", "Zed", 2, 1);
        Phone.press(Phone.SOFT_RIGHT); // back: saves
        // The layout of `names`: a count, then for each player an int and a UTF name. Here that is
        // 2, "Cat", 1, "Zed".
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("names")));
        assertEquals(2, in.readInt());
        assertEquals("Cat", in.readUTF());
        assertEquals(1, in.readInt());
        assertEquals("Zed", in.readUTF());
        assertEquals(2, Phone.record("ropt")[3]); // player 2 has a typed name

        // After restart() the class is loaded again by a new class loader, so a different Class
        // object shows nothing was kept in memory.
        Class first = Phone.game();
        Phone.restart();
        assertFalse(first == Phone.game());
        Phone.toMenuAfterStart(false);
        toNamesScreen();
        assertNames("Cat", "Zed", 2, 1);
    }
}
