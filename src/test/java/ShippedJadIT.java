import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The JAD the build ships (run after the package phase writes it): the club reads its last line. */
public class ShippedJadIT {

    @Test
    public void clubShowsThePaymentTextAndBuysTheRelease() throws Exception {
        Phone.start(new File("target/postcards.jad"));
        Phone.openMenuItem(7);
        Phone.waitReady(17);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.text(GameCanvas.messageBox).endsWith("Стоимость сообщения 30 руб."));
        Phone.press(Phone.FIRE);
        Phone.assertScreen(3);
        assertTrue(Phone.outboxText().contains("to: sms://7790\ntext: REL1\n"));
    }
}
