/*
 * Stand-in for the host platform's delete service (not part of this module): deletes the entity
 * rows that match the filters, with the rows of their entries.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.OrmSql;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        OrmSql sql = new OrmSql(type);
        String ids = sql.select(List.of("t0.fid"), filters, null, true);
        List<Object> pks = DB.query(DBRoute.base, ids, sql.params.toArray(), rs -> {
            List<Object> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getObject(1));
            }
            return list;
        });
        for (Object pk : pks) {
            for (MainEntityType entry : type.getEntries().values()) {
                DB.execute(DBRoute.base, "delete from " + entry.getAlias() + " where " + entry.getParentColumn() + " = ?",
                        new Object[] {pk});
            }
            DB.execute(DBRoute.base, "delete from " + type.getAlias() + " where fid = ?", new Object[] {pk});
        }
        return pks.size();
    }
}
