import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the licence check: start keeps nothing open, and the application is never
 * registered.
 */
public final class License {

    public static void start(MIDlet midlet) {
    }

    public static boolean isRegistered() {
        return false;
    }
}
