package kd.bos.util;

import java.util.Collection;

/** Stand-in for the host platform: collection helper. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
