import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Scoring by time: a right answer is worth 3,000 points within the first 2 s of the 25-s question time,
 * then 1,000 plus 2,000 × the time left / 23 s; a wrong answer or a time-out is worth nothing, and a
 * time-out shows "time's up".
 */
public class ScoringTest {
    static int score(int player) {
        return ((Integer) Phone.slot(player, "score")).intValue();
    }

    @Test
    public void pointsFollowTheTimeLeft() throws Exception {
        Phone.toMainMenu(false);
        PartyGameTest.startParty();

        // Ann answers right at once: 3,000
        PartyGameTest.toAnswers();
        Phone.answerRow(Phone.getInt("correctAnswer"));
        assertEquals(3000, score(0));
        PartyGameTest.leaveResult();

        // Bob answers right after more than 2 s: less, by the time left when he answered
        PartyGameTest.toAnswers();
        // 2200 ms puts the answer past the 2-s window that is worth the full 3,000.
        Phone.sleep(2200);
        Phone.answerRow(Phone.getInt("correctAnswer"));
        int left = Phone.getInt("answerTimeLeft");
        assertEquals(Boolean.FALSE, Phone.get("timeUp"));
        // Integer division, e.g. 22,000 ms left: 1000 + 44,000,000 / 23,000 = 1000 + 1913 = 2913.
        int points = 1000 + left * 2000 / 23000;
        assertEquals(true, left < 23000 && points < 3000 && points > 2000);
        assertEquals(points, score(1));
        PartyGameTest.leaveResult();

        // Ann answers wrong: nothing
        PartyGameTest.toAnswers();
        Phone.answerRow((Phone.getInt("correctAnswer") + 1) % 4);
        assertEquals(Boolean.FALSE, Phone.get("answerCorrect"));
        assertEquals(3000, score(0));
        PartyGameTest.leaveResult();

        // Bob moves to the right answer but lets the time run out: nothing, and "time's up". The clock is
        // moved on to the last millisecond instead of waiting 25 s; the game's own tick ends the question.
        PartyGameTest.toAnswers();
        Phone.cursorToAnswer(Phone.getInt("correctAnswer"));
        // timeLeft is static, so the target object is null; 1 ms left lets the next tick end the
        // question.
        Field f = Phone.game().getDeclaredField("timeLeft");
        f.setAccessible(true);
        f.setInt(null, 1);
        Phone.waitFor("phase", new Integer(8));
        assertEquals(Boolean.TRUE, Phone.get("timeUp"));
        assertEquals(Boolean.FALSE, Phone.get("answerCorrect"));
        // Bob still has only his earlier points.
        assertEquals(points, score(1));
    }
}
