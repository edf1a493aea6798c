// Stand-in for the summer framework's helpers (cn.cerc.db.core.Utils).
package cn.cerc.db.core;

import java.security.SecureRandom;

public class Utils {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** The number in the pattern of java.text.DecimalFormat ("0.##"). */
    public static String formatFloat(String pattern, double value) {
        return new java.text.DecimalFormat(pattern).format(value);
    }

    /** Rounded to that many decimals; a negative count keeps that many decimals too (-4: 4 decimals). */
    public static double roundTo(double value, int scale) {
        return java.math.BigDecimal.valueOf(value).setScale(Math.abs(scale), java.math.RoundingMode.HALF_UP).doubleValue();
    }

    public static double strToDoubleDef(String text, double def) {
        try {
            return Double.parseDouble(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    public static int strToIntDef(String text, int def) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A new GUID, without braces: 8-4-4-4-12 hex digits. */
    public static String newGuid() {
        return java.util.UUID.randomUUID().toString();
    }

    /** A new unique id, 32 hex digits. */
    public static String getGuid() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** The text URL-encoded in that charset. */
    public static String encode(String text, String charset) {
        return java.net.URLEncoder.encode(text, java.nio.charset.Charset.forName(charset));
    }

    /** A random text of the given length, of digits and letters. */
    public static String getStrRandom(int length) {
        String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    /** The part of the text from that position (from 1), of that length at most. */
    public static String copy(String text, int start, int length) {
        if (text == null || start > text.length())
            return "";
        return text.substring(start - 1, Math.min(text.length(), start - 1 + length));
    }

    /** The text is a whole number. */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+");
    }

    /** Quotes and backslashes doubled, for a value that goes into SQL text. */
    public static String safeString(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }
}
