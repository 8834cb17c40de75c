/*
 * Reads forms (business entities, t_meta_entity) and their fields (t_meta_entityfield). Forms are
 * keyed by their number; the rows hold one name, so the language arguments do not narrow them.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.perm.Entity;

public class FormHelper {

    /** The rows of t_meta_entity (fnumber, fname, fbizappid) of the numbers; all rows for null. */
    private static List<Map<String, Object>> queryForms(Collection<?> formNums) {
        List<Object> params = new ArrayList<>();
        String sql = "select fnumber, fname, fbizappid from t_meta_entity";
        if (null != formNums) {
            if (formNums.isEmpty()) {
                return new ArrayList<>();
            }
            sql += " where fnumber in (" + SqlUtil.wrapInParam(formNums, params) + ")";
        }
        return DB.query(DBRoute.base, sql + " order by fnumber", params.toArray(), rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>(4);
                row.put("fnumber", rs.getString("fnumber"));
                row.put("fname", rs.getString("fname"));
                row.put("fbizappid", rs.getString("fbizappid"));
                rows.add(row);
            }
            return rows;
        });
    }

    /** The form row (fnumber, fname, fbizappid) of the number, or null when there is none. */
    public static Map<String, Object> getForm(String formNum) {
        List<Map<String, Object>> rows = queryForms(List.of(String.valueOf(formNum)));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Name of every form, by form number. */
    public static Map<String, String> getAllEntityNameMap(String lang) {
        return getEntityNameMap(null, lang);
    }

    /** Name of each form of the numbers (all forms for null), by form number. */
    public static Map<String, String> getEntityNameMap(List<String> entityNums, String lang) {
        Map<String, String> result = new LinkedHashMap<>();
        queryForms(entityNums).forEach(row -> result.put((String) row.get("fnumber"), (String) row.get("fname")));
        return result;
    }

    /** The forms of the numbers in paraMap's "paramEntNumSet" (all for none), by form number. */
    @SuppressWarnings("unchecked")
    public static Map<String, Entity> getEntNumEntMap(Map<String, Object> paraMap) {
        Collection<String> entNums = null == paraMap ? null : (Collection<String>) paraMap.get("paramEntNumSet");
        Map<String, Entity> result = new LinkedHashMap<>();
        for (Map<String, Object> row : queryForms(entNums)) {
            Entity entity = new Entity();
            entity.setEntityId((String) row.get("fnumber"));
            entity.setEntityNumber((String) row.get("fnumber"));
            entity.setEntityName((String) row.get("fname"));
            entity.setAppId((String) row.get("fbizappid"));
            result.put(entity.getEntityId(), entity);
        }
        return result;
    }

    /**
     * Name of a field of a form. The field names of each form are read once and kept in hasLoadMap
     * under the form number. A field without a name gives its own key when keyIfAbsent is set,
     * else "".
     */
    public static String getEntityFieldNameMultiEnt(Map<String, Map<String, Object>> hasLoadMap, String entityNum,
            String fieldKey, boolean keyIfAbsent) {
        Map<String, Object> fieldNames = hasLoadMap.computeIfAbsent(entityNum, k -> DB.query(DBRoute.base,
                "select ffieldkey, fname from t_meta_entityfield where fentitynum = ?", new Object[] {k}, rs -> {
                    Map<String, Object> names = new HashMap<>();
                    while (rs.next()) {
                        names.put(rs.getString("ffieldkey"), rs.getString("fname"));
                    }
                    return names;
                }));
        Object name = fieldNames.get(fieldKey);
        return null != name ? name.toString() : (keyIfAbsent && null != fieldKey ? fieldKey : "");
    }

    /** The fields of the entity's metadata under "allFields"; an entity without metadata gives an empty map. */
    public static Map<String, Object> getAllFields(String entityId) {
        Map<String, Object> result = new HashMap<>(2);
        try {
            result.put("allFields", EntityMetadataCache.getDataEntityType(entityId).getAllFields());
        } catch (IllegalArgumentException e) {
            return result;
        }
        return result;
    }
}
