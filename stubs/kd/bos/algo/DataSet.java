/*
 * Stand-in for the host platform's query result set (not part of this module): the rows of a
 * query, read once with hasNext/next or a for-each loop.
 */
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {

    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    /** Reads the whole result set into rows named by the given labels, or by its column labels. */
    public static DataSet of(ResultSet rs, List<String> labels) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        List<String> names = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) {
            names.add(labels != null ? labels.get(i - 1) : md.getColumnLabel(i));
        }
        List<Row> list = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                Object value = rs.getObject(i + 1);
                values[i] = value instanceof java.sql.Clob ? rs.getString(i + 1) : value;
            }
            list.add(new Row(names, values));
        }
        return new DataSet(list);
    }

    public static DataSet of(ResultSet rs) throws SQLException {
        return of(rs, null);
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
    }
}
