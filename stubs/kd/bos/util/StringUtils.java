/*
 * Stand-in for the host platform's string helpers (not part of this module).
 */
package kd.bos.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String join(Object[] array, String separator) {
        return join(Arrays.asList(array), separator);
    }

    public static String join(Collection<?> items, String separator) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
