/*
 * List helpers of the permission module.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListUtil {

    /**
     * The entries of source that target does not hold (by equals), in source order; a null list
     * counts as empty.
     */
    public static <T> List<T> removeAll(List<T> source, List<T> target) {
        List<T> result = null == source ? new ArrayList<>() : new ArrayList<>(source);
        if (null != target && !target.isEmpty()) {
            result.removeAll(new HashSet<>(target));
        }
        return result;
    }

    @SafeVarargs
    public static <T> Set<T> newHashSet(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Splits the list into n sublists whose sizes differ by at most one; none is empty.
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<>(n);
        int size = source.size();
        int parts = Math.max(1, Math.min(n, size));
        int from = 0;
        for (int i = 0; i < parts && from < size; i++) {
            int to = from + size / parts + (i < size % parts ? 1 : 0);
            result.add(new ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return result;
    }
}
