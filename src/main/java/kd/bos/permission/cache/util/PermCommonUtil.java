/*
 * Switches of the permission module.
 */
package kd.bos.permission.cache.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermCommonUtil {

    /**
     * Whether permission logging is on: the t_para row 'enablepermlog' holds "1" or "true".
     * Without the row logging is off.
     */
    public static boolean isEnablePermLog() {
        String value = DB.query(DBRoute.base, "select fvalue from t_para where fkey = ?", new Object[] {"enablepermlog"},
            rs -> rs.next() ? rs.getString(1) : null);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
