/*
 * Reads permission items (t_perm_permitem).
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.PermItem;

public class PermItemHelper {

    /** Name of every permission item, by id. */
    public static Map<String, String> getAllPermItemIdNameMap() {
        Map<String, String> result = new HashMap<>();
        getPermItemMap(null).forEach((id, item) -> result.put(id, item.getPermItemName()));
        return result;
    }

    /** The permission items of the ids (all of them for null), by id. */
    public static Map<String, PermItem> getPermItemMap(Set<String> permItemIds) {
        return DB.query(DBRoute.base, "select fid, fname from t_perm_permitem", rs -> {
            Map<String, PermItem> result = new HashMap<>();
            while (rs.next()) {
                String id = rs.getString("fid");
                if (null == permItemIds || permItemIds.contains(id)) {
                    PermItem item = new PermItem();
                    item.setPermItemId(id);
                    item.setPermItemName(rs.getString("fname"));
                    result.put(id, item);
                }
            }
            return result;
        });
    }
}
