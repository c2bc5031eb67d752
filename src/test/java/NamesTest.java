import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Player names: left/right changes a name with its avatar, the TextBox edits a name, and both are saved in
 * `names` and come back when the game starts again (exit, then a new start with file record stores).
 */
public class NamesTest {
    static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    static void toNamesScreen(String[] args) {
        Phone.toMainMenu(args);
        Phone.presses(Phone.FIRE, 4); // Play, Party, Short game, 2 players
        assertEquals(14, Phone.menu());
    }

    static void assertNames(String first, String second, int avatar1, int avatar2) {
        String[] names = (String[]) Phone.get("optionLabels");
        int[] avatars = (int[]) Phone.get("nameIndices");
        assertArrayEquals(new Object[] {first, second}, new Object[] {names[0], names[1]});
        assertArrayEquals(new int[] {avatar1, avatar2}, new int[] {avatars[0], avatars[1]});
    }

    @Test
    public void namesComeBackAfterARestart() throws Exception {
        File home = new File("target/names-home");
        delete(home);
        System.setProperty("user.home", home.getAbsolutePath()); // MicroEmulator keeps the stores there
        String[] args = {"--rms", "file"};
        toNamesScreen(args);
        Phone.press(Phone.DOWN);
        Phone.presses(Phone.RIGHT, 2);
        assertNames("Cat", "Bob", 2, 1);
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
        Phone.display().commandAction((Command) Phone.get("backCommand"), box);
        Phone.waitFor("isRenaming", Boolean.FALSE);
        assertNames("Cat", "Zed", 2, 1);
        Phone.press(Phone.SOFT_RIGHT); // back: saves
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("names")));
        assertEquals(2, in.readInt());
        assertEquals("Cat", in.readUTF());
        assertEquals(1, in.readInt());
        assertEquals("Zed", in.readUTF());
        assertEquals(2, Phone.record("ropt")[3]); // player 2 has a typed name

        Phone.presses(Phone.SOFT_RIGHT, 3);
        assertEquals(0, Phone.menu());
        final Class first = Phone.game();
        Phone.press(Phone.SOFT_RIGHT); // Exit?
        Phone.display().keyPressed(Phone.FIRE); // yes: the MIDlet ends
        Phone.waitFor("the exit", new Phone.Check() {
            boolean ok() {
                try {
                    java.lang.reflect.Field thread = first.getDeclaredField("gameThread");
                    thread.setAccessible(true);
                    return thread.get(null) == null;
                } catch (Exception e) {
                    throw new RuntimeException(e.toString());
                }
            }
        });
        toNamesScreen(args);
        assertFalse(first == Phone.game()); // a fresh class loader: nothing carried over in memory
        assertNames("Cat", "Zed", 2, 1);
    }
}
