/*
 * Covers the recipients list, saved numbers, the address book and the three ways a message is
 * sent, with the address book read from a temporary file and sends written to the outbox. The
 * tests run in name order on one MIDlet and build on each other: numbers sent in a_ are listed as
 * saved in d_, and contacts sent in a_ and e_ are read back in j_. noRecipients empties the
 * recipients and the outbox before each test, so each send assertion sees only its own messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sending jobs: recipients, saved numbers, the address book, SMS, SMS with link and MMS. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendingTest {

    static File book;

    @BeforeClass
    public static void start() throws Exception {
        book = File.createTempFile("book", ".txt");
        // The address book comes from addressbook.file, which stays empty until e_ writes contacts
        // into it.
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("addressbook.file", book.getPath());
        Phone.startSite();
        Phone.start("SiteURL: http://localhost:" + Phone.sitePort + "/\n");
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stopSite();
    }

    @Before
    public void noRecipients() throws Exception {
        // Recipients persist on the canvas between tests, while saved numbers in the record store
        // are not cleared.
        GameCanvas.contacts = null;
        Files.deleteIfExists(Phone.outbox.toPath());
    }

    static void selectRow(int row) throws InterruptedException {
        // Only DOWN is pressed, so the target row is reached by walking the list; the cap of 20
        // presses turns an unreachable row into a failed assertion instead of an endless loop.
        for (int i = 0; i < 20 && GameCanvas.selectedRow != row; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(row, GameCanvas.selectedRow);
    }

    /** Recipients list: Добавить получателя, Ввести номер, the number typed in. */
    static void typeNumber(String number) throws InterruptedException {
        Phone.waitReady(20);
        // On screen 20, row -1 is Добавить получателя; on screen 21, row -staticCount is Ввести
        // номер.
        selectRow(-1);
        Phone.press(Phone.FIRE);
        Phone.waitReady(21);
        selectRow(-GameCanvas.staticCount);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> InputForm.phoneField != null);
        InputForm.phoneField.setString(number);
        Phone.answerForm(InputForm.okCommand);
        Phone.waitReady(20);
    }

    /** Recipients list: Отправить, then the result text. */
    static String send() throws InterruptedException {
        // Row -2 is Отправить. Screen 23 holds the result once subState reaches 2, and the right
        // soft key then goes back to the menu.
        selectRow(-2);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(23);
        Phone.waitFor(() -> GameCanvas.subState == 2);
        String result = Phone.text(GameCanvas.messageBox);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitReady(3);
        return result;
    }

    @Test
    public void a_smsGoesToEveryTypedNumber() throws Exception {
        Phone.openSmsText();
        String text = GameCanvas.smsText;
        Phone.press(Phone.FIRE);
        Phone.waitReady(20);
        selectRow(-2);
        // With no recipients the send row has no soft key, and FIRE leaves the list open.
        assertEquals(null, GameCanvas.softKeyItems[0]);
        Phone.press(Phone.FIRE);
        assertEquals(20, GameCanvas.screenState);

        typeNumber("+79001112233");
        typeNumber("+79004445566");
        assertEquals(2, GameCanvas.contacts[1].lineCount);
        assertEquals("Сообщение удачно отправлено. Нажмите 'Меню'", send());
        String outbox = Phone.outboxText();
        assertTrue(outbox.contains("to: sms://+79001112233\ntext: " + text + "\n"));
        assertTrue(outbox.contains("to: sms://+79004445566\ntext: " + text + "\n"));
    }

    @Test
    public void b_refusedNumberFailsTheSend() throws Exception {
        Phone.openSmsText();
        Phone.press(Phone.FIRE);
        typeNumber("номер");
        // The typed word is refused as a number, so the send fails with result 2 and nothing is
        // written to the outbox.
        assertEquals("Не удалось отправить сообщение. Нажмите 'Меню'", send());
        assertEquals(2, ResourceLoader.result);
        assertEquals("", Phone.outboxText());
    }

    @Test
    public void c_removeTakesTheRowOut() throws Exception {
        Phone.openSmsText();
        Phone.press(Phone.FIRE);
        typeNumber("+79001112233");
        typeNumber("+79007778899");
        selectRow(0);
        assertEquals("Удалить", GameCanvas.softKeyItems[0].getLine(0));
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.contacts[1].lineCount);
        assertEquals("+79007778899", GameCanvas.contacts[1].getLine(0));
        Phone.backToMenu();
    }

    @Test
    public void d_savedNumbersAreListedAndAddedOnce() throws Exception {
        Phone.openSmsText();
        Phone.press(Phone.FIRE);
        Phone.waitReady(20);
        selectRow(-1);
        Phone.press(Phone.FIRE);
        Phone.waitReady(21);
        // saved by the first send, each once
        assertEquals(2, GameCanvas.phoneEntries[1].lineCount);
        assertTrue(Phone.text(GameCanvas.phoneEntries[1]).contains("+79001112233"));
        assertTrue(Phone.text(GameCanvas.phoneEntries[1]).contains("+79004445566"));
        String number = GameCanvas.phoneEntries[1].getLine(0);
        selectRow(0);
        Phone.press(Phone.FIRE);
        Phone.waitReady(20);
        assertEquals(1, GameCanvas.contacts[1].lineCount);
        assertEquals(number, GameCanvas.contacts[1].getLine(0));

        selectRow(-1);
        Phone.press(Phone.FIRE);
        Phone.waitReady(21);
        selectRow(0);
        // Choosing the same saved number again still leaves one recipient, so a duplicate is not
        // added.
        Phone.press(Phone.FIRE);
        Phone.waitReady(20);
        assertEquals(1, GameCanvas.contacts[1].lineCount);
        Phone.backToMenu();
    }

    /** Recipients list: Добавить получателя, Из телефонной книги. */
    static void openBook() throws InterruptedException {
        Phone.waitReady(20);
        selectRow(-1);
        Phone.press(Phone.FIRE);
        Phone.waitReady(21);
        selectRow(-1);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(22);
        // subState 1 is the filled contact list and 2 is the not-found message; either one ends
        // the wait.
        Phone.waitFor(() -> GameCanvas.subState == 1 || GameCanvas.subState == 2);
    }

    @Test
    public void e_addressBookListsContactsWithIcons() throws Exception {
        Phone.openSmsText();
        Phone.press(Phone.FIRE);
        openBook();
        assertEquals(2, GameCanvas.subState);
        assertTrue(Phone.text(GameCanvas.messageBox).startsWith("Доступные телефонные контакты не найдены."));
        Phone.press(Phone.RIGHT_SOFT);

        // Each line is a name followed by number and type pairs. Анна's two numbers give two rows
        // and the nameless entry shows its number alone, five rows in all.
        Files.write(book.toPath(), ("Анна;+79161112233;mobile;+74951112233;home\nБорис;+79162223344;work\n"
                + "Вера;+79163334455;other\n;+79164445566;fax\n").getBytes(StandardCharsets.UTF_8));
        openBook();
        assertEquals(1, GameCanvas.subState);
        assertEquals(5, GameCanvas.bookEntries[1].lineCount);
        assertEquals("Анна / +79161112233", GameCanvas.bookEntries[0].getLine(0));
        assertEquals("+79164445566", GameCanvas.bookEntries[0].getLine(4));
        // Icon letters are the first letters of the type words in row order, capitalised: mobile,
        // home, work, other and fax give MHWOF.
        assertEquals("MHWOF", letters(GameCanvas.bookEntries[2]));
        selectRow(2);
        Phone.press(Phone.FIRE);
        Phone.waitReady(20);
        assertEquals("Борис / +79162223344", GameCanvas.contacts[1].getLine(0));
        assertEquals('W', GameCanvas.contacts[2].getIconChar(0));
        assertEquals("Сообщение удачно отправлено. Нажмите 'Меню'", send());
        assertTrue(Phone.outboxText().contains("to: sms://+79162223344\n"));
    }

    static String letters(TextItem icons) {
        String letters = "";
        for (int i = 0; i < icons.lineCount; i++) {
            letters += icons.getIconChar(i);
        }
        return letters;
    }

    @Test
    public void f_quickJumpSelectsTheFirstRowOfTheLetter() throws Exception {
        Phone.openSmsText();
        Phone.press(Phone.FIRE);
        openBook();
        // Key code 50 is '2'; three presses leave в current, with б shown before it in the popup.
        Phone.press(50, 50, 50);
        assertTrue(GameCanvas.quickNavActive);
        assertEquals("в", GameCanvas.quickNavPopup.getLine(1));
        assertEquals("б", GameCanvas.quickNavPopup.getLine(0));
        // After the popup times out, the highlight jumps to row 3, Вера, the first name starting
        // with В, which follows Анна's two rows and Борис.
        Thread.sleep(1300);
        assertFalse(GameCanvas.quickNavActive);
        assertEquals(3, GameCanvas.selectedRow);
        Phone.backToMenu();
    }

    /** From the menu: the first postcard of section 1 opened and chosen for the editor. */
    static void choosePostcard() throws InterruptedException {
        Phone.openMenuItem(0);
        Phone.openPostcard(0);
        Phone.press(Phone.FIRE);
        Phone.waitReady(51);
    }

    @Test
    public void g_smsWithLinkEndsWithThePostcardLink() throws Exception {
        System.clearProperty("wireless.messaging.mms.mmsc");
        choosePostcard();
        // Without an MMS centre, the editor with a postcard has two send rows, with SMS plus link
        // first.
        assertEquals(2, GameCanvas.scrollCount);
        assertEquals("Отправить SMS+ссылка", GameCanvas.scrollItems.getLine(0));
        Phone.press(Phone.FIRE);
        typeNumber("+79001112233");
        assertEquals("Сообщение удачно отправлено. Нажмите 'Меню'", send());
        // The link is the decoded entry for group 1, item 0, appended after a space at the end of
        // the text.
        assertTrue(Phone.outboxText().contains(" http://localhost:" + Phone.sitePort + "/cards/1_0.png\n"));
    }

    @Test
    public void h_mmsCarriesThePictureAndTheText() throws Exception {
        // Setting the MMSC property adds Отправить MMS as row 1; it is cleared in finally so later
        // tests see no MMS.
        System.setProperty("wireless.messaging.mms.mmsc", "mmsc.local");
        try {
            choosePostcard();
            String text = GameCanvas.smsText;
            assertEquals("Отправить MMS", GameCanvas.scrollItems.getLine(1));
            Phone.press(Phone.DOWN, Phone.FIRE);
            typeNumber("+79001112233");
            assertEquals("Сообщение удачно отправлено. Нажмите 'Меню'", send());
            int size = SMSMIX_InLove.resourceReader.imageData.length;
            // The outbox records each part's MIME type and byte size: the image as loaded, then
            // the text measured in UTF-8 bytes.
            assertTrue(Phone.outboxText().contains("to: mms://+79001112233\npart: image/png " + size
                    + "\npart: text/plain " + text.getBytes(StandardCharsets.UTF_8).length + "\ntext: " + text + "\n"));
        } finally {
            System.clearProperty("wireless.messaging.mms.mmsc");
        }
    }

    @Test
    public void i_numberIsThePartAfterTheLastSlash() {
        // Everything after the last ' / ' is the number, and a bare number comes back unchanged.
        assertEquals("+79001112233", ResourceLoader.getNumber("Анна / Мария / +79001112233"));
        assertEquals("+79001112233", ResourceLoader.getNumber("+79001112233"));
    }

    @Test
    public void j_savedRecordsReadBackAsContacts() {
        String saved = "";
        // The records are joined into one string, the form splitContacts parses.
        for (String record : RecordStorage.loadPhoneNumbers()) {
            saved += record;
        }
        TextItem[] contacts = GameCanvas.splitContacts(saved);
        // findChar locates Борис's row, saved by e_'s send with icon W; the numbers typed in a_
        // come back with icon O.
        int row = contacts[1].findChar('Б');
        assertEquals("Борис / +79162223344", contacts[0].getLine(row));
        assertEquals('W', contacts[2].getIconChar(row));
        row = contacts[1].findChar('+');
        assertTrue(contacts[1].getLine(row).startsWith("+7900"));
        assertEquals('O', contacts[2].getIconChar(row));
    }
}
