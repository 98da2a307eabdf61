// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.io;

/**
 * Decoding of backslash-u hex escapes (as in Java sources).
 */
public class UnicodeHexBufferedReader {
    /** Replaces every backslash-u-XXXX escape with its character; other text is kept. */
    public static String convertString(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\\' && i + 5 < str.length() && str.charAt(i + 1) == 'u') {
                try {
                    b.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
                    i += 5;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape: kept as it is
                }
            }
            b.append(c);
        }
        return b.toString();
    }
}
