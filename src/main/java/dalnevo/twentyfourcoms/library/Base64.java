package dalnevo.twentyfourcoms.library;

/**
 * Base64 for data sent in JSON: one line, no line breaks.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
