import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Trophy rules, through the pop-up and the "trophies" record: only survival unlocks them (trophy 4
 * aside); three right answers in a row unlock trophy 0, an answer worth 3000 points trophy 1, one with under 2 s
 * left trophy 3. Right survival answers are counted in ropt byte 2.
 */
public class TrophyTest {
    /**
     * Static, so trophies won stay set across turns; a pop-up is expected only on the first
     * unlock.
     */
    static boolean[] won = new boolean[10];

    static int player(String field) {
        return ((Integer) Phone.slot(Phone.getInt("selectedSlot"), field)).intValue();
    }

    /** One turn: answers, then fires through the pop-ups of the trophies it should unlock to the next turn. */
    static void turn(boolean survival, boolean right) throws Exception {
        String[] strings = (String[]) Phone.get("strings");
        int before = player("score");
        Phone.answer(right);
        int points = player("score") - before;
        boolean[] unlocks = new boolean[10];
        // Exactly 3, so a longer streak expects no further pop-up.
        unlocks[0] = survival && player("streak") == 3;
        unlocks[1] = survival && points >= 3000;
        // 2000 ms left gives 1000 + 4,000,000 / 23,000 = 1173, while 2001 ms gives 1174, so under
        // 1174 means at most 2000 ms left.
        unlocks[3] = survival && right && points < 1174; // under 2000 ms of the 25000 left
        for (int trophy = 0; trophy < 10; trophy++) {
            if (unlocks[trophy] && !won[trophy]) {
                won[trophy] = true;
                Phone.key(Phone.FIRE);
                assertEquals(Boolean.TRUE, Phone.get("showingTrophy"));
                assertEquals(trophy, Phone.getInt("selectedIndex"));
                // The picture id is 3000 + trophy, followed by string 29 + trophy and string 49 +
                // trophy, each behind its markup.
                assertEquals("\u0019" + (3000 + trophy) + ":\n\u00136:" + strings[29 + trophy] + "\n\u00138:"
                        + strings[49 + trophy], Phone.get("statusText"));
            }
        }
        byte[] record = Phone.record("trophies");
        for (int trophy = 0; trophy < 10; trophy++) {
            // The record may not exist before the first trophy, which counts as none won.
            assertEquals("trophy " + trophy, won[trophy], record != null && record[trophy] != 0);
        }
        Phone.key(Phone.FIRE);
        assertEquals("pop-up of " + Phone.get("selectedIndex") + " after " + points, Boolean.FALSE, Phone.get("showingTrophy"));
        assertEquals(5, Phone.getInt("phase"));
    }

    @Test
    public void onlySurvivalUnlocksTrophiesAndShowsThem() throws Exception {
        Phone.toMainMenu(false);
        Phone.keys(Phone.FIRE, 4); // Play > Party > 5 rounds > 2 players
        Phone.waitMenu(14);
        Phone.key(Phone.FIRE);
        Phone.waitFor("phase", new Integer(5));
        turn(false, true);
        // A right answer in a party game adds nothing to the survival count.
        assertEquals(0, Phone.record("ropt")[2]);

        Phone.key(Phone.SOFT_RIGHT); // pause menu: Quit game, yes
        Phone.quitGame();
        Phone.waitFor("playing", Boolean.FALSE);
        Phone.waitFor("menuDepth", new Integer(0));
        Phone.toSurvival();
        turn(true, true);
        turn(true, true);
        turn(true, true);
        assertTrue(won[0]);
        assertEquals(3, Phone.record("ropt")[2]);
    }
}
