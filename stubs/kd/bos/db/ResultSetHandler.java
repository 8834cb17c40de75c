/*
 * Stand-in for the host platform's result-set callback (not part of this module).
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
