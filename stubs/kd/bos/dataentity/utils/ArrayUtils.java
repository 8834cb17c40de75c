/*
 * Stand-in for the host platform's array helpers (not part of this module).
 */
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
