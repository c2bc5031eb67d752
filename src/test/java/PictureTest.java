import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Picture questions (entries 438-504): the hint for 3 s, then the picture for 5 s, then the question. */
public class PictureTest {
    static final int CYAN = 0x00ffff; // the placeholder pictures' fill

    @Test
    public void showsTheHintThenThePictureThenTheQuestion() {
        Phone.toMainMenu(false);
        Phone.sleep(2000); // time spent before the game must not lengthen the hint
        Phone.toSurvival();
        // Right answers keep the survival game going until an entry from 438 on is dealt.
        while (Phone.getInt("currentEntry") < 438) { // play survival until a picture question is dealt
            Phone.answer(true);
            while (Phone.getInt("phase") == 8) {
                Phone.key(Phone.FIRE);
            }
        }
        int entry = Phone.getInt("currentEntry");
        String[] strings = (String[]) Phone.get("strings");
        short[] table = (short[]) Phone.get("shortTable");
        // The picture's number comes from entryImageData at entry - 438, e.g. entry 440 reads byte
        // 2.
        int picture = 1207 + ((byte[]) Phone.get("entryImageData"))[entry - 438];
        // The picture's image is loaded before the question is shown.
        assertTrue(((Object[]) Phone.get("images"))[table[1424 + picture]] != null);
        for (int i = 0; i < 5 && Phone.getInt("phase") == 5; i++) {
            Phone.key(Phone.FIRE);
        }
        // Timing starts when the hint appears.
        long start = System.currentTimeMillis();
        assertEquals(6, Phone.getInt("phase"));
        assertEquals(Boolean.TRUE, Phone.get("hintVisible"));
        assertEquals(strings[114], Phone.get("statusText"));
        assertTrue(Phone.pixel(50, 70) != CYAN);
        Phone.waitFor("the picture", new Phone.Check() {
            boolean ok() {
                return Phone.pixel(50, 70) == CYAN;
            }
        });
        long shown = System.currentTimeMillis() - start;
        // The 3 s hint, with a margin of 2.5 to 5 s.
        assertTrue("hint shown for " + shown + " ms", shown > 2500 && shown < 5000);
        Phone.waitFor("hintVisible", Boolean.FALSE);
        long hidden = System.currentTimeMillis() - start;
        // Hint 3 s plus picture 5 s makes 8, checked between 7 and 11 s.
        assertTrue("picture hidden after " + hidden + " ms", hidden > 7000 && hidden < 11000);
        // The question text is the first of the entry's five strings (121 + 5 × entry).
        assertEquals(strings[121 + 5 * entry], Phone.get("statusText"));
        // Lets a frame without the picture be painted.
        Phone.sleep(300);
        assertTrue(Phone.pixel(50, 70) != CYAN);
        assertEquals(25000, Phone.getInt("timeLeft"), 1500); // the time runs from the question on
        Phone.key(Phone.FIRE);
        assertEquals(7, Phone.getInt("phase"));
    }
}
