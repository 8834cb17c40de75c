/*
 * Reads business roles (t_perm_bizrole, names in t_perm_bizrole_l by locale), their members
 * (t_perm_userbizrole) and what they hold: common roles (t_perm_bizrolecomrole), dimension members
 * (t_perm_bizroleorg), function permissions (t_perm_bizroleperm) and forbidden functions
 * (t_perm_bizroledisperm). The relation tables name their business role in fid. A null language
 * reads the names in the current request's language. The set maps take the roles by id ("id")
 * or by any other column of t_perm_bizrole ("number") and are keyed by that value.
 */
package kd.bos.permission.cache.helper;

import static kd.bos.permission.cache.helper.PermRoleHelper.appCloudIdMap;
import static kd.bos.permission.cache.helper.PermRoleHelper.group;
import static kd.bos.permission.cache.helper.PermRoleHelper.lang;
import static kd.bos.permission.cache.helper.PermRoleHelper.lng;
import static kd.bos.permission.cache.helper.PermRoleHelper.rows;
import static kd.bos.permission.cache.helper.PermRoleHelper.str;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.busirole.BusiRoleDisFuncPerm;

public class PermBusiRoleHelper {

    /** The rows of the relation table joined to their role, for the roles whose column "by" holds one of the values. */
    private static List<Map<String, Object>> relRows(String columns, String table, Set<String> values, String by) {
        return rows("select r.f" + by + " as rolekey, " + columns + " from " + table
            + " a inner join t_perm_bizrole r on r.fid = a.fid where r.f" + by, values, "");
    }

    /** Role id of each business role number. */
    public static Map<String, Long> getNumIdMap(Set<String> roleNums) {
        Map<String, Long> result = new HashMap<>();
        rows("select fid, fnumber from t_perm_bizrole where fnumber", roleNums, "")
            .forEach(row -> result.put(str(row.get("fnumber")), lng(row.get("fid"))));
        return result;
    }

    /** Each role's row (fid, fnumber, fname), by role id. */
    public static Map<Long, Map<String, Object>> getRoleMap(List<Long> roleIds, String lang) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        rows("select a.fid, a.fnumber, b.fname from t_perm_bizrole a left join t_perm_bizrole_l b on b.fid = a.fid and b.flocaleid = ?"
            + " where a.fid", roleIds, " order by a.fnumber", lang(lang)).forEach(row -> result.put(lng(row.get("fid")), row));
        return result;
    }

    /** Each role's id, number and name, by role id. */
    public static Map<Long, BusiRole> getBusiRoleBaseMap(Set<Long> roleIds, String lang) {
        Map<Long, BusiRole> result = new LinkedHashMap<>();
        getRoleMap(null == roleIds ? null : new ArrayList<>(roleIds), lang).forEach((id, row) -> {
            BusiRole role = new BusiRole();
            role.setId(id);
            role.setNumber(str(row.get("fnumber")));
            role.setName(str(row.get("fname")));
            result.put(id, role);
        });
        return result;
    }

    /** Each role's common roles with their number, name (current language) and enable flag. */
    public static Map<String, Set<BusiRoleComRole>> getComRoleSetMap(Set<String> values, String by) {
        List<Map<String, Object>> rows = relRows("a.fid, a.froleid, a.fenable", "t_perm_bizrolecomrole", values, by);
        Set<String> comRoleIds = new TreeSet<>();
        rows.forEach(row -> comRoleIds.add(str(row.get("froleid"))));
        Map<String, Map<String, Object>> comRoleMap = PermRoleHelper.getRoleMap(new ArrayList<>(comRoleIds), null);
        return group(rows, "rolekey", row -> {
            BusiRoleComRole one = new BusiRoleComRole();
            Map<String, Object> comRole = comRoleMap.getOrDefault(str(row.get("froleid")), new HashMap<>());
            one.setBusiRoleId(lng(row.get("fid")));
            one.setComRoleId(str(row.get("froleid")));
            one.setComRoleNumber(str(comRole.get("fnumber")));
            one.setComRoleName(str(comRole.get("fname")));
            one.setComRoleEnable(str(row.get("fenable")));
            return one;
        });
    }

    /** Each role's dimension members. */
    public static Map<String, Set<BusiRoleDimObj>> getDimObjSetMap(Set<String> values, String by) {
        return group(relRows("a.fid, a.forgid, a.fdimtype, a.fisincludesuborg", "t_perm_bizroleorg", values, by), "rolekey", row -> {
            BusiRoleDimObj one = new BusiRoleDimObj();
            one.setBusiRoleId(lng(row.get("fid")));
            one.setDimId(lng(row.get("forgid")));
            one.setDimTypeSmall(str(row.get("fdimtype")));
            one.setIncludeSub("1".equals(str(row.get("fisincludesuborg"))));
            return one;
        });
    }

    /** Each role's function permissions, with the cloud of their application. */
    public static Map<String, Set<BusiRoleBcFuncPerm>> getBcFuncPermSetMap(Set<String> values, String by) {
        Map<String, String> appCloudMap = appCloudIdMap();
        return group(relRows("a.fid, a.fbizappid, a.fentitytypeid, a.fpermitemid", "t_perm_bizroleperm", values, by), "rolekey", row -> {
            BusiRoleBcFuncPerm one = new BusiRoleBcFuncPerm();
            one.setBusiRoleId(lng(row.get("fid")));
            one.setAppId(str(row.get("fbizappid")));
            one.setCloudId(appCloudMap.get(one.getAppId()));
            one.setEntityNumber(str(row.get("fentitytypeid")));
            one.setPermItemId(str(row.get("fpermitemid")));
            return one;
        });
    }

    /** Each role's forbidden functions, with the cloud of their application. */
    public static Map<String, Set<BusiRoleDisFuncPerm>> getDisFuncPermSetMap(Set<String> values, String by) {
        Map<String, String> appCloudMap = appCloudIdMap();
        return group(relRows("a.fid, a.fbizappid, a.fentitytypeid, a.fpermitemid", "t_perm_bizroledisperm", values, by), "rolekey", row -> {
            BusiRoleDisFuncPerm one = new BusiRoleDisFuncPerm();
            one.setBusiRoleId(lng(row.get("fid")));
            one.setAppId(str(row.get("fbizappid")));
            one.setCloudId(appCloudMap.get(one.getAppId()));
            one.setEntityNumber(str(row.get("fentitytypeid")));
            one.setPermItemId(str(row.get("fpermitemid")));
            return one;
        });
    }

    /** The ids of each role's members. */
    public static Map<String, Set<Long>> getUserIdSetMap(Set<String> values, String by) {
        return group(rows("select r.f" + by + " as rolekey, a.fuserid from t_perm_userbizrole a"
            + " inner join t_perm_bizrole r on r.fid = a.fbizroleid where r.f" + by, values, ""),
            "rolekey", row -> lng(row.get("fuserid")));
    }

    /** The members of the role, in id order. */
    public static List<User> getUserList(Long roleId, String lang) {
        Set<Long> userIds = new TreeSet<>();
        rows("select fuserid from t_perm_userbizrole where fbizroleid", List.of(roleId), "")
            .forEach(row -> userIds.add(lng(row.get("fuserid"))));
        return UserHelper.getUserListBySet(userIds, lang(lang));
    }
}
