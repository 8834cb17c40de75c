/*
 * Stand-in for the host platform's query filter (not part of this module): "property op value"
 * (=, <>, >, <, >=, <=, in, not in, like), joined with further filters by or.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"or", other});
        return this;
    }

    /** SQL of this filter with its joined filters; column resolves a property to its column. */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(own(column.apply(property), params));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(((QFilter) nest[1]).toSql(column, params));
        }
        return sb.append(')').toString();
    }

    private String own(String col, List<Object> params) {
        if (cp.equals("in") || cp.equals("not in")) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
            if (values.isEmpty()) {
                return cp.equals("in") ? "1=0" : "1=1";
            }
            params.addAll(values);
            return col + ' ' + cp + " (" + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ')';
        }
        params.add(value);
        return col + ' ' + cp + " ?";
    }
}
