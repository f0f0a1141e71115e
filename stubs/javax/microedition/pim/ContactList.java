package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API: the list of contacts.
 */
public interface ContactList extends PIMList {
}
