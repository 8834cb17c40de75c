/*
 * Reads field permission schemes (t_perm_fieldscheme with their fields in t_perm_fieldschemeentry)
 * and the users they reach through the roles that hold them (t_perm_rolefps -> t_perm_userrole).
 */
package kd.bos.permission.cache.helper;

import static kd.bos.permission.cache.helper.PermRoleHelper.lng;
import static kd.bos.permission.cache.helper.PermRoleHelper.rows;
import static kd.bos.permission.cache.helper.PermRoleHelper.str;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;

public class FieldPermSchemeHelper {

    /** Each scheme of the ids with its fields, by scheme id. */
    public static Map<Long, FieldPermScheme> getFpsMap(Set<Long> fpsIds) {
        Map<Long, FieldPermScheme> result = new HashMap<>();
        rows("select fid, fnumber, fname, fbizappid, fentitynum, fsensitive from t_perm_fieldscheme where fid", fpsIds, "").forEach(row -> {
            FieldPermScheme scheme = new FieldPermScheme();
            scheme.setId(lng(row.get("fid")));
            scheme.setNumber(str(row.get("fnumber")));
            scheme.setName(str(row.get("fname")));
            scheme.setSensitive(str(row.get("fsensitive")));
            scheme.setAppId(str(row.get("fbizappid")));
            scheme.setEntityId(str(row.get("fentitynum")));
            scheme.setEntityNumber(scheme.getEntityId());
            result.put(scheme.getId(), scheme);
        });
        rows("select fid, ffieldname, fcontrolmode from t_perm_fieldschemeentry where fid", fpsIds, " order by fentryid").forEach(row -> {
            FieldPermScheme scheme = result.get(lng(row.get("fid")));
            if (null != scheme) {
                FieldPerm perm = new FieldPerm();
                perm.setAppId(scheme.getAppId());
                perm.setEntityId(scheme.getEntityId());
                perm.setEntityNumber(scheme.getEntityNumber());
                perm.setFieldName(str(row.get("ffieldname")));
                perm.setControlMode(str(row.get("fcontrolmode")));
                scheme.getFieldPermList().add(perm);
            }
        });
        return result;
    }

    /** The ids of the users that hold one of the schemes through a role. */
    public static Set<Long> getUserIdSet(Set<Long> fpsIds) {
        Set<Long> userIds = new TreeSet<>();
        rows("select distinct u.fuserid from t_perm_rolefps f inner join t_perm_userrole u on u.froleid = f.froleid where f.ffpsid",
            fpsIds, "").forEach(row -> userIds.add(lng(row.get("fuserid"))));
        return userIds;
    }
}
