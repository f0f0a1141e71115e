/*
 * Runs one job per instance on a new thread and publishes its outcome through the static result
 * field. The constructor resets result to 0 and makes the new instance current. run turns the
 * job's boolean into 1 or 2, but only while that instance is still current, so stop or a newer
 * loader drops a late outcome. Jobs send messages through ChoiceMenu to the numbers in
 * GameCanvas.contacts, load a postcard from record store 1 or over HTTP, read PIM contacts into
 * GameCanvas.bookEntries, or ask IAP to check a purchase.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Runs one background task on its own thread: 1 send SMS, 2 send MMS, 3 load a postcard, 4 read
 * the phone book, 5 buy the full version, 7 buy a release. result is 0 while it runs, 1 when it
 * succeeded and 2 when it failed.
 */
public final class ResourceLoader implements Runnable {

    /**
     * All loaders share this field. A new loader resets it to 0, so it holds only one job's
     * outcome at a time.
     */
    public static int result = 0;

    // задача, чей результат ещё ждут
    private static ResourceLoader current = null;

    private final byte task;

    public ResourceLoader(byte task) {
        this.task = task;
        result = 0;
        // result and current are set before the thread starts, so the job can't finish before it
        // is current. An older loader that is still running keeps going, but its outcome is
        // dropped.
        current = this;

        new Thread(this).start();
    }

    // отмена: поздний результат задачи отбрасывается
    public static void stop() {
        // The running thread is not interrupted: it finishes its job, then run sees that current
        // has changed and leaves result untouched.
        current = null;
    }

    public void run() {
        boolean done;

        // Any Throwable counts as failure (2), including a runtime error from a missing resource
        // or bytes that are not an image.
        try {
            done = runTask();
        } catch (Throwable th) {
            System.out.println("Task " + task + " failed: " + th);
            done = false;
        }

        if (current == this) {
            result = done ? 1 : 2;
        }
    }

    private boolean runTask() throws Exception {
        switch (task) {
            case 1:
                // Tasks 1 and 2 succeed only if at least one message went out. Task 2 passes the
                // last loaded postcard bytes, so send builds an MMS, or an SMS if those bytes are
                // null.
                return saveRecipients(ChoiceMenu.sendRequest(GameCanvas.smsText, getRecipients()));
            case 2:
                return saveRecipients(ChoiceMenu.send(GameCanvas.smsText, SMSMIX_InLove.resourceReader.imageData, getRecipients()));
            case 3:
                return loadPostcard();
            case 4:
                return readPhonebook();
            case 5:
                return IAP.matchesOperator(GameCanvas.midlet);
            case 7:
                // selectedRow is zero-based, so row 0 asks for release 1.
                return IAP.matchesReleaseCode(GameCanvas.midlet, (short) (GameCanvas.selectedRow + 1));
            default:
                return false;
        }
    }

    // номер - часть строки получателя после последнего " / "
    public static String getNumber(String row) {
        int start = 0;
        int found;

        // For "Ann / 123" the separator is found at 3, start becomes 6 and "123" is returned. A
        // row without " / " is returned whole, trimmed.
        while ((found = row.indexOf(" / ", start)) != -1) {
            start = found + 3;
        }

        return row.substring(start).trim();
    }

    private static String[] getRecipients() {
        TextItem rows = GameCanvas.contacts[1];
        String[] numbers = new String[rows.lineCount];

        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = getNumber(rows.getLine(i));
        }

