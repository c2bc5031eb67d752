import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Sound: "yes" to the start question turns sound on, the intro jingle and the menu music go to MMAPI,
 * Options → Sound switches it off and on and saves it in "ropt". The machine has no audio line, so MMAPI
 * cannot make the player; the sound id the game handed to it (currentSound) tells what it played.
 */
public class SoundTest {
    @Test
    public void yesTurnsSoundOnAndTheOptionSwitchesAndSavesIt() throws Exception {
        Phone.start();
        Phone.waitFor("confirmOpen", Boolean.TRUE);
        Phone.nextFrame();
        Phone.key(Phone.FIRE);
        Phone.waitFor("introStarted", Boolean.TRUE);
        // Byte 0 of the options is the sound flag, set by "yes".
        assertEquals(1, ((byte[]) Phone.get("options"))[0]);
        Phone.waitFor("currentSound", new Integer(18)); // the intro jingle, 3 s into the splash
        Phone.key(Phone.FIRE);
        Phone.waitFor("menuDepth", new Integer(0));
        Phone.nextFrame();

        Phone.choose(2); // Options
        Phone.waitMenu(4);
        Phone.choose(4); // Sound : On -> Off
        // -1: nothing is playing once sound is off.
        Phone.waitFor("currentSound", new Integer(-1));
        assertEquals(0, Phone.record("ropt")[0]);
        Phone.key(Phone.FIRE); // Off -> On: the menu music starts again at once
        // 4 is the menu music, handed to MMAPI again without leaving the menu.
        Phone.waitFor("currentSound", new Integer(4));
        assertEquals(1, Phone.record("ropt")[0]);
    }
}
