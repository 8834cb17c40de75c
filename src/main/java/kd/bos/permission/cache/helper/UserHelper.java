/*
 * Reads users (t_sec_user) for the permission log.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.SqlUtil;

public class UserHelper {

    /**
     * The users of the ids, by id, in id order; ids without a user are left out. langStr names the
     * language of the caller; user rows hold one name.
     */
    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIds, String langStr) {
        Map<Long, User> result = new LinkedHashMap<>();
        if (null == userIds || userIds.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>(userIds.size());
        String sql = "select fid, fnumber, fusername, ftruename, fphone, femail, fremark from t_sec_user where fid in ("
            + SqlUtil.wrapInParam(userIds, params) + ") order by fid";
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            while (rs.next()) {
                User user = new User();
                user.setFid(rs.getLong("fid"));
                user.setFnumber(rs.getString("fnumber"));
                user.setFusername(rs.getString("fusername"));
                user.setFtruename(rs.getString("ftruename"));
                user.setFphone(rs.getString("fphone"));
                user.setFemail(rs.getString("femail"));
                user.setFremark(rs.getString("fremark"));
                result.put(user.getFid(), user);
            }
            return result;
        });
    }

    /** The users of the ids as a list, in id order. */
    public static List<User> getUserListBySet(Set<Long> userIds, String langStr) {
        return new ArrayList<>(getUserInfoMapByIds(userIds, langStr).values());
    }
}
