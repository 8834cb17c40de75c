/*
 * Reads organizations (t_org_org).
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.model.Org;

/**
 * Reads organizations from t_org_org into Org objects keyed by organization id.
 */
public class OrgHelper {

    /** Every organization by id. */
    public static Map<Long, Org> getAllOrgMap() {
        // No filter and no parameters, so every organization is read. The map is built inside the
        // result-set callback, and DB.query returns whatever that callback returns.
        return DB.query(DBRoute.base, "select fid, fnumber, fname from t_org_org", rs -> {
            Map<Long, Org> result = new HashMap<>();
            while (rs.next()) {
                Org org = new Org();
                org.setOrgId(rs.getLong("fid"));
                org.setOrgNumber(rs.getString("fnumber"));
                org.setOrgName(rs.getString("fname"));
                // If a later row has the same id, it replaces the earlier one in the map.
                result.put(org.getOrgId(), org);
            }
            return result;
        });
    }
}
