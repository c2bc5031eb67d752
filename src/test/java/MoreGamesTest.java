import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * More games: with X-Mrg-GMG-URL in the JAD the main menu lists the item, and selecting it asks the host
 * (platformRequest) to open that address. Headless reports the request as a message and needs no exit, so the
 * game goes on.
 */
public class MoreGamesTest {
    /**
     * Collects the text of every host message. The check below looks for the address anywhere in
     * it, and the last assert needs it at the very end after a space.
     */
    static String request = "";

    @Test
    public void moreGamesOpensTheAddressThroughPlatformRequest() throws Exception {
        File jad = File.createTempFile("more", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("X-Mrg-GMG-URL: http://localhost/games\n");
        out.close();
        // The listener stays registered for the rest of the run, so messages from earlier tests
        // may already be in the text.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                request += text;
            }
        });
        Phone.start(new String[] {"--propertiesjad", jad.getPath()});
        Phone.toMenuAfterStart(false);
        // Eight items are listed only when the JAD carries X-Mrg-GMG-URL.
        Phone.waitFor("itemCount", new Integer(8)); // the item is listed
        Phone.cursorTo(15);
        Phone.nextFrame();
        // Taken before fire, so the check below can show that the same MIDlet instance is still
        // current after the request.
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        Phone.send("keyPressed", Phone.FIRE);
        Phone.waitFor("the platform request", new Phone.Check() {
            boolean ok() {
                return request.indexOf("http://localhost/games") >= 0;
            }
        });
        assertTrue(request, request.endsWith(" http://localhost/games"));
        // Gives the host a second to end the MIDlet if it were going to.
        Phone.sleep(1000);
        assertTrue("the MIDlet goes on", MIDletBridge.getCurrentMIDlet() == midlet);
        Phone.nextFrame();
    }
}
