/*
 * Reads data rules (t_perm_datarule) and the users they reach through the users' data rule schemes
 * (t_perm_userdatarules -> t_perm_datarulesentry).
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.SqlUtil;

public class DrHelper {

    /** The rule rows (fid, fnumber, fname, fentitynum) of the ids, by id. */
    public static Map<Long, Map<String, Object>> getDataRuleMap(List<Long> dataRuleIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        if (null == dataRuleIds || dataRuleIds.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>();
        String sql = "select fid, fnumber, fname, fentitynum from t_perm_datarule where fid in ("
            + SqlUtil.wrapInParam(dataRuleIds, params) + ")";
        return DB.query(DBRoute.basedata, sql, params.toArray(), rs -> {
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>(8);
                row.put("fid", rs.getLong("fid"));
                row.put("fnumber", rs.getString("fnumber"));
                row.put("fname", rs.getString("fname"));
                row.put("fentitynum", rs.getString("fentitynum"));
                result.put(rs.getLong("fid"), row);
            }
            return result;
        });
    }

    /** The users whose data rule scheme uses the rule, in id order. */
    public static List<Long> getUserIdList(Long dataRuleId) {
        String sql = "select distinct u.fuserid from t_perm_userdatarules u inner join t_perm_datarulesentry e"
            + " on e.fparentid = u.fdatarulesid where e.fdataruleid = ? order by u.fuserid";
        return DB.query(DBRoute.basedata, sql, new Object[] {dataRuleId}, rs -> {
            List<Long> userIds = new ArrayList<>();
            while (rs.next()) {
                userIds.add(rs.getLong("fuserid"));
            }
            return userIds;
        });
    }
}
