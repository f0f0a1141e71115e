package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API: a contact, its fields and the kinds of a number.
 */
public interface Contact extends PIMItem {

    int FORMATTED_NAME = 105;
    int TEL = 115;

    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_OTHER = 32;
    int ATTR_WORK = 512;
}
