/*
 * Reads common roles (t_perm_role, names in t_perm_role_l by locale), their members
 * (t_perm_userrole) and their permissions: function permissions (t_perm_rolepermdetial), field
 * permissions (t_perm_rolefieldperm -> t_perm_fieldpermdetail), field permission schemes
 * (t_perm_rolefps), data rules on permission items (t_perm_rolenewdr) and on base-data properties
 * (t_perm_rolenewdrprop), and admin groups (t_perm_roleadmingroup). A null language reads the
 * names in the current request's language.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;

public class PermRoleHelper {

    /**
     * The rows of sqlHead + " in (ids)" + sqlTail, each as column label (lower case) -> value; an
     * empty id collection reads nothing. The leading params are bound before the ids.
     */
    static List<Map<String, Object>> rows(String sqlHead, Collection<?> ids, String sqlTail, Object... leading) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (null == ids || ids.isEmpty()) {
            return rows;
        }
        List<Object> params = new ArrayList<>(List.of(leading));
        String sql = sqlHead + " in (" + SqlUtil.wrapInParam(ids, params) + ")" + sqlTail;
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    static String str(Object value) {
        return null == value ? null : value.toString();
    }

    static Long lng(Object value) {
        return null == value ? null : Long.valueOf(value.toString());
    }

    static String lang(String lang) {
        return null != lang ? lang : RequestContext.get().getLang().name();
    }

    /** The cloud id of every application, by app id. */
    static Map<String, String> appCloudIdMap() {
        Map<String, String> result = new HashMap<>();
        AppHelper.getAllCloudMap().forEach((appId, app) -> result.put(appId, app.getString("bizcloud.id")));
        return result;
    }

    /** Groups the rows by their column keyCol (as text) into sets of what make builds. */
    static <T> Map<String, Set<T>> group(List<Map<String, Object>> rows, String keyCol, Function<Map<String, Object>, T> make) {
        Map<String, Set<T>> result = new HashMap<>();
        for (Map<String, Object> row : rows) {
            result.computeIfAbsent(str(row.get(keyCol)), k -> new HashSet<>()).add(make.apply(row));
        }
        return result;
    }

    /** Role id of each role number. */
    public static Map<String, String> getRoleNumIdMap(Set<String> roleNums) {
        Map<String, String> result = new HashMap<>();
        rows("select fid, fnumber from t_perm_role where fnumber", roleNums, "")
            .forEach(row -> result.put(str(row.get("fnumber")), str(row.get("fid"))));
        return result;
    }

    /** The ids of each role's members, by role id. */
    public static Map<String, Set<Long>> getRoleUserIdSetMap(Set<String> roleIds) {
        return group(rows("select froleid, fuserid from t_perm_userrole where froleid", roleIds, ""), "froleid",
            row -> lng(row.get("fuserid")));
    }

    /** Each role's row (fid, fnumber, fname), by role id. */
    public static Map<String, Map<String, Object>> getRoleMap(List<String> roleIds, String lang) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        rows("select a.fid, a.fnumber, b.fname from t_perm_role a left join t_perm_role_l b on b.fid = a.fid and b.flocaleid = ?"
            + " where a.fid", roleIds, " order by a.fnumber", lang(lang)).forEach(row -> result.put(str(row.get("fid")), row));
        return result;
    }

    /** Each role's id, number and name, by role id. */
    public static Map<String, ComRole> getComRoleBaseMap(Set<String> roleIds, String lang) {
        Map<String, ComRole> result = new LinkedHashMap<>();
        getRoleMap(null == roleIds ? null : new ArrayList<>(roleIds), lang).forEach((id, row) -> {
            ComRole role = new ComRole();
            role.setId(id);
            role.setNumber(str(row.get("fnumber")));
            role.setName(str(row.get("fname")));
            result.put(id, role);
        });
        return result;
    }

    /** Each role's function permissions, with the cloud of their application, by role id. */
    public static Map<String, Set<ComRoleFuncPerm>> getRoleFuncPermSetMap(Set<String> roleIds, String lang) {
        Map<String, String> appCloudMap = appCloudIdMap();
        return group(rows("select froleid, fbizappid, fentitytypeid, fpermitemid from t_perm_rolepermdetial where froleid", roleIds, ""),
            "froleid", row -> {
                ComRoleFuncPerm perm = new ComRoleFuncPerm();
                perm.setRoleId(str(row.get("froleid")));
                perm.setAppId(str(row.get("fbizappid")));
                perm.setCloudId(appCloudMap.get(perm.getAppId()));
                perm.setEntityNumber(str(row.get("fentitytypeid")));
                perm.setPermItemId(str(row.get("fpermitemid")));
                return perm;
            });
    }

    /** Each role's field permissions, by role id. */
    public static Map<String, Set<FieldPerm>> getFieldPermSetMap(Set<String> roleIds, String lang) {
        return group(rows("select a.froleid, b.fbizappid, b.fentitytypeid, b.ffieldname, b.fcontrolmode from t_perm_rolefieldperm a"
            + " inner join t_perm_fieldpermdetail b on b.fid = a.ffieldpermid where a.froleid", roleIds, ""), "froleid", row -> {
                FieldPerm perm = new FieldPerm();
                perm.setAppId(str(row.get("fbizappid")));
                perm.setEntityId(str(row.get("fentitytypeid")));
                perm.setEntityNumber(perm.getEntityId());
                perm.setFieldName(str(row.get("ffieldname")));
                perm.setControlMode(str(row.get("fcontrolmode")));
                return perm;
            });
    }

    /** Each role's field permission schemes, by role id. */
    public static Map<String, Set<FieldPermScheme>> getFpsSetMap(Set<String> roleIds) {
        List<Map<String, Object>> links = rows("select froleid, ffpsid from t_perm_rolefps where froleid", roleIds, "");
        Set<Long> fpsIds = new HashSet<>();
        links.forEach(row -> fpsIds.add(lng(row.get("ffpsid"))));
        Map<Long, FieldPermScheme> fpsMap = FieldPermSchemeHelper.getFpsMap(fpsIds);
        return group(links, "froleid", row -> fpsMap.get(lng(row.get("ffpsid"))));
    }

    /** Each role's data rules on permission items, with the rule names, by role id. */
    public static Map<String, Set<NewDrPerm>> getNewDrPermSetMap(Set<String> roleIds, String lang) {
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(lang(lang));
        return group(rows("select a.froleid, a.fbizappid, a.fentitytypeid, a.fpermitemid, a.fdataruleid, d.fname from t_perm_rolenewdr a"
            + " left join t_perm_datarule d on d.fid = a.fdataruleid where a.froleid", roleIds, ""), "froleid", row -> {
                NewDrPerm perm = new NewDrPerm();
                perm.setAppId(str(row.get("fbizappid")));
                perm.setEntityId(str(row.get("fentitytypeid")));
                perm.setEntityNumber(perm.getEntityId());
                perm.setEntityName(entityNameMap.get(perm.getEntityNumber()));
                perm.setPermItemId(str(row.get("fpermitemid")));
                perm.setDataRuleId(lng(row.get("fdataruleid")));
                perm.setDataRuleName(str(row.get("fname")));
                return perm;
            });
    }

    /** Each role's data rules on base-data properties, with the rule names, by role id. */
    public static Map<String, Set<NewDrPrPerm>> getNewDrPrPermSetMap(Set<String> roleIds, String lang) {
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(lang(lang));
        return group(rows("select a.froleid, a.fbizappid, a.fentitytypeid, a.fpropkey, a.fpropentnum, a.fdataruleid, d.fname"
            + " from t_perm_rolenewdrprop a left join t_perm_datarule d on d.fid = a.fdataruleid where a.froleid", roleIds, ""),
            "froleid", row -> {
                NewDrPrPerm perm = new NewDrPrPerm();
                perm.setAppId(str(row.get("fbizappid")));
                perm.setEntityId(str(row.get("fentitytypeid")));
                perm.setEntityNumber(perm.getEntityId());
                perm.setEntityName(entityNameMap.get(perm.getEntityNumber()));
                perm.setPropKey(str(row.get("fpropkey")));
                perm.setPropEntNum(str(row.get("fpropentnum")));
                perm.setDataRuleId(lng(row.get("fdataruleid")));
                perm.setDataRuleName(str(row.get("fname")));
                return perm;
            });
    }

    /** Each role's admin groups, with role and group numbers and names, by role id. */
    public static Map<String, Set<ComRoleAdminGrp>> getComRoleAdminGrpSetMap(Set<String> roleIds, String lang) {
        Map<String, ComRole> roleMap = getComRoleBaseMap(roleIds, lang);
        return group(rows("select a.froleid, a.fadmingroupid, a.fmodifiable, g.fnumber, g.fname from t_perm_roleadmingroup a"
            + " left join t_perm_admingroup g on g.fid = a.fadmingroupid where a.froleid", roleIds, ""), "froleid", row -> {
                ComRoleAdminGrp grp = new ComRoleAdminGrp();
                ComRole role = roleMap.get(str(row.get("froleid")));
                grp.setRoleId(str(row.get("froleid")));
                grp.setRoleNumber(null == role ? null : role.getNumber());
                grp.setRoleName(null == role ? null : role.getName());
                grp.setAdminGroupId(str(row.get("fadmingroupid")));
                grp.setAdminGroupNumber(str(row.get("fnumber")));
                grp.setAdminGroupName(str(row.get("fname")));
                grp.setModifiable("1".equals(str(row.get("fmodifiable"))));
                return grp;
            });
    }
}
