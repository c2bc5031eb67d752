import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Reset data: "no" keeps the saved game, trophies, names and high scores; "yes" deletes them and resets the tables. */
public class ResetDataTest {
    @Test
    public void noKeepsAndYesDeletesTheData() throws Exception {
        Phone.toMainMenu(false);
        Phone.press(Phone.FIRE); // Play
        // Down reaches the names, right changes Ann to Bob, and up returns to Start.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Survival
        Phone.waitMenu(14);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT); // Ann -> Bob
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // Start
        for (int i = 0; i < 6; i++) {
            Phone.answerAndGoOn(i < 3); // trophy 1, a high score
        }
        // Fires through the results until the game is left.
        while (Phone.get("inGame").equals(Boolean.TRUE)) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitForMainMenu();
        Phone.toSurvival(); // a game to continue
        Phone.answerAndGoOn(true);
        // Pause, then Quit game and yes, which keeps the save.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.presses(Phone.DOWN, 3);
        Phone.press(Phone.FIRE); // Quit game
        Phone.press(Phone.FIRE); // yes
        Phone.waitForMainMenu();
        // The four stores written by the play above.
        String[] stores = {"savegame", "trophies", "names", "4203"};
        byte[][] before = new byte[4][];
        for (int i = 0; i < 4; i++) {
            // Keeps each store's bytes to compare after "no".
            assertNotNull(stores[i], before[i] = Phone.record(stores[i]));
        }

        Phone.presses(Phone.DOWN, 2);
        Phone.press(Phone.FIRE); // High scores: the short-game table is loaded
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // Options
        // Menu 4 is Options.
        assertEquals(4, Phone.menu());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Reset data
        assertEquals(Boolean.TRUE, Phone.get("confirmOpen"));
        Phone.press(Phone.SOFT_RIGHT); // no
        assertEquals(Boolean.FALSE, Phone.get("confirmOpen"));
        for (int i = 0; i < 4; i++) {
            // "No" must leave every store byte for byte as it was.
            assertArrayEquals(stores[i], before[i], Phone.record(stores[i]));
        }

        Phone.press(Phone.FIRE); // Reset data
        Phone.press(Phone.FIRE); // yes
        assertEquals(Boolean.FALSE, Phone.get("confirmOpen"));
        // Only the first three must be gone. The high-score tables are checked for their defaults
        // in all four modes instead.
        for (int i = 0; i < 3; i++) {
            assertNull(stores[i], Phone.record(stores[i]));
        }
        for (int mode = 0; mode < 4; mode++) {
            HighScoreRecordsTest.assertDefaults(mode);
        }
        int held = Phone.getInt("scoreTableMode"); // the table kept in memory, which the next game of that mode adds to
        assertEquals(HighScoreRecordsTest.TOP[held], ((int[]) Phone.get("highScores"))[0]);
        byte[] options = Phone.record("ropt");
        // Bytes 2 to 5 of ropt go back to 0, among them byte 3 (typed names) and byte 4 (a saved
        // game).
        assertArrayEquals(new byte[4], new byte[] {options[2], options[3], options[4], options[5]});
        // Names and trophies in memory are reset too, not only their stores.
        assertEquals("Ann", ((String[]) Phone.get("playerNames"))[0]);
        assertEquals(false, ((boolean[]) Phone.get("unlockedTrophies"))[0]);
    }
}
