package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Stand-in for the phone's JSR-75 PIM API: an open list of items.
 */
public interface PIMList {

    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
