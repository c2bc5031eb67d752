import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Trophies: left/right through the ten (both ways round), the locked text, and the text of one won in a game. */
public class TrophiesTest {
    @Test
    public void showsLockedAndWonTrophies() throws Exception {
        Phone.toMainMenu(false);
        Phone.toSurvival();
        for (int i = 0; i < 3; i++) {
            // Trophy 1 here is entry 0 in the "trophies" record.
            Phone.answerAndGoOn(true); // three right in a row win trophy 1
        }
        Phone.press(Phone.SOFT_RIGHT); // pause menu
        Phone.presses(Phone.DOWN, 3);
        Phone.press(Phone.FIRE); // Quit game
        Phone.press(Phone.FIRE); // yes
        Phone.waitForMainMenu();
        Phone.presses(Phone.DOWN, 3);
        Phone.press(Phone.FIRE); // Trophies
        assertEquals(10, Phone.menu());
        Phone.waitFor("currentText", "\u00193000:\nYou won trophy 1");
        // Two steps right from trophy 1 land on trophy 3, which is still locked.
        Phone.presses(Phone.RIGHT, 2);
        Phone.waitFor("currentText", "\u00193010:\nLocked trophy 3");
        // Three steps left from trophy 3 pass trophy 1 and wrap round to trophy 10.
        Phone.presses(Phone.LEFT, 3);
        Phone.waitFor("currentText", "\u00193010:\nLocked trophy 10");
        byte[] won = Phone.record("trophies");
        assertEquals(10, won.length);
        assertEquals(1, won[0]);
        // Entry 2, trophy 3, was never won.
        assertEquals(0, won[2]);
    }
}
