/*
 * SQL helpers of the permission module: IN-list placeholders, batched inserts, batch counts.
 */
package kd.bos.permission.cache.util;

import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.constant.PermHelperConst;

public class SqlUtil {

    /**
     * Adds the values to paramList and returns their placeholders, "?,?,?" for three values.
     */
    public static String wrapInParam(Collection<?> values, List<Object> paramList) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append('?');
            paramList.add(value);
        }
        return sb.toString();
    }

    /**
     * Inserts the rows with the given SQL in batches of batchNum rows (5000 when null). The rows
     * are written before the call returns, whether sync is set or not.
     */
    public static void syncInsert(List<Object[]> paramList, String sql, Integer batchNum, DBRoute route, boolean sync) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        int batch = null == batchNum || batchNum <= 0 ? PermHelperConst.SQL_INSERT_BATCH_NUM_5000 : batchNum;
        for (int from = 0; from < paramList.size(); from += batch) {
            DB.executeBatch(route, sql, paramList.subList(from, Math.min(from + batch, paramList.size())));
        }
    }

    /**
     * Number of batches of batchSize that hold total items; at least 1.
     */
    public static int getBatchCount(int batchSize, int total) {
        return Math.max(1, (total + batchSize - 1) / batchSize);
    }
}
