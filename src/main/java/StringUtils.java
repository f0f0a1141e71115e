import javax.microedition.midlet.MIDlet;

/**
 * String and application property helpers. unscrambleKey and decodeValue stand where the code's
 * own string-hiding decoders go: they decode nothing and pass their value through unchanged.
 */
public final class StringUtils {

    public static String unscrambleKey(String value) {
        return value;
    }

    public static String decodeValue(String value) {
        return value;
    }

    public static String getAppProperty(MIDlet midlet, String key) {
        return midlet.getAppProperty(key);
    }

    // null stays null
    public static String getDecodedAppProperty(MIDlet midlet, String key) {
        String value = getAppProperty(midlet, key);

        return value == null ? null : decodeValue(value);
    }
}
