import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Survival: one player, three lives, round banners, a life lost per wrong answer (hearts), game over at no
 * lives, then the results and the player's score in the high-score table of mode 3 (record 4203).
 */
public class SurvivalTest {
    static int player(String field) {
        return ((Integer) Phone.slot(0, field)).intValue();
    }

    static void nextTurn(int round) {
        // Phase 8 covers the result, the banner and trophy pop-ups; fire goes on until phase 5,
        // the next question.
        while (Phone.getInt("phase") == 8) { // past the banner and any trophy pop-up
            Phone.key(Phone.FIRE);
        }
        assertEquals(5, Phone.getInt("phase"));
        assertEquals("Round " + round, Phone.get("roundTitle"));
    }

    @Test
    public void livesRunOutAndTheScoreGoesIntoTheSurvivalTable() throws Exception {
        Phone.toMainMenu(false);
        Phone.toSurvival();
        assertEquals(3, Phone.getInt("gameMode"));
        assertEquals(1, Phone.getInt("slotCount"));
        assertEquals(3, player("lives"));
        assertEquals("Round 1", Phone.get("roundTitle"));
        for (int round = 1; round <= 2; round++) {
            Phone.answer(true);
            assertEquals(Boolean.TRUE, Phone.get("answerCorrect"));
            assertEquals(Boolean.FALSE, Phone.get("timeUp")); // "Correct!", not "Time's up!"
            assertEquals(3, player("lives"));
            nextTurn(round + 1);
        }
        int score = player("score");
        // Two right answers; no wrong answer below may change this score.
        assertTrue(score > 4000);
        // lives is the count expected after each wrong answer: 2, 1, then 0, which ends the game.
        for (int lives = 2; lives >= 0; lives--) {
            Phone.answer(false);
            assertEquals(Boolean.FALSE, Phone.get("answerCorrect"));
            assertEquals(Boolean.FALSE, Phone.get("timeUp")); // "Wrong!"
            assertEquals(lives, player("lives"));
            assertEquals(score, player("score"));
            if (lives == 1) {
                Phone.sleep(2000); // the lost heart has faded: one heart left
                // The first heart is still red and the second is not.
                assertEquals(0xff0000, Phone.pixel(130, 60));
                assertTrue(Phone.pixel(153, 60) != 0xff0000);
            }
            if (lives > 0) {
                // After rounds 1 and 2 went right, the wrong answers fall in rounds 3, 4 and 5, so
                // the next banner is round 6 - lives.
                nextTurn(6 - lives);
            }
        }
        Phone.key(Phone.FIRE);
        assertEquals(9, Phone.getInt("phase"));
        assertEquals(Boolean.TRUE, Phone.get("showingGameOver")); // "Game over" first
        // Game over leaves no savegame to resume.
        assertNull(Phone.record("savegame"));
        assertEquals(0, Phone.record("ropt")[4]);
        Object[][] table = HighScoreRecordsTest.table(3); // also checks the shown ranks 1..10
        // The score is in the last of the ten rows, under the 8000 row, with string 62 as its
        // name.
        assertEquals(new Integer(score), table[0][9]);
        assertEquals(new Integer(8000), table[0][8]);
        assertEquals(((String[]) Phone.get("strings"))[62], table[1][9]);
        // Three fires pass "Game over", the results table and then return to the main menu.
        Phone.keys(Phone.FIRE, 3); // results table, then back to the main menu
        Phone.waitFor("playing", Boolean.FALSE);
        assertEquals(0, Phone.menu());
    }
}
