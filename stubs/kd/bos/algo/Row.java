/*
 * Stand-in for the host platform's query row (not part of this module): one row of a DataSet,
 * read by column position or by name (case-insensitive).
 */
package kd.bos.algo;

import java.util.List;

public class Row {

    private final List<String> names;
    private final Object[] values;

    public Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    public String getString(int index) {
        return values[index] == null ? null : String.valueOf(values[index]);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(int index) {
        return toLong(values[index]);
    }

    public Long getLong(String name) {
        return toLong(get(name));
    }

    public Integer getInteger(int index) {
        Long v = toLong(values[index]);
        return v == null ? null : v.intValue();
    }

    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }
}
