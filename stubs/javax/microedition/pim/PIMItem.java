package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API: an item's fields, each with numbered values.
 */
public interface PIMItem {

    int countValues(int field);

    String getString(int field, int index);

    int getAttributes(int field, int index);
}
