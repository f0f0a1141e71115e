/*
 * With an empty JAD, items 7, 6 and 8 open screens 17, 16 and 18, and each shows its own text
 * instead of a release list, the editor or the site. Each expected text is wrapped by a TextItem
 * and joined as the message box is, so line breaks compare alike.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Demo mode and purchases with no application properties: the texts stand in. */
public class PurchaseWithoutSettingsTest {

    @Test
    public void clubInvitationAndSiteShowTheirTexts() throws Exception {
        Phone.start("");
        Phone.openMenuItem(7);
        Phone.waitReady(17);
        assertEquals(Phone.text(new TextItem(IAP.getPromoText(), 1, 146, (byte) 0)), Phone.text(GameCanvas.messageBox));
        Phone.backToMenu();

        Phone.openMenuItem(6);
        Phone.waitReady(16);
        assertEquals(Phone.text(new TextItem(IAP.getInviteText(), 1, 146, (byte) 0)), Phone.text(GameCanvas.messageBox));
        Phone.backToMenu();

        Phone.openMenuItem(8);
        Phone.waitReady(18);
        assertEquals(Phone.text(new TextItem(IAP.getCheckSiteText(), 1, 146, (byte) 0)), Phone.text(GameCanvas.messageBox));
        Phone.backToMenu();
    }
}
