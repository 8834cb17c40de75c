/*
 * Reads admin groups (t_perm_admingroup), their administrators (t_perm_useradmingroup) and the
 * users added to their administrative organizations (t_perm_admorgadduser).
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.perm.AdmGroup;

public class AdminGroupHelper {

    /** Number and name of each group, by group id. */
    public static Map<Long, AdmGroup> getAdmGroupInfoMap(Set<Long> groupIds) {
        Map<Long, AdmGroup> result = new HashMap<>();
        if (null == groupIds || groupIds.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>(groupIds.size());
        String sql = "select fid, fnumber, fname from t_perm_admingroup where fid in (" + SqlUtil.wrapInParam(groupIds, params) + ")";
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            while (rs.next()) {
                AdmGroup group = new AdmGroup();
                group.setId(rs.getLong("fid"));
                group.setNumber(rs.getString("fnumber"));
                group.setName(rs.getString("fname"));
                result.put(group.getId(), group);
            }
            return result;
        });
    }

    /** Ids of the administrators of the group. */
    public static Set<Long> getAdminUserIds(Long groupId) {
        return userIds("select fuserid from t_perm_useradmingroup where fusergroupid = ?", groupId);
    }

    /** Ids of the users added to the group's administrative organizations. */
    public static Set<Long> getAdmOrgAddUserIds(Long groupId) {
        return userIds("select fuserid from t_perm_admorgadduser where fusergroupid = ?", groupId);
    }

    private static Set<Long> userIds(String sql, Long groupId) {
        return DB.query(DBRoute.base, sql, new Object[] {groupId}, rs -> {
            Set<Long> result = new LinkedHashSet<>();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
            return result;
        });
    }
}
