package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API: the address book can't be read.
 */
public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
