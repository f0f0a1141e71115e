/*
 * Checks the exit question in its own MIDlet run, since its last step ends the MIDlet. From the
 * menu the right soft key asks the question, a second right soft key (No) returns to screen 3, and
 * the left soft key (Yes) ends the MIDlet, leaving screen state -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit question: No returns to the menu, Yes ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone.start("");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitReady(4);
        assertEquals("Вы действительно хотите выйти?", Phone.text(GameCanvas.messageBox));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertScreen(3);

        Phone.waitReady(3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitReady(4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof SMSMIX_InLove));
        assertEquals(-1, GameCanvas.screenState);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SMSMIX_InLove);
    }
}
