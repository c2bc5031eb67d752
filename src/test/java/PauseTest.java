import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.microemu.MIDletBridge;
import org.junit.Test;

/**
 * Pause: the right soft key in a game opens the pause menu (Resume, Options, Help, Quit game); the host's
 * pauseApp and hideNotify pause the game the same way, startApp and showNotify bring it back; Quit game
 * (after its confirmation) goes to the main menu and keeps the game saved.
 */
public class PauseTest {
    /**
     * Menu 2 is the pause menu. inGame stays true while paused.
     */
    static void pausedInMenu2() {
        Phone.waitFor("playing", Boolean.FALSE);
        assertEquals(2, Phone.menu());
        assertEquals(Boolean.TRUE, Phone.get("inGame"));
    }

    /**
     * Fire on the first item (Resume), then the same phase must come back.
     */
    static void resume(int phase) {
        Phone.keyUntil(Phone.FIRE, "playing", Boolean.TRUE);
        assertEquals(phase, Phone.getInt("phase"));
    }

    @Test
    public void pausesResumesAndQuitsKeepingTheSave() throws Exception {
        Phone.toMainMenu(false);
        PartyGameTest.startParty();
        // Ann's turn, so that the game is saved for Bob's
        PartyGameTest.toAnswers();
        Phone.answerRow(0);
        PartyGameTest.leaveResult();
        PartyGameTest.toAnswers();

        Phone.key(Phone.SOFT_RIGHT);
        pausedInMenu2();
        int[] items = (int[]) Phone.get("itemIds");
        assertEquals(4, Phone.getInt("itemCount"));
        // The four ids in the order Resume, Options, Help, Quit game.
        assertEquals("10 2 3 11", items[0] + " " + items[1] + " " + items[2] + " " + items[3]);
        resume(7);

        // The host's life-cycle call. It opens the same pause menu and also marks the game hidden.
        MIDletBridge.getMIDletAccess().pauseApp();
        pausedInMenu2();
        assertEquals(Boolean.TRUE, Phone.get("hidden"));
        // startApp only clears hidden. The game stays in the pause menu until Resume.
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(Boolean.FALSE, Phone.get("hidden"));
        resume(7);

        Object canvas = Phone.display().getCurrent();
        // Called on the canvas itself, as the host does when another screen covers it.
        canvas.getClass().getMethod("hideNotify", new Class[0]).invoke(canvas, new Object[0]);
        pausedInMenu2();
        // As with startApp, the pause menu stays open afterwards, so Quit game below starts from
        // it.
        canvas.getClass().getMethod("showNotify", new Class[0]).invoke(canvas, new Object[0]);
        assertEquals(Boolean.FALSE, Phone.get("hidden"));

        // Quit game, confirmed with "yes"
        Phone.quitGame();
        Phone.waitFor("menuDepth", new Integer(0));
        assertEquals(0, Phone.menu());
        // Quitting keeps the save. ropt byte 4 is 1 here and 0 after a finished game.
        assertNotNull(Phone.record("savegame"));
        assertEquals(1, Phone.record("ropt")[4]);
        assertEquals(0, Phone.record("ropt")[5]);
    }
}
