/*
 * Stand-in for the host platform's business data service (not part of this module): loads whole
 * entity objects from the tables of the entity metadata. The selected fields are not narrowed: each
 * object carries all its fields, its references as loaded objects and its entries as collections.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.OrmSql;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return loadFromCache(entityName, selectFields, filters).values().toArray(new DynamicObject[0]);
    }

    /**
     * Unlike the platform, which serves these objects from its business data cache, this stub runs
     * the query against the database on every call.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        OrmSql sql = new OrmSql(type);
        String text = sql.select(List.of("t0.*"), filters, "id", false);
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject one : read(type, text, sql.params.toArray(), 2)) {
            result.putIfAbsent(one.getPkValue(), one);
        }
        return result;
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        DynamicObject[] all = load(entityName, selectFields, new QFilter[] {new QFilter("id", "=", pk)});
        return all.length == 0 ? null : all[0];
    }

    private static List<DynamicObject> read(MainEntityType type, String sql, Object[] params, int depth) {
        List<DynamicObject> list = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("orm", DBRoute.base, sql, params)) {
            for (Row row : ds) {
                list.add(toObject(type, row, depth));
            }
        }
        return list;
    }

    private static DynamicObject toObject(MainEntityType type, Row row, int depth) {
        DynamicObject obj = new DynamicObject(type);
        Object pk = row.get("fid");
        obj.set("id", type.isStringPk() || pk == null ? (pk == null ? null : pk.toString()) : Long.valueOf(pk.toString()));
        type.getFields().forEach((name, col) -> obj.set(name, row.get(col)));
        type.getRefs().forEach((name, ref) -> {
            Object refId = row.get(ref[0]);
            DynamicObject refObj = null;
            // References are followed only two levels below the loaded object, so a deeper
            // reference comes back null even when its id is stored; the platform keeps a reference
            // object for any stored id.
            if (refId != null && depth > 0) {
                MainEntityType refType = EntityMetadataCache.getDataEntityType(ref[1]);
                List<DynamicObject> found = read(refType, "select * from " + refType.getAlias() + " where fid = ?",
                        new Object[] {refId}, depth - 1);
                refObj = found.isEmpty() ? null : found.get(0);
            }
            obj.set(name, refObj);
        });
        type.getEntries().forEach((name, entryType) -> {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            rows.addAll(read(entryType, "select * from " + entryType.getAlias() + " where " + entryType.getParentColumn()
                    + " = ? order by fid", new Object[] {obj.getPkValue()}, depth));
            obj.set(name, rows);
        });
        return obj;
    }
}
