import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Party game of 5 rounds for 2 players: whose turn, the question, four shuffled answers, points, the
 * "answer was" page after a wrong answer, the final results and the scores in the high-score table of mode 0.
 */
public class PartyGameTest {
    /**
     * Phase 5 is the whose-turn screen.
     */
    static final Integer FIVE = new Integer(5);

    /** Main menu → Play → Party → 5 rounds → 2 players → Start. */
    static void startParty() {
        // Waits for each menu depth in turn, not a fixed number of keys, because a key sent while
        // the game clears its input is lost and keyUntil sends it again.
        Phone.keyUntil(Phone.FIRE, "menuDepth", new Integer(1));
        Phone.keyUntil(Phone.FIRE, "menuDepth", new Integer(2));
        Phone.keyUntil(Phone.FIRE, "menuDepth", new Integer(3));
        Phone.keyUntil(Phone.FIRE, "menuDepth", new Integer(4));
        Phone.keyUntil(Phone.FIRE, "playing", Boolean.TRUE);
        started();
    }

    /** Waits until the game has started (or resumed) and takes keys. */
    static void started() {
        Phone.waitFor("phase", FIVE);
        Phone.nextFrame();
    }

    /** From the whose-turn screen to the answer list (party mode: through the "Round N" banner). */
    static void toAnswers() {
        // Phase 10 is the "Round N" banner, 6 the question, 7 the answer list.
        Phone.keyUntil(Phone.FIRE, "phase", new Integer(10));
        Phone.keyUntil(Phone.FIRE, "phase", new Integer(6));
        skipHint();
        Phone.keyUntil(Phone.FIRE, "phase", new Integer(7));
    }

    /** A picture question (entries 438 on) first shows the hint and the picture: fire shortens them. */
    static void skipHint() {
        // One fire may only restart the hint's timer, so stateStartTime counts as a change as
        // well.
        while (Phone.get("hintVisible").equals(Boolean.TRUE)) {
            fireUntilChange(new String[] {"hintVisible", "stateStartTime"});
        }
    }

    /** Leaves the result screen (and the "answer was" page) until the phase changes. */
    static void leaveResult() {
        while (Phone.getInt("phase") == 8) {
            // One fire may only reveal the answer, close a trophy or move the selection, so any of
            // these counts as progress.
            fireUntilChange(new String[] {"phase", "answerRevealed", "showingTrophy", "selectedIndex"});
        }
    }

    /** Presses fire and waits until one of these fields of the game changes. */
    static void fireUntilChange(final String[] fields) {
        // Values joined as text, e.g. "8 false false 0 ", so one string comparison covers all the
        // fields.
        final String before = values(fields);
        Phone.send("keyPressed", Phone.FIRE);
        Phone.send("keyReleased", Phone.FIRE);
        Phone.waitFor("a change of " + before, new Phone.Check() {
            boolean ok() {
                return !values(fields).equals(before);
            }
        });
        Phone.nextFrame();
    }

    static String values(String[] fields) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            b.append(Phone.get(fields[i])).append(' ');
        }
        return b.toString();
    }

    @Test
    public void playsFiveRoundsForTwoPlayersAndEntersTheScores() throws Exception {
        Phone.toMainMenu(false);
        startParty();
        assertEquals(new Integer(0), Phone.get("gameMode"));
        assertEquals(new Integer(2), Phone.get("slotCount"));
        String[] strings = (String[]) Phone.get("strings");
        for (int round = 0; round < 5; round++) {
            for (int player = 0; player < 2; player++) {
                assertEquals(FIVE, Phone.get("phase"));
                assertEquals(round, Phone.getInt("roundNumber"));
                assertEquals(player, Phone.getInt("selectedSlot"));
                toAnswers();
                int entry = Phone.getInt("currentEntry");
                // A copy, so that sorting below does not reorder the game's own array.
                String[] shown = ((String[]) Phone.get("answerTexts")).clone();
                int right = Phone.getInt("correctAnswer");
                // Each entry takes five strings, and its answers are the last four, right one
                // first. Entry 3 gives the right answer at 137 and the others at 138-140.
                assertEquals(strings[122 + entry * 5], shown[right]);
                String[] all = {strings[122 + entry * 5], strings[123 + entry * 5], strings[124 + entry * 5],
                    strings[125 + entry * 5]};
                // Both sides are sorted, so the shuffled answers are compared as a set.
                Arrays.sort(shown);
                Arrays.sort(all);
                assertArrayEquals(all, shown);
                int before = ((Integer) Phone.slot(player, "score")).intValue();
                // Ann answers right at once, Bob always wrong
                Phone.answerRow(player == 0 ? right : (right + 1) % 4);
                int points = ((Integer) Phone.slot(player, "score")).intValue() - before;
                assertEquals(player == 0, Phone.get("answerCorrect").equals(Boolean.TRUE));
                assertTrue("points " + points, player == 0 ? points >= 1000 && points <= 3000 : points == 0);
                leaveResult();
                if (player == 1) {
                    // Only the wrong answer leaves the "answer was" page revealed.
                    assertEquals(Boolean.TRUE, Phone.get("answerRevealed"));
                }
            }
        }
        // Phase 9 is the final results. roundNumber has passed round 4.
        Phone.waitFor("phase", new Integer(9));
        assertEquals(5, Phone.getInt("roundNumber"));
        int ann = ((Integer) Phone.slot(0, "score")).intValue();
        assertTrue(ann > 10000);
        assertEquals(new Integer(0), Phone.slot(1, "score"));
        // the table counts up; fire shows it at once, the next fire ends the game
        while (Phone.get("playing").equals(Boolean.TRUE)) {
            Phone.key(Phone.FIRE);
        }
        Phone.waitFor("menuDepth", new Integer(0));
        assertEquals(Boolean.FALSE, Phone.get("inGame"));
        // A finished game leaves no save, and ropt byte 4 is 0 with it.
        assertNull(Phone.record("savegame"));
        assertEquals(0, Phone.record("ropt")[4]);
        Object[][] table = HighScoreRecordsTest.table(0); // also checks the shown ranks 1..10
        assertEquals(new Integer(ann), table[0][0]);
        assertEquals("Ann", table[1][0]);
        // Row 0 holds scores and row 1 names. The second place is still a default entry.
        assertEquals(new Integer(10000), table[0][1]);
        assertEquals("---", table[1][1]);
    }
}
