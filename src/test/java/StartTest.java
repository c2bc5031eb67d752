import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: loading screen, the sound question, the splash (skipped with fire) and the main menu. */
public class StartTest {
    @Test
    public void startsThroughTheSoundQuestionAndSplashToTheMainMenu() {
        Phone.start();
        Phone.waitFor("compactView", Boolean.TRUE);
        assertEquals(Boolean.TRUE, Phone.get("hasSoftKey"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("introStarted", Boolean.TRUE);
        assertEquals(Boolean.FALSE, Phone.get("compactView"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("activeMenu", new Integer(0));
        assertEquals(Boolean.FALSE, Phone.get("hasSoftKey"));
        assertTrue(Phone.getInt("itemCount") > 0);
    }
}
