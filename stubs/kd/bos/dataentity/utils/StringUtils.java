/*
 * Blank tests trim whitespace; empty tests do not; join with no separator concatenates.
 */
package kd.bos.dataentity.utils;

/** Stand-in for the host platform: string helpers; join writes null elements as empty text. */
public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String join(Object[] parts, String separator) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                out.append(separator);
            }
            out.append(parts[i] == null ? "" : parts[i]);
        }
        return out.toString();
    }

    public static String join(Object... parts) {
        return join(parts, "");
    }
}
