// Stand-in for the summer framework's helpers (cn.cerc.db.core.Utils).
package cn.cerc.db.core;

import java.security.SecureRandom;

public class Utils {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** A random text of the given length, of digits and letters. */
    public static String getStrRandom(int length) {
        String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    /** Quotes and backslashes doubled, for a value that goes into SQL text. */
    public static String safeString(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }
}
