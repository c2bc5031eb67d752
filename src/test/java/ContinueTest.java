import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Continue: after a round of a party game, Quit game and a restart of the MIDlet, Play offers Continue /
 * New game, and Continue restores the players, their scores and the round from "savegame" and plays on.
 */
public class ContinueTest {
    @Test
    public void continuesTheSavedGameAfterARestart() {
        Phone.toMainMenu(false);
        PartyGameTest.startParty();
        PartyGameTest.toAnswers();
        // The first player answers right and the second wrong, so only slot 0 has points when the
        // game is left.
        Phone.answerRow(Phone.getInt("correctAnswer"));
        PartyGameTest.leaveResult();
        PartyGameTest.toAnswers();
        Phone.answerRow((Phone.getInt("correctAnswer") + 1) % 4);
        PartyGameTest.leaveResult();
        Phone.waitFor("phase", PartyGameTest.FIVE);
        // This is read before quitting, to compare with the score restored from "savegame".
        Object ann = Phone.slot(0, "score");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.quitGame();

        Phone.restart();
        Phone.toMenuAfterStart(false);
        // With a saved game, Play opens menu 7 (Continue / New game), and the cursor starts on
        // Continue.
        Phone.keyUntil(Phone.FIRE, "menuDepth", new Integer(1));
        assertEquals(7, Phone.menu());
        Phone.keyUntil(Phone.FIRE, "playing", Boolean.TRUE);
        PartyGameTest.started();
        assertEquals(0, Phone.getInt("gameMode"));
        assertEquals(2, Phone.getInt("slotCount"));
        assertEquals(5, Phone.getInt("roundLimit"));
        assertEquals(1, Phone.getInt("roundNumber"));
        assertEquals(0, Phone.getInt("selectedSlot"));
        assertEquals(ann, Phone.slot(0, "score"));
        assertEquals(new Integer(0), Phone.slot(1, "score"));
        assertEquals("Bob", Phone.slot(1, "name"));
        // and the game goes on to round 2
        Phone.keyUntil(Phone.FIRE, "phase", new Integer(10));
        assertEquals("Round 2", Phone.get("roundTitle"));
        Phone.keyUntil(Phone.FIRE, "phase", new Integer(6));
    }
}
