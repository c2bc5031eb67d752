import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The savegame record: saveGame writes mode | players<<2 | current player<<5 | round limit<<8 (not in
 * survival) | rounds<<13, then per player the previous score, score, lives (survival only), right answers
 * and streak, then the question-order seed and position; handleCommand(16) reads it back, here through the
 * resume at start-up of a game that was running when the MIDlet ended.
 */
public class SaveGameRecordTest {
    /**
     * & binds tighter than ^, so the shifted seed is XORed with 0x20000029 when its low bit is 1
     * and with 0 otherwise. This must match the game's generator step for step, or the order check
     * below fails.
     */
    static int next(int seed) {
        return seed >> 1 ^ -(seed & 1) & 0x20000029 & 0x3fffffff;
    }

    static void turn(boolean right) {
        Phone.keyUntil(Phone.FIRE, "phase", new Integer(6));
        PartyGameTest.skipHint();
        Phone.keyUntil(Phone.FIRE, "phase", new Integer(7));
        Phone.answerRow((Phone.getInt("correctAnswer") + (right ? 0 : 1)) % 4);
        PartyGameTest.leaveResult();
        Phone.waitFor("phase", PartyGameTest.FIVE);
    }

    @Test
    public void survivalSaveIsWrittenAndReadBack() throws Exception {
        Phone.toMainMenu(false);
        Phone.keyUntil(Phone.FIRE, "menuDepth", new Integer(1));
        Phone.keyUntil(Phone.DOWN, "cursorRow", new Integer(1));
        Phone.keyUntil(Phone.FIRE, "menuDepth", new Integer(2));
        Phone.keyUntil(Phone.FIRE, "playing", Boolean.TRUE);
        PartyGameTest.started();
        assertEquals(3, Phone.getInt("gameMode"));
        turn(true);
        turn(false);
        int score = ((Integer) Phone.slot(0, "score")).intValue();

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("savegame")));
        // Mode 3, one player, current player 0, no round-limit bits in survival, and 2 rounds
        // after two turns: 3 | 4 | 0 | 16384 = 16391.
        assertEquals(3 | 1 << 2 | 0 << 5 | 2 << 13, in.readInt());
        // The previous score is 0. Lives are 2 after the one wrong answer, with 1 right answer and
        // a streak of 0 after that wrong answer.
        assertEquals(0, in.readInt());
        assertEquals(score, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(0, in.readInt());
        int seed = in.readInt();
        assertEquals(Phone.getInt("orderSeed"), seed);
        // the seed is the one the question order was shuffled from, with the game's shift-register generator
        int[] order = new int[505];
        for (int i = 0; i < 505; i++) {
            order[i] = i;
        }
        // Shuffles from the end: each step draws the next register value, picks one of the first
        // length entries and swaps it into the last unfilled place.
        for (int length = 505, r = seed; length > 0; ) {
            r = next(r);
            int pick = r % length;
            int swap = order[pick];
            order[pick] = order[--length];
            order[length] = swap;
        }
        assertArrayEquals(order, (int[]) Phone.get("entryOrder"));
        int index = in.readInt();
        assertEquals(Phone.getInt("orderIndex"), index);
        // Nothing follows the position in the record.
        assertEquals(0, in.available());
        // Both bytes are 1 while this game runs; after the resume byte 5 is 0 again.
        assertEquals(1, Phone.record("ropt")[4]);
        assertEquals(1, Phone.record("ropt")[5]);

        // the MIDlet ends in the game; at the next start the game resumes after the sound question
        Phone.restart();
        Phone.waitFor("confirmOpen", Boolean.TRUE);
        Phone.nextFrame();
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("playing", Boolean.TRUE);
        PartyGameTest.started();
        assertEquals(3, Phone.getInt("gameMode"));
        assertEquals(1, Phone.getInt("slotCount"));
        assertEquals(0, Phone.getInt("selectedSlot"));
        assertEquals(2, Phone.getInt("roundNumber"));
        // Survival keeps no round limit.
        assertEquals(-1, Phone.getInt("roundLimit"));
        assertEquals(new Integer(score), Phone.slot(0, "score"));
        assertEquals(new Integer(2), Phone.slot(0, "lives"));
        assertEquals(new Integer(1), Phone.slot(0, "correctAnswers"));
        assertEquals(new Integer(0), Phone.slot(0, "streak"));
        // the order is made again from the saved seed, and the next question is its entry before the saved position
        assertArrayEquals(order, (int[]) Phone.get("entryOrder"));
        // The saved position is one past the question in play, so the resume steps back one and
        // asks that entry again.
        assertEquals(index - 1, Phone.getInt("orderIndex"));
        assertEquals(order[index - 1], Phone.getInt("currentEntry"));
        assertEquals(0, Phone.record("ropt")[5]);
    }
}
