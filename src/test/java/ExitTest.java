import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit: Exit from the main menu, confirmed with yes, ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.toMainMenu(false);
        // This is kept before leaving, because the check compares the current MIDlet with this
        // instance.
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        Phone.choose(5);
        Phone.waitFor("confirmOpen", Boolean.TRUE);
        Phone.send("keyPressed", Phone.FIRE); // yes: the MIDlet ends on the press
        Phone.waitFor("the MIDlet to end", new Phone.Check() {
            boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        // the game thread was told to stop
        assertEquals(null, midlet.getClass().getClassLoader().loadClass("GameScreen").getDeclaredField("gameThread").get(null));
    }
}