        return numbers;
    }

    /**
     * After a send that reached someone, saves each recipient not yet among the saved numbers as
     * the lines name, number, icon letter, and drops the saved list so that it is read again.
     */
    private static boolean saveRecipients(int sent) {
        if (sent <= 0) {
            return false;
        }

        // Numbers are kept between newlines, so the lookup below matches whole numbers only: "12"
        // is not found in "\n123\n".
        String saved = "\n";
        String[] records = RecordStorage.loadPhoneNumbers();
        for (int i = 0; i < records.length; i++) {
            String[] lines = TextItem.splitText(records[i], "\n");
            // A record is name, number and icon lines. A record without a second line adds no
            // number.
            if (lines.length > 1) {
                saved += lines[1] + "\n";
            }
        }

        TextItem[] contacts = GameCanvas.contacts;
        for (int i = 0; i < contacts[1].lineCount; i++) {
            String row = contacts[1].getLine(i);
            String number = getNumber(row);

            if (saved.indexOf("\n" + number + "\n") == -1) {
                // For "Ann / 123", end = 9 - 3 - 3 = 3, which gives the name "Ann". A bare "123"
                // gives -3, so the name becomes Без имени.
                int end = row.length() - number.length() - 3;
                String name = end > 0 ? row.substring(0, end) : "Без имени";

                // The icon letter is read from contacts[2] at the same index as the row in
                // contacts[1].
                RecordStorage.savePhone(name + "\n" + number + "\n" + contacts[2].getLine(i) + "\n");
                // Adding the number here keeps a number that appears twice in the list from being
                // saved twice.
                saved += number + "\n";
            }
        }

        GameCanvas.phoneEntries = null;

        return true;
    }

    // открытка из хранилища открыток или с сайта
    private boolean loadPostcard() throws Exception {
        ResourceReader reader = SMSMIX_InLove.resourceReader;
        int id = ResourceReader.getCardId(GameCanvas.sectionIndex, GameCanvas.itemIndex);
        boolean cached = reader.isCached(GameCanvas.sectionIndex, GameCanvas.itemIndex);
        byte[] data;

        if (cached) {
            data = RecordStorage.loadRecord((byte) 1, id);
        } else {
            // A card that is not cached has its raw @link path prefixed with the SiteURL property
            // and fetched over HTTP.
            data = download(reader.decodeEntry(reader.getRawEntry(GameCanvas.sectionIndex, GameCanvas.itemIndex)));
        }

        // не картинка - ошибка загрузки
        Image image = Image.createImage(data, 0, data.length);

        // createImage has already run, so only bytes that decode as an image get stored. Cached
        // bytes are never stored again.
        if (!cached && RecordStorage.hasFreeSpace()) {
            RecordStorage.saveRecord((byte) 1, id, data);
        }

        // A stopped or replaced load may still have cached its bytes, but it must not replace the
        // image shown now.
        if (current != this) {
            return false;
        }
        reader.imageData = data;
        GameCanvas.loadedImage = image;

        return true;
    }

    private static byte[] download(String link) throws Exception {
        HttpConnection connection = (HttpConnection) Connector.open(link);

        try {
            // Any status other than 200 fails the task through the IOException. The finally block
            // closes the connection on both paths.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }

            return ResourceReader.readAll(connection.openInputStream());
        } finally {
            connection.close();
        }
    }

    /**
     * Each phone number of each contact gives the lines name, number, icon letter (H home, F fax,
     * M mobile, W work, O other).
     */
    private boolean readPhonebook() throws Exception {
        // Without the PIM version property the task fails before any PIM call is made.
        if (!DeviceSupport.isPhonebookSupported()) {
            return false;
        }

        ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        StringBuffer entries = new StringBuffer();

        try {
            Enumeration items = list.items();

            while (items.hasMoreElements()) {
                Contact contact = (Contact) items.nextElement();
                String name = "Без имени";

                // A missing or blank formatted name keeps the name Без имени.
                if (contact.countValues(Contact.FORMATTED_NAME) > 0
                        && contact.getString(Contact.FORMATTED_NAME, 0).trim().length() != 0) {
                    name = contact.getString(Contact.FORMATTED_NAME, 0);
                }

                // A contact with no numbers adds nothing. One with two numbers adds two three-line
                // entries that share the name.
                for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
                    entries.append(name).append('\n');
                    entries.append(contact.getString(Contact.TEL, i)).append('\n');
                    entries.append(getIconLetter(contact.getAttributes(Contact.TEL, i))).append('\n');
                }
            }
        } finally {
            list.close();
        }

        TextItem[] book = GameCanvas.splitContacts(entries.toString());
        // The task fails when book[1] has no lines, or when this read has been replaced. In both
        // cases bookEntries keeps its old value.
        if (book[1].lineCount == 0 || current != this) {
            return false;
        }
        GameCanvas.bookEntries = book;

        return true;
    }

    /**
     * The order of the checks decides ties: a number marked home and mobile (8 | 16 = 24) gets H.
     * ATTR_OTHER, or no known bit, gives O.
     */
    private static char getIconLetter(int attributes) {
        if ((attributes & Contact.ATTR_HOME) != 0) {
            return 'H';
        } else if ((attributes & Contact.ATTR_FAX) != 0) {
            return 'F';
        } else if ((attributes & Contact.ATTR_MOBILE) != 0) {
            return 'M';
        } else if ((attributes & Contact.ATTR_WORK) != 0) {
            return 'W';
        }

        return 'O';
    }
}
