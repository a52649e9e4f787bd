package kd.bos.fs.util;

/** Stand-in for the host platform: string helper of the file service. */
public class StringUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
