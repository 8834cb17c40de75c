/*
 * Builds JSON snapshots of an admin group's permission state for operation logs. adminEventImage
 * records only the users affected by an admin event. adminGroupPermSaveImage first checks that the
 * group exists, then reads its function permissions, business units, admin orgs, admin-org users
 * and apps from the t_perm_admingroup* tables, resolving raw ids to names through cached lookup
 * maps. In after-image mode it also adds the affected users, merging in users from the
 * before-image. Both public image methods catch every exception and return its message instead of
 * JSON, so callers can receive either a JSON document or plain text.
 */
package kd.bos.permission.log.helper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.log.model.LogAdmOrg;
import kd.bos.permission.log.model.LogAdmOrgUser;
import kd.bos.permission.log.model.LogAdminGroupPermSave;
import kd.bos.permission.log.model.LogAdminSave;
import kd.bos.permission.log.model.LogApp;
import kd.bos.permission.log.model.LogBusiUnit;
import kd.bos.permission.log.model.LogFuncPerm;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermAdminLogHelper {
    /**
     * Used at debug level for rejected or missing groups and at warn level when building an image
     * fails.
     */
    private static final Log log = LogFactory.getLog(PermAdminLogHelper.class);
    /**
     * Compared case-insensitively against the string group id in adminEventImage. Any other
     * non-empty id must parse as a Long.
     */
    public static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Returns the JSON of a LogAdminSave whose affected users are resolved from userIdSet in
     * langStr. An empty id, or a non-root group that no longer exists, yields the JSON of an empty
     * LogAdminSave rather than an error.
     */
    public static String adminEventImage(String adminGroupId, String langStr, Set<Long> userIdSet) {
        LogAdminSave logData = new LogAdminSave();

        try {
            if (StringUtils.isEmpty(adminGroupId)) {
                log.debug("PermAdminLogHelper.adminEventImage adminGroupId illegal, adminGroupId:{}, langStr:{}", adminGroupId, langStr);
                return new ObjectMapper().writeValueAsString(logData);
            }

            // the root node is not stored as an admin group, so it skips the existence check
            if (!ID_ROOTNODE.equalsIgnoreCase(adminGroupId)) {
                // Long.valueOf throws NumberFormatException for a non-numeric id such as "abc".
                // The catch below turns that into the returned message.
                boolean exists = existAdminGroup(Long.valueOf(adminGroupId));
                if (!exists) {
                    log.debug("PermAdminLogHelper.adminEventImage adminGroup not exist, adminGroupId:{}, langStr:{}", adminGroupId, langStr);
                    return new ObjectMapper().writeValueAsString(logData);
                }
            }

            logData.setAffectUserList(UserHelper.getUserListBySet(userIdSet, langStr));
            return new ObjectMapper().writeValueAsString(logData);
        } catch (Exception e) {
            log.warn("PermAdminLogHelper.adminEventImage error, adminGroupId:{}, langStr:{}", adminGroupId, langStr, e);
            // The result is not JSON here, and it is null when the exception carries no message.
            return e.getMessage();
        }
    }

    /**
     * A null or zero id, or a missing group, gives an empty LogAdminGroupPermSave. For a
     * before-image (isAfterImage false), the permission lists are serialized with the
     * affected-user list taken from the constructed object. For an after-image, the current admins
     * and admin-org users are added, plus the before-image's admin-org users when preImg holds
     * any.
     */
    public static String adminGroupPermSaveImage(Long adminGroupId, String langStr, boolean isAfterImage, String preImg) {
        try {
            if (null != adminGroupId && 0L != adminGroupId) {
                boolean exists = existAdminGroup(adminGroupId);
                if (!exists) {
                    log.debug("PermAdminLogHelper.adminGroupPermSaveImage adminGroup not exist, adminGroupId:{}, langStr:{}", adminGroupId, langStr);
                    return new ObjectMapper().writeValueAsString(new LogAdminGroupPermSave());
                }

                // Each list is read with its own query against the group id, so the snapshot is
                // not taken in a single transaction.
                List<LogFuncPerm> funcPermList = getFuncPermList(adminGroupId, langStr);
                List<LogBusiUnit> busiUnitList = getBusiUnitList(adminGroupId, langStr);
                List<LogAdmOrg> admOrgList = getAdmOrgList(adminGroupId, langStr);
                List<LogAdmOrgUser> admOrgUserList = getAdmOrgUserList(adminGroupId, langStr);
                List<LogApp> appList = getAppList(adminGroupId, langStr);
                LogAdminGroupPermSave logData = new LogAdminGroupPermSave(funcPermList, busiUnitList, admOrgList, admOrgUserList, appList);
                List<User> userList = logData.getAffectUserList();
                if (!isAfterImage) {
                    logData.setAffectUserList(userList);
                    return new ObjectMapper().writeValueAsString(logData);
                }

                // Builds the after-image affected set as the group's admin users plus users added
                // through admin orgs. Being a Set, duplicates collapse: admins {1,2} and admin-org
                // users {2,3} give {1,2,3}.
                Set<Long> adminUserIdSet = AdminGroupHelper.getAdminUserIds(adminGroupId);
                Set<Long> admOrgExceptUsers = admOrgUserList.stream().map(kd.bos.permission.log.model.common.User::getUserId).collect(Collectors.toSet());
                adminUserIdSet.addAll(admOrgExceptUsers);
                // A null or empty preImg means there is no before-image to merge, so only the
                // current users are added.
                if (StringUtils.isEmpty(preImg)) {
                    userList.addAll(UserHelper.getUserListBySet(adminUserIdSet, langStr));
                    return new ObjectMapper().writeValueAsString(logData);
                }

                // users removed since the before-image are affected as well
                LogAdminGroupPermSave pre = new ObjectMapper().readValue(preImg, LogAdminGroupPermSave.class);
                // With current set {1,2,3} and before-image admin-org users {4}, the merged set is
                // {1,2,3,4}. If the before-image has no admin-org users, the code falls through
                // and adds the current set only.
                if (null != pre && !CollectionUtils.isEmpty(pre.getAdmOrgUserList())) {
                    Set<Long> preUserSet = pre.getAdmOrgUserList().stream().map(kd.bos.permission.log.model.common.User::getUserId).collect(Collectors.toSet());
                    adminUserIdSet.addAll(preUserSet);
                    userList.addAll(UserHelper.getUserListBySet(adminUserIdSet, langStr));
                    logData.setAffectUserList(userList);
                    return new ObjectMapper().writeValueAsString(logData);
                }

                userList.addAll(UserHelper.getUserListBySet(adminUserIdSet, langStr));
                return new ObjectMapper().writeValueAsString(logData);
            }

            // Reached when adminGroupId is null or 0.
            log.debug("PermAdminLogHelper.adminGroupPermSaveImage adminGroupId illegal, adminGroupId:{}, langStr:{}", adminGroupId, langStr);
            return new ObjectMapper().writeValueAsString(new LogAdminGroupPermSave());
        } catch (Exception e) {
            log.warn("PermAdminLogHelper.adminGroupPermSaveImage error, adminGroupId:{}, langStr:{}", adminGroupId, langStr, e);
            return e.getMessage();
        }
    }

    /**
     * Lists the apps assigned to the group, one LogApp per row. The cloud id and name come from
     * allCloudMap keyed by app id and stay empty strings when the app has no entry there. The app
     * name is null when the app id is absent from allAppIdNameMap.
     */
    private static List<LogApp> getAppList(Long adminGroupId, final String langStr) {
        final Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
        final Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
        StringBuilder sb = new StringBuilder("select fappid from t_perm_admingroupapp where fusergroupid = ? ");
        Object[] params = new Object[]{adminGroupId};
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<LogApp>>() {
            public List<LogApp> handle(ResultSet rs) throws Exception {
                List<LogApp> list = new ArrayList<>(8);
                LogApp one = null;
                String cloudId = "";
                String cloudName = "";

                while(rs.next()) {
                    // Reset on each row so that an app without a cloud entry does not inherit the
                    // previous row's cloud.
                    cloudId = "";
                    cloudName = "";
                    String appId = rs.getString("fappid");
                    DynamicObject cloudObj = allCloudMap.get(appId);
                    if (null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }

                    one = new LogApp();
                    one.setCloudId(cloudId);
                    one.setCloudName(cloudName);
                    one.setAppId(appId);
                    one.setAppName(allAppIdNameMap.get(appId));
                    list.add(one);
                }

                return list;
            }
        });
    }

    /**
     * Resolves users added to the group through admin orgs. It returns an empty list when there
     * are no such ids, or when none of them resolve to a user in langStr.
     */
    private static List<LogAdmOrgUser> getAdmOrgUserList(Long adminGroupId, String langStr) {
        Set<Long> admOrgAddUserIds = AdminGroupHelper.getAdmOrgAddUserIds(adminGroupId);
        if (CollectionUtils.isEmpty(admOrgAddUserIds)) {
            return new ArrayList<>(1);
        } else {
            List<User> userList = UserHelper.getUserListBySet(admOrgAddUserIds, langStr);
            if (CollectionUtils.isEmpty(userList)) {
                return new ArrayList<>(1);
            } else {
                return userList.stream().map((x) -> {
                    LogAdmOrgUser user = new LogAdmOrgUser();
                    user.setUserId(x.getFid());
                    user.setTrueName(x.getFtruename());
                    user.setUserNumber(x.getFusername());
                    user.setUserName(x.getFusername());
                    user.setPhone(x.getFphone());
                    user.setEmail(x.getFemail());
                    return user;
                }).collect(Collectors.toList());
            }
        }
    }

    /**
     * Lists the group's admin orgs from t_perm_admingrouporg. An org id missing from the cached
     * org map is still listed, with an empty number and name.
     */
    private static List<LogAdmOrg> getAdmOrgList(Long adminGroupId, String langStr) {
        final Map<Long, Org> orgMap = OrgHelper.getAllOrgMap();
        StringBuilder sb = new StringBuilder("select forgid from t_perm_admingrouporg where fusergroupid = ? ");
        Object[] params = new Object[]{adminGroupId};
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<LogAdmOrg>>() {
            public List<LogAdmOrg> handle(ResultSet rs) throws Exception {
                List<LogAdmOrg> list = new ArrayList<>(8);
                LogAdmOrg one = null;
                String admOrgNumber = "";
                String admOrgName = "";

                while(rs.next()) {
                    // Reset on each row so that an unknown org does not carry over the previous
                    // org's number and name.
                    admOrgNumber = "";
                    admOrgName = "";
                    // JDBC getLong returns 0 for SQL NULL, so a null forgid becomes org id 0L,
                    // which is not found in orgMap.
                    Long admOrgId = rs.getLong("forgid");
                    Org org = orgMap.get(admOrgId);
                    if (null != org) {
                        admOrgNumber = org.getOrgNumber();
                        admOrgName = org.getOrgName();
                    }

                    one = new LogAdmOrg(admOrgId, admOrgNumber, admOrgName);
                    list.add(one);
                }

                return list;
            }
        });
    }

    /**
     * Same shape as getAdmOrgList, but reads business units from t_perm_admingroupbizunit and
     * resolves them through the same org map.
     */
    private static List<LogBusiUnit> getBusiUnitList(Long adminGroupId, String langStr) {
        final Map<Long, Org> orgMap = OrgHelper.getAllOrgMap();
        StringBuilder sb = new StringBuilder("select forgid from t_perm_admingroupbizunit where fusergroupid = ? ");
        Object[] params = new Object[]{adminGroupId};
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<LogBusiUnit>>() {
            public List<LogBusiUnit> handle(ResultSet rs) throws Exception {
                List<LogBusiUnit> list = new ArrayList<>(8);
                LogBusiUnit one = null;
                String busiUnitNumber = "";
                String busiUnitName = "";

                while(rs.next()) {
                    busiUnitNumber = "";
                    busiUnitName = "";
                    Long busiUnitId = rs.getLong("forgid");
                    Org org = orgMap.get(busiUnitId);
                    if (null != org) {
                        busiUnitNumber = org.getOrgNumber();
                        busiUnitName = org.getOrgName();
                    }

                    one = new LogBusiUnit(busiUnitId, busiUnitNumber, busiUnitName);
                    list.add(one);
                }

                return list;
            }
        });
    }

    /**
     * Returns one LogFuncPerm per app/entity/permission-item row of the group, or an empty list
     * for a null or zero id. Entity names are looked up in langStr. App, entity and
     * permission-item names are null when missing from their maps, while cloud fields default to
     * empty strings.
     */
    public static List<LogFuncPerm> getFuncPermList(Long adminGroupId, final String langStr) {
        if (null != adminGroupId && 0L != adminGroupId) {
            final Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
            final Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
            final Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
            final Map<String, String> allPermitemMap = PermItemHelper.getAllPermItemIdNameMap();
            StringBuilder sb = new StringBuilder("select fappid, fentitynum, fpermitemid from t_perm_admingroupfunperm where fusergroupid = ? ");
            Object[] params = new Object[]{adminGroupId};
            return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<LogFuncPerm>>() {
                public List<LogFuncPerm> handle(ResultSet rs) throws Exception {
                    List<LogFuncPerm> list = new ArrayList<>(8);
                    LogFuncPerm lfp = null;
                    String cloudId = "";
                    String cloudName = "";
                    String appName = "";
                    String entityName = "";
                    String permItemName = "";

                    while(rs.next()) {
                        // Only the cloud fields need resetting, since the names are
                        // overwritten by map lookups on every row.
                        cloudId = "";
                        cloudName = "";
                        String appId = rs.getString("fappid");
                        String entityId = rs.getString("fentitynum");
                        String permItemId = rs.getString("fpermitemid");
                        DynamicObject cloudObj = allCloudMap.get(appId);
                        if (null != cloudObj) {
                            cloudId = cloudObj.getString("bizcloud.id");
                            cloudName = cloudObj.getString("bizcloud.name");
                        }

                        appName = allAppIdNameMap.get(appId);
                        entityName = entityNameMap.get(entityId);
                        permItemName = allPermitemMap.get(permItemId);
                        lfp = new LogFuncPerm();
                        lfp.setCloudId(cloudId);
                        lfp.setCloudName(cloudName);
                        lfp.setAppId(appId);
                        lfp.setAppName(appName);
                        lfp.setEntityId(entityId);
                        lfp.setEntityName(entityName);
                        lfp.setPermItemId(permItemId);
                        lfp.setPermItemName(permItemName);
                        list.add(lfp);
                    }

                    return list;
                }
            });
        } else {
            return new ArrayList<>(1);
        }
    }

    /**
     * Checks whether an admin group row with this fid exists; the query selects only the id
     * column.
     */
    private static boolean existAdminGroup(Long adminGroupId) {
        StringBuilder sb = new StringBuilder("select fid from t_perm_admingroup where fid = ?");
        Object[] params = new Object[]{adminGroupId};
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Boolean>() {
            public Boolean handle(ResultSet rs) throws Exception {
                // True when the query returns at least one row, and false for an empty result.
                return rs.next();
            }
        });
    }
}
