import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: loading screen, the sound question, the splash (skipped with fire) and the main menu. */
public class StartTest {
    @Test
    public void startsThroughTheSoundQuestionAndSplashToTheMainMenu() {
        Phone.start();
        Phone.waitFor("confirmOpen", Boolean.TRUE);
        assertEquals(Boolean.TRUE, Phone.get("introActive"));
        // Soft-right answers the sound question without "yes"; the splash starts all the same.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("introStarted", Boolean.TRUE);
        assertEquals(Boolean.FALSE, Phone.get("confirmOpen"));
        // Fire skips the splash straight to the top menu.
        Phone.key(Phone.FIRE);
        Phone.waitFor("menuDepth", new Integer(0));
        assertEquals(Boolean.FALSE, Phone.get("introActive"));
        assertTrue(Phone.getInt("itemCount") > 0);
    }
}
