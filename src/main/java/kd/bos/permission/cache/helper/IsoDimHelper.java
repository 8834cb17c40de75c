/*
 * Isolation dimensions: the dimension types (t_perm_ctrltype: fid, fnumber, fname, fentitynum) and
 * their members. A dimension type is named by the base-data entity of its members (fentitynum,
 * e.g. bos_org), which is what the permission rows store as their dimension type; the members are
 * read through that entity.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IsoDimHelper {

    /** Every dimension type row (fid, fnumber, fname, fentitynum), by its entity number. */
    public static Map<String, Map<String, Object>> getPermCtrlTypeMap(String lang) {
        return DB.query(DBRoute.base, "select fid, fnumber, fname, fentitynum from t_perm_ctrltype order by fnumber", rs -> {
            Map<String, Map<String, Object>> result = new LinkedHashMap<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>(8);
                for (String col : new String[] {"fid", "fnumber", "fname", "fentitynum"}) {
                    row.put(col, rs.getString(col));
                }
                result.put(rs.getString("fentitynum"), row);
            }
            return result;
        });
    }

    /** The dimension type a stored type names, by its number or by its entity number: type -> entity number. */
    public static Map<String, String> permCtrlTypeMap() {
        Map<String, String> result = new HashMap<>();
        getPermCtrlTypeMap(null).forEach((entityNum, row) -> {
            result.put((String) row.get("fnumber"), entityNum);
            result.put(entityNum, entityNum);
        });
        return result;
    }

    /** The dimension type of the entity number (every type for null), by entity number. */
    public static Map<String, PermCtrlType> getEntPermCtrlTypeMap(String entityNum) {
        Map<String, PermCtrlType> result = new LinkedHashMap<>();
        getPermCtrlTypeMap(null).forEach((key, row) -> {
            if (null == entityNum || entityNum.equals(key)) {
                PermCtrlType type = new PermCtrlType();
                type.setId((String) row.get("fid"));
                type.setNumber((String) row.get("fnumber"));
                type.setName((String) row.get("fname"));
                type.setEntityNum(key);
                result.put(key, type);
            }
        });
        return result;
    }

    private static DynamicObject[] loadMembers(String dimType, String field, Object values) {
        return BusinessDataServiceHelper.load(dimType, "id,number,name", new QFilter[] {new QFilter(field, "in", values)});
    }

    /** The members of the dimension type with the ids, by id. */
    public static Map<Long, Dim> getDimMap(List<Long> dimIds, String dimType) {
        Map<Long, Dim> result = new HashMap<>();
        for (DynamicObject member : loadMembers(dimType, "id", dimIds)) {
            Dim dim = new Dim();
            dim.setDimId(member.getLong("id"));
            dim.setDimNumber(member.getString("number"));
            dim.setDimName(member.getString("name"));
            result.put(dim.getDimId(), dim);
        }
        return result;
    }

    /** The members of the dimension type whose field holds one of the values, by that value as text. */
    public static Map<String, Set<kd.bos.permission.model.perm.Dim>> getDimSetMap(Set<String> values, String field, String dimType) {
        Map<String, Set<kd.bos.permission.model.perm.Dim>> result = new HashMap<>();
        for (DynamicObject member : loadMembers(dimType, field, values)) {
            kd.bos.permission.model.perm.Dim dim = new kd.bos.permission.model.perm.Dim();
            dim.setDimId(member.getLong("id"));
            dim.setDimNumber(member.getString("number"));
            dim.setDimName(member.getString("name"));
            result.computeIfAbsent(String.valueOf(member.get(field)), k -> new HashSet<>()).add(dim);
        }
        return result;
    }

    /**
     * The list's multi-select dimension column (named by dimTypeControlFlag) shows members of
     * several types: its values become the base-data entity of each dimension type, by type number.
     */
    public static void reWriteMultiBasedataType(BillList bill, String dimTypeControlFlag) {
        Map<String, String> typeEntityMap = new LinkedHashMap<>();
        getPermCtrlTypeMap(null).forEach((entityNum, row) -> typeEntityMap.put((String) row.get("fnumber"), entityNum));
        bill.getFieldValues().put(dimTypeControlFlag, typeEntityMap);
    }
}
