/*
 * Stand-in for the host platform's query service (not part of this module): flat queries of entity
 * properties over the tables of the entity metadata. Each result row is keyed by the property
 * names as the caller selected them.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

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

public class QueryServiceHelper {

    /**
     * The algoKey argument is not used by this stub, whereas the platform uses it to label the
     * data set it returns.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        OrmSql sql = new OrmSql(type);
        List<String> names = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String one : selectFields.split(",")) {
            names.add(one.trim());
            columns.add(sql.column(one.trim()));
        }
        String text = sql.select(columns, filters, orderBy, false);
        return DB.query(DBRoute.base, text, sql.params.toArray(), rs -> DataSet.of(rs, names));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection();
        List<String> names = new ArrayList<>();
        for (String one : selectFields.split(",")) {
            names.add(one.trim());
        }
        try (DataSet ds = queryDataSet(QueryServiceHelper.class.getName(), entityName, selectFields, filters, orderBy)) {
            for (Row row : ds) {
                DynamicObject obj = new DynamicObject(type);
                for (String name : names) {
                    obj.set(name, row.get(name));
                }
                result.add(obj);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection all = query(entityName, selectFields, filters, null);
        return all.isEmpty() ? null : all.get(0);
    }
}
