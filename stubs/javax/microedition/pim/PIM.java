/*
 * Reads the whole address book file into FileContact objects each time a contact list is opened,
 * then hands them out through items().
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the phone's JSR-75 PIM API. The address book is the UTF-8 text file named by the
 * system property addressbook.file, a contact a line: name;number;kind with more number;kind
 * pairs for more numbers, kind one of home, fax, mobile, work, other.
 */
public class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final String[] KINDS = { "home", "fax", "mobile", "work" };
    private static final int[] ATTRIBUTES = { Contact.ATTR_HOME, Contact.ATTR_FAX, Contact.ATTR_MOBILE, Contact.ATTR_WORK };

    /**
     * A new PIM on each call, while JSR-75 getInstance returns one shared instance.
     */
    public static PIM getInstance() {
        return new PIM();
    }

    /**
     * The mode argument is ignored here.
     */
    public PIMList openPIMList(int type, int mode) throws PIMException {
        String file = System.getProperty("addressbook.file");
        if (type != CONTACT_LIST || file == null) {
            throw new PIMException("no address book");
        }

        final Vector contacts = new Vector();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().length() != 0) {
                    contacts.addElement(new FileContact(line.split(";", -1)));
                }
            }
            in.close();
        } catch (IOException ex) {
            throw new PIMException(ex.toString());
        }

        return new ContactList() {
            public Enumeration items() {
                return contacts.elements();
            }

            public void close() {
            }
        };
    }

    static int attributesOf(String kind) {
        for (int i = 0; i < KINDS.length; i++) {
            if (KINDS[i].equals(kind.trim())) {
                return ATTRIBUTES[i];
            }
        }
        return Contact.ATTR_OTHER;
    }
}

/** One line of the address book. */
class FileContact implements Contact {

    private final String[] fields;

    FileContact(String[] fields) {
        this.fields = fields;
    }

    public int countValues(int field) {
        if (field == FORMATTED_NAME) {
            return fields[0].trim().length() == 0 ? 0 : 1;
        }
        return field == TEL ? (fields.length - 1) / 2 : 0;
    }

    public String getString(int field, int index) {
        return field == FORMATTED_NAME ? fields[0].trim() : fields[1 + 2 * index].trim();
    }

    public int getAttributes(int field, int index) {
        return PIM.attributesOf(fields[2 + 2 * index]);
    }
}
