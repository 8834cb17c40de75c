/*
 * Reads user groups (t_sec_usergroup) and their members (t_sec_usergroupstaff).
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
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.SqlUtil;

public class UserGroupHelper {

    /** Ids of the users that belong to any of the groups. */
    public static Set<Long> getUserListBySet(Set<Long> groupIds) {
        // The result is a LinkedHashSet. A user who belongs to several of the groups is kept once,
        // in the order first read. For example, groups 1 and 2 both holding user 7 give {7}.
        Set<Long> result = new LinkedHashSet<>();
        // A null or empty set returns an empty result without querying. This also avoids building
        // an "in ()" clause, which SQL rejects.
        if (null == groupIds || groupIds.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>(groupIds.size());
        // SqlUtil.wrapInParam is evaluated while the string is built, so it has already filled
        // params before params.toArray() binds them.
        String sql = "select fuserid from t_sec_usergroupstaff where fusergroupid in (" + SqlUtil.wrapInParam(groupIds, params) + ")";
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            while (rs.next()) {
                // Reads by position, so fuserid must stay the first selected column.
                result.add(rs.getLong(1));
            }
            return result;
        });
    }

    /** Number, name and standard of each group, by group id. */
    public static Map<Long, UsrGrpUser> getUsrGrpInfoMapByIds(Set<Long> groupIds) {
        Map<Long, UsrGrpUser> result = new HashMap<>();
        // Same guard as above: no groups means an empty map and no query.
        if (null == groupIds || groupIds.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>(groupIds.size());
        String sql = "select fid, fnumber, fname, fstandardid, fstandardname from t_sec_usergroup where fid in ("
            + SqlUtil.wrapInParam(groupIds, params) + ")";
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            while (rs.next()) {
                UsrGrpUser group = new UsrGrpUser();
                group.setUsrGrpId(rs.getLong("fid"));
                group.setUsrGrpNumber(rs.getString("fnumber"));
                group.setUsrGrpName(rs.getString("fname"));
                group.setUsrGrpStdId(rs.getString("fstandardid"));
                group.setUsrGrpStdDesc(rs.getString("fstandardname"));
                // Groups are keyed by fid, so each group id appears once in the map.
                result.put(group.getUsrGrpId(), group);
            }
            return result;
        });
    }
}
