/*
 * Fields of forms as the field permission lists show them.
 */
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.BillList;

public class FieldHelper {

    /**
     * The list's multi-select field column (field_name) shows field names: its values become the
     * name of each field, by "form number.field key".
     */
    public static void multiL(BillList bill) {
        Map<String, String> fieldNames = DB.query(DBRoute.base,
                "select fentitynum, ffieldkey, fname from t_meta_entityfield order by fentitynum, ffieldkey", rs -> {
                    Map<String, String> names = new LinkedHashMap<>();
                    while (rs.next()) {
                        names.put(rs.getString("fentitynum") + '.' + rs.getString("ffieldkey"), rs.getString("fname"));
                    }
                    return names;
                });
        bill.getFieldValues().put("field_name", fieldNames);
    }
}
