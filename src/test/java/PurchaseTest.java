/*
 * Runs the demo screen, the release club, the invitation and the site item with JAD settings for
 * releases, a short number and an invitation text, and uses IMSI system properties to pick the
 * operator. The tests run in name order on one MIDlet, and z_ ends that MIDlet, so it must stay
 * last. Sends are checked through the outbox file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Demo mode and purchases with the application properties set. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    /**
     * The demo purchase code, which a_ finds in the sent SMS and b_ finds in the failure text.
     */
    static final String CODE = "!3cP4<!5f\"9+v2X";

    @BeforeClass
    public static void start() throws Exception {
        // Release 3's code is only spaces and counts as missing, so release 4 never reaches the
        // list although it has a code.
        Phone.start("SiteURL: http://localhost:1/\nFriend-SMS: Приглашаю попробовать открытки\n"
                + "Release-Name-1: Первый\nRelease-Code-1: REL1\nRelease-Name-2: Второй\nRelease-Code-2: REL2\n"
                + "Release-Name-3: Третий\nRelease-Code-3:  \nRelease-Name-4: Четвёртый\nRelease-Code-4: REL4\n"
                + "Short-Number-Releases: 7790\nPayment-Text-Releases: Цена 30 руб.\n");
    }

    static void openDemo() throws InterruptedException {
        Phone.openMenuItem(2);
        Phone.waitReady(60);
    }

    @Test
    public void a_demoBuysFromTheOperatorOfTheSim() throws Exception {
        // IMSI 25002… selects the operator with infos[1] and short number 7782; e_ checks the
        // other prefixes.
        System.setProperty("IMSI", "250021234567890");
        openDemo();
        assertEquals(1, GameCanvas.subState);
        assertTrue(Phone.text(GameCanvas.messageBox).contains(DeviceSupport.infos[1]));
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.scrollPos);
        Phone.press(Phone.FIRE);
        Phone.assertScreen(3);
        assertTrue(Phone.outboxText().contains("to: sms://7782\ntext: " + CODE + "\n"));
    }

    @Test
    public void b_failedPurchaseShowsCodeAndNumber() throws Exception {
        // With no IMSI no operator matches, so the purchase fails and subState 3 shows the code
        // and the number text.
        System.clearProperty("IMSI");
        openDemo();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.subState == 3);
        String text = Phone.text(GameCanvas.messageBox);
        assertTrue(text.contains(CODE));
        assertTrue(text.contains("t76K0036a 3\\"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertScreen(3);
    }

    @Test
    public void c_clubBuysAReleaseAndShowsItsTextOnFailure() throws Exception {
        Phone.openMenuItem(7);
        Phone.waitReady(17);
        // the list stops at the first missing code
        assertEquals(2, GameCanvas.scrollCount);
        assertEquals("Второй", GameCanvas.scrollItems.getLine(1));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(3, GameCanvas.subState);
        String info = Phone.text(GameCanvas.messageBox);
        // The info is wrapped and then joined with spaces, so REL2 is matched at the start or
        // between spaces, wherever the wrap falls.
        assertTrue(info.startsWith("Второй REL2") || info.contains(" REL2 "));
        Phone.press(Phone.FIRE);
        Phone.assertScreen(3);
        // The release code goes to Short-Number-Releases as the SMS body.
        assertTrue(Phone.outboxText().contains("to: sms://7790\ntext: REL2\n"));

        // the radio fails: the outbox can't be written
        String outbox = System.getProperty("outbox.file");
        // A directory path can't be opened as a file, so the send fails and the screen reaches
        // subState 5.
        System.setProperty("outbox.file", Phone.outbox.getParent());
        try {
            Phone.openMenuItem(7);
            Phone.waitReady(17);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> GameCanvas.subState == 5);
        } finally {
            System.setProperty("outbox.file", outbox);
        }
        // The expected text is wrapped by a TextItem built as the other purchase tests build it
        // and then joined, so both sides break lines alike.
        assertEquals(Phone.text(new TextItem(IAP.getReleaseInfo(GameCanvas.midlet, (short) 1), 1, 146, (byte) 0)),
                Phone.text(GameCanvas.messageBox));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertScreen(3);
    }

    @Test
    public void d_invitationIsSentLikeAnySms() throws Exception {
        GameCanvas.contacts = null;
        Phone.openMenuItem(6);
        Phone.waitReady(51);
        // With Friend-SMS set, item 6 opens the editor with that text and send kind 3; without it,
        // the item shows an invite text instead.
        assertEquals(3, GameCanvas.sendKind);
        assertEquals("Приглашаю попробовать открытки", GameCanvas.smsText);
        Phone.press(Phone.FIRE);
        SendingTest.typeNumber("+79001112233");
        assertEquals("Сообщение удачно отправлено. Нажмите 'Меню'", SendingTest.send());
        assertTrue(Phone.outboxText().contains("to: sms://+79001112233\ntext: Приглашаю попробовать открытки\n"));
    }

    @Test
    public void e_operatorTablePicksTheFirstMatchingPrefix() {
        // Prefix 25001 matches infos[0], and 26001 matches no entry, so there is no price line;
        // phone.imsi is read once IMSI is cleared, and the true argument puts the short number
        // into the message.
        System.setProperty("IMSI", "250011234567890");
        assertTrue(IAP.getDemoMessage(GameCanvas.midlet, false).contains(DeviceSupport.infos[0]));
        System.setProperty("IMSI", "260011234567890");
        assertFalse(IAP.getDemoMessage(GameCanvas.midlet, false).contains("Стоимость заказа"));
        System.clearProperty("IMSI");
        System.setProperty("phone.imsi", "250021234567890");
        assertTrue(IAP.getDemoMessage(GameCanvas.midlet, true).contains(" 7782."));
        System.clearProperty("phone.imsi");
    }

    @Test
    public void z_siteOpensAndTheMidletEnds() throws Exception {
        Phone.openMenuItem(8);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof SMSMIX_InLove));
        assertEquals(-1, GameCanvas.screenState);
    }
}
