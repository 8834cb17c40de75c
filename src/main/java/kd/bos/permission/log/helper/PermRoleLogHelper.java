/*
 * Collects a role's permission data for audit logs. commRoleEventImage builds one map per role id.
 * Each map holds the role's base info, its serialized dynamic object, and optionally its
 * permission sets and member ids. The other public methods each load one part of a single role:
 * base info and function permissions by SQL, field permissions and old and new data rules through
 * business data loads and PermRoleHelper. Each then fills in cloud, app, entity and permission
 * item names from the AppHelper, FormHelper and PermItemHelper lookup maps. The methods share only
 * the logger and need no call order.
 */
package kd.bos.permission.log.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.log.model.LogFieldPerm;
import kd.bos.permission.log.model.LogFuncPerm;
import kd.bos.permission.log.model.LogNewDataRule;
import kd.bos.permission.log.model.LogNewDataRuleProp;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.log.model.LogRole;
import kd.bos.permission.log.model.common.App;
import kd.bos.permission.log.model.common.Entity;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 角色鉴权日志助手
 */
@SdkInternal
public class PermRoleLogHelper{

    /**
     * Used only by commRoleEventImage: debug for an empty role id set, warn when loading fails.
     */
    private static final Log log = LogFactory.getLog(PermRoleLogHelper.class);

    /**
     * 角色安管通用事件要素
     * <br> ⚠️调用方请注意: key-roleId, value-Map; Map的key及value包括: baseInfoDB(角色BO), funcPermSetDB(功能权限BO set),
     *      fieldPermSetDB(字段权限BO set), fpsSetDB(字段权限方案BO set), newDrPermSetDB(单据规则权限BO set),
     *      newDrPrPermSetDB(动态属性规则权限BO set), comRoleAdminGrpSetDB(角色管理员分组BO set), roleUserIdSet(角色成员ids),
     *      dynStr(角色动态对象通过DynamicObjectSerializeUtil.serialize()序列化后的字符串)
     *
     * @params 角色ID集合, 是否取修改后安管通用事件要素, 是否查询角色权限
     */
    public static Map<String, Object> commRoleEventImage(Set<String> roleIdSet, boolean isAfterImage, boolean queryFL) {
        // Keyed by role id; each value is the per-role map described above. It stays empty for
        // empty input, and if an exception occurs mid-loop it holds only the roles added before
        // the failure.
        Map<String, Object> resultMap = new HashMap<>(8);

        try {
            // Every lookup map starts empty so that later get(roleId) calls return null instead of
            // failing when queryFL or isAfterImage skips the load that would replace them.
            Map<String, ComRole> baseInfoMap = new HashMap<>(1);
            Map<Object, DynamicObject> dynMap = new HashMap<>(0);
            Map<String, Set<ComRoleFuncPerm>> funcPermSetDBMap = new HashMap<>(1);
            Map<String, Set<FieldPerm>> fieldPermSetDBMap = new HashMap<>(1);
            Map<String, Set<FieldPermScheme>> fpsSetDBMap = new HashMap<>(1);
            Map<String, Set<NewDrPerm>> newDrPermSetDBMap = new HashMap<>(1);
            Map<String, Set<NewDrPrPerm>> newDrPrPermSetDBMap = new HashMap<>(1);
            Map<String, Set<ComRoleAdminGrp>> comRoleAdminGrpSetDBMap = new HashMap<>(1);
            Map<String, Set<Long>> roleUserIdSetMap = new HashMap<>(1);
            // Null or empty input returns before any database or cache access.
            if (null == roleIdSet || roleIdSet.isEmpty()) {
                log.debug("PermRoleLogHelper.commRoleEventImage roleIdSet is empty, roleIdSet:{}", roleIdSet);
                return resultMap;
            }
            //角色基本信息BO
            baseInfoMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
            //角色基本信息DO
            dynMap = BusinessDataServiceHelper.loadFromCache(
                    "perm_role",
                    "id,number,name, bizdomain, roletype, group, issystem, createadmingrp, usescope, remark ",
                    new QFilter[]{new QFilter("id", "in", roleIdSet)});
            // When queryFL is false, the six permission keys are still put into each role map, but
            // with null values.
            if (queryFL) {
                //功能权限
                funcPermSetDBMap = PermRoleHelper.getRoleFuncPermSetMap(roleIdSet, null);
                //字段权限
                fieldPermSetDBMap = PermRoleHelper.getFieldPermSetMap(roleIdSet, null);
                //字段权限方案
                fpsSetDBMap = PermRoleHelper.getFpsSetMap(roleIdSet);
                //单据规则权限
                newDrPermSetDBMap = PermRoleHelper.getNewDrPermSetMap(roleIdSet, null);
                //动态属性规则权限
                newDrPrPermSetDBMap = PermRoleHelper.getNewDrPrPermSetMap(roleIdSet, null);
                //角色管理员分组
                comRoleAdminGrpSetDBMap = PermRoleHelper.getComRoleAdminGrpSetMap(roleIdSet, null);
            }
            // Member ids are loaded only for the after image; for a before image every role gets
            // an empty roleUserIdSet.
            if (isAfterImage) {
                //角色成员信息
                roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
            }
            Map<String, Object> map = null;
            // Each role id in the input gets an entry, even one with no base info or cached
            // object, so the result has exactly as many keys as the input set.
            for(String roleId : roleIdSet){
                map = new HashMap<>(8);
                map.put("baseInfoDB", baseInfoMap.get(roleId));
                // A role with no cached object gets an empty string for dynStr rather than null,
                // so readers of that key need not handle null.
                DynamicObject dynamicObject = dynMap.get(roleId);
                if (null == dynamicObject) {
                    map.put("dynStr", "");
                } else {
                    // The object is serialized as a one-element array using its own dynamic type.
                    String value = DynamicObjectSerializeUtil.serialize(new Object[]{dynamicObject}, dynamicObject.getDynamicObjectType());
                    map.put("dynStr", value);
                }
                map.put("funcPermSetDB", funcPermSetDBMap.get(roleId));
                map.put("fieldPermSetDB", fieldPermSetDBMap.get(roleId));
                map.put("fpsSetDB", fpsSetDBMap.get(roleId));
                map.put("newDrPermSetDB", newDrPermSetDBMap.get(roleId));
                map.put("newDrPrPermSetDB", newDrPrPermSetDBMap.get(roleId));
                map.put("comRoleAdminGrpSetDB", comRoleAdminGrpSetDBMap.get(roleId));
                Set<Long> value = roleUserIdSetMap.get(roleId);
                // Member ids are converted from Long to String, e.g. {1001L, 1002L} becomes
                // {"1001", "1002"}; a missing or empty set becomes a new empty set.
                Set<String> roleUserIdSet = null != value && !value.isEmpty() ? value.stream().map(String::valueOf).collect(Collectors.toSet()) : new HashSet<>(1);
                map.put("roleUserIdSet", roleUserIdSet);
                resultMap.put(roleId, map);
            }
        } catch (Exception e) {
            // The exception is logged with the role ids and not rethrown, so callers always get a
            // map back and never see the failure.
            log.warn("PermRoleLogHelper.commRoleEventImage error, roleIdSet:{}", roleIdSet, e);
        }

        return resultMap;
    }

    /**
     * 获取角色基本信息
     */
    public static LogRole getRoleBaseInfo(String roleId, String langStr) {

        // Reads one role joined to its localized name row. Because of the inner join, a role with
        // no name row for langStr yields no row at all.
        StringBuilder sql = new StringBuilder("select a.fid, a.ftype, a.fnumber, a.flongnumber, a.fparentroleid, a.fbizdomainid, a.frolegroupid, ");
        sql.append(" a.fcreatetime, a.fcreatorid, a.fmodifytime, a.fmodifierid, a.fstatus, a.fenable, ");
        sql.append(" a.fgroupid, a.fdisablerid, a.fdisabledate, a.fmasterid, a.fissystem, a.fremark, a.fdimtypeid, b.fname ");
        sql.append(" from t_perm_role a ");
        sql.append(" inner join t_perm_role_l b on a.fid = b.fid ");
        sql.append(" where a.fid = ? and b.flocaleid = ? ");

        // Bound by position: roleId for a.fid, langStr for b.flocaleid.
        Object[] queryParams = new Object[] { roleId, langStr };

        // Runs on the basedata route, while getFuncPermList queries on the base route.
        return DB.query(DBRoute.basedata, sql.toString(), queryParams, new ResultSetHandler<LogRole>() {

            @Override
            public LogRole handle(ResultSet rs) throws SQLException {

                // Created before the loop, so a missing role returns a LogRole with no fields set
                // rather than null. If several rows match, the last row's values win.
                LogRole role = new LogRole();

                while (rs.next()) {
                    role.setFid(rs.getString("fid"));
                    role.setFtype(rs.getString("ftype"));
                    role.setFnumber(rs.getString("fnumber"));
                    role.setFlongnumber(rs.getString("flongnumber"));
                    role.setFparentroleid(rs.getString("fparentroleid"));
                    role.setFbizdomainid(rs.getString("fbizdomainid"));
                    role.setFrolegroupid(rs.getString("frolegroupid"));
                    role.setFcreatetime(rs.getString("fcreatetime"));
                    // ResultSet.getLong returns 0 for SQL NULL, so an unset creator id arrives as
                    // 0, not null. The same holds for the modifier and disabler ids.
                    role.setFcreatorid(rs.getLong("fcreatorid"));
                    role.setFmodifytime(rs.getString("fmodifytime"));
                    role.setFmodifierid(rs.getLong("fmodifierid"));
                    role.setFstatus(rs.getString("fstatus"));
                    role.setFenable(rs.getString("fenable"));
                    role.setFgroupid(rs.getString("fgroupid"));
                    role.setFdisablerid(rs.getLong("fdisablerid"));
                    role.setFdisabledate(rs.getString("fdisabledate"));
                    role.setFmasterid(rs.getString("fmasterid"));
                    role.setFissystem(rs.getString("fissystem"));
                    role.setFremark(rs.getString("fremark"));
                    role.setFname(rs.getString("fname"));
                    role.setFdimtypeid(rs.getString("fdimtypeid"));
                }
                return role;
            }
        });
    }

    /**
     * 获取角色功能权限集合
     */
    public static List<LogFuncPerm> getFuncPermList(String roleId, String langStr) {

        // A null or empty role id returns an empty list without querying.
        if (StringUtils.isEmpty(roleId)) {
            return new ArrayList<>(1);
        }

        // One row per granted app, entity and permission item of the role; names are filled in
        // afterwards.
        StringBuilder sb = new StringBuilder();
        sb.append("select fbizappid, fentitytypeid, fpermitemid ");
        sb.append(" from t_perm_rolepermdetial ");
        sb.append(" where froleid = ? ");

        List<LogFuncPerm> list = new ArrayList<>(128);
        Object[] params = new Object[] { roleId };

        // The handler fills the outer list as a side effect and returns null; the query's return
        // value is ignored.
        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {

            @Override
            public Void handle(ResultSet rs) throws Exception {

                LogFuncPerm logFuncPerm = null;
                while (rs.next()) {
                    logFuncPerm = new LogFuncPerm();
                    logFuncPerm.setAppId(rs.getString("fbizappid"));
                    logFuncPerm.setEntityId(rs.getString("fentitytypeid"));
                    logFuncPerm.setPermItemId(rs.getString("fpermitemid"));
                    list.add(logFuncPerm);
                }
                return null;
            }
        });

        // With no rows, returns early and skips the four name lookups below.
        if (CollectionUtils.isEmpty(list)) {
            return new ArrayList<>(1);
        }

        //扩展应用和原应用的关系
        Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();
        //应用ID和名称的map
        Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
        //实体ID和名称的map
        Set<String> entityIdSet = list.stream().map(Entity::getEntityId).collect(Collectors.toSet());
        Map<String, String> entityNameMap = FormHelper.getEntityNameMap(new ArrayList<>(entityIdSet), langStr);
        //应用ID和云的DO的map
        Set<String> appIdSet = list.stream().map(App::getAppId).collect(Collectors.toSet());
        // App ids are also deduplicated, so the cloud query is issued once for all rows.
        Map<String, DynamicObject> cloudMap = AppHelper.getCloudMap(new ArrayList<>(appIdSet));
        //权限项ID和名称的map
        Map<String, String> allPermitemMap = PermItemHelper.getAllPermItemIdNameMap();

        // Enriches the loaded objects in place; the same list instances are returned.
        list.forEach(one -> {
            String appId = one.getAppId();
            DynamicObject cloud = cloudMap.get(appId);
            // Rows whose app has no cloud entry keep their cloud id and name unset.
            if (null != cloud) {
                one.setCloudId(cloud.getString("bizcloud.id"));
                one.setCloudName(cloud.getString("bizcloud.name"));
            }
            // The app name is looked up under the id that extAppAndOrgnlAppRel maps appId to, not
            // under appId itself.
            String newAppId = extAppAndOrgnlAppRel.get(appId);
            one.setAppName(appIdNameMap.get(newAppId));
            String entityId = one.getEntityId();
            one.setEntityName(entityNameMap.get(entityId));
            String permItemId = one.getPermItemId();
            // Unknown permission item ids leave the name null.
            one.setPermItemName(allPermitemMap.get(permItemId));
        });

        return list;
    }

    /**
     * 获取角色字段权限集合
     */
    public static List<LogFieldPerm> getFieldPermList(String roleId, String langStr) {

        // A null or empty role id returns an empty list without loading.
        if (StringUtils.isEmpty(roleId)) {
            return new ArrayList<>(1);
        }

        // The entity type, business app, field name and row condition of the nested field rule
        // entries are selected; they are the row fields read below.
        String selFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',')
                .append("fieldperm.fieldrule.bizapp").append(',')
                .append("fieldperm.fieldrule.fieldname").append(',')
                .append("fieldperm.fieldrule.rowcondition").toString();
        // Filters by the role reference field being equal to roleId.
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields,
                new QFilter[] { new QFilter("role", "=", roleId) });

        if (null == arrDObj || arrDObj.length == 0) {
            return new ArrayList<>(1);
        }

        // Only the first loaded record's fieldperm.fieldrule entries are turned into log rows.
        DynamicObject dObj = arrDObj[0];
        DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
        if (null == doc) {
            return new ArrayList<>(1);
        }
        //应用ID和云的DO的map
        Set<String> appIdsSet = doc.stream().map(fieldRow -> fieldRow.getString("bizapp.id")).collect(Collectors.toSet());
        Map<String, DynamicObject> appCloudMap = AppHelper.getCloudMap(new ArrayList<>(appIdsSet));
        //应用ID和名称的map
        Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
        int size = doc.size();
        List<LogFieldPerm> list = new ArrayList<>(size);
        LogFieldPerm filedPerm = null;
        String cloudId = "";
        String cloudName = "";
        // The same map is handed to every getEntityFieldNameMultiEnt call in the loop, so each
        // call can see what earlier rows' calls put into it; it is sized to the row count.
        Map<String, Map<String, Object>> hasLoadMap = new HashMap<>(size);
        for (DynamicObject fieldRow : doc) {
            String appId = fieldRow.getString("bizapp.id");
            String appName = appIdNameMap.get(appId);
            String entityId = fieldRow.getString("entitytype.id");
            String entityName = fieldRow.getString("entitytype.name");
            String filedName = fieldRow.getString("fieldname");
            // Passes true as the last argument, whereas getNewDataRule passes false for property
            // names.
            String filedComment = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityId, filedName, true);
            // rowcondition is stored as the control mode, and ConstantsHelper turns it into a
            // description.
            String controlMode = fieldRow.getString("rowcondition");

            cloudId = "";
            cloudName = "";
            DynamicObject cloudObj = appCloudMap.get(appId);
            if (null != cloudObj) {
                cloudId = cloudObj.getString("bizcloud.id");
                cloudName = cloudObj.getString("bizcloud.name");
            }

            filedPerm = new LogFieldPerm();
            filedPerm.setCloudId(cloudId);
            filedPerm.setCloudName(cloudName);
            filedPerm.setAppId(appId);
            filedPerm.setAppName(appName);
            filedPerm.setEntityId(entityId);
            filedPerm.setEntityName(entityName);
            filedPerm.setFieldName(filedName);
            filedPerm.setFieldComment(filedComment);
            filedPerm.setControlMode(controlMode);
            filedPerm.setControlModeDesc(ConstantsHelper.getControlModelDesc(controlMode));

            // One LogFieldPerm is produced for every field rule row, in the collection's order.
            list.add(filedPerm);
        }

        return list;
    }

    /**
     * 获取角色旧数据规则权限集合
     */
    public static List<LogOldDataRule> getOldDataRuleList(String roleId, String langStr) {

        // A null or empty role id returns an empty list without loading.
        if (StringUtils.isEmpty(roleId)) {
            return new ArrayList<>(1);
        }

        // Only the data permission reference of each role-to-data-permission link is loaded.
        StringBuilder sbSelFields = new StringBuilder("datapermid");
        DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(),
                new QFilter[] { new QFilter("role.id", "=", roleId) });

        // Returns empty when nothing is linked or the first loaded element is null.
        if (arrRoleDataPerm == null || arrRoleDataPerm.length == 0 || arrRoleDataPerm[0] == null) {
            return new ArrayList<>(1);
        }

        int arrRoleDataPermSize = arrRoleDataPerm.length;
        List<String> dataPermIds = new ArrayList<>(arrRoleDataPermSize);
        // Collects the id of every linked data permission for the second load.
        for (DynamicObject userDataPerm : arrRoleDataPerm) {
            String dataPermId = userDataPerm.getString("datapermid.id");
            dataPermIds.add(dataPermId);
        }

        // Loads the entity type, app and rule columns of each data permission's entity entries.
        StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype").append(", ").append(
                "entitytypelist.bizapp").append(", ").append("entitytypelist.rule");
        DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm", sbSelDataPermFields.toString(),
                new QFilter[] { new QFilter("id", "in", dataPermIds) });
        // Same guard as above, applied to the loaded data permission records.
        if (arrDataPerm == null || arrDataPerm.length == 0 || arrDataPerm[0] == null) {
            return new ArrayList<>(1);
        }

        // Although several ids may be queried, only the first loaded data permission's entries
        // become log rows.
        DynamicObject dataPerm = arrDataPerm[0];
        DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");
        if (dataPermEntry == null || dataPermEntry.size() == 0) {
            return new ArrayList<>(1);
        }

        //应用ID和云的DO的map
        Set<String> appIdsSet = dataPermEntry.stream().map(dyo -> dyo.getString("bizapp.id")).collect(Collectors.toSet());
        Map<String, DynamicObject> appCloudMap = AppHelper.getCloudMap(new ArrayList<>(appIdsSet));
        //应用ID和名称的map
        Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
        List<LogOldDataRule> list = new ArrayList<>(dataPermEntry.size());
        LogOldDataRule obj = null;
        String cloudId = "";
        String cloudName = "";
        for (DynamicObject dyo : dataPermEntry) {
            String appId = dyo.getString("bizapp.id");
            String appName = appIdNameMap.get(appId);
            String entityId = dyo.getString("entitytype.id");
            String entityName = dyo.getString("entitytype.name");
            // The rule string is copied as stored, without parsing.
            String rule = dyo.getString("rule");

            cloudId = "";
            cloudName = "";
            DynamicObject cloudObj = appCloudMap.get(appId);
            if (null != cloudObj) {
                cloudId = cloudObj.getString("bizcloud.id");
                cloudName = cloudObj.getString("bizcloud.name");
            }

            obj = new LogOldDataRule();
            obj.setRule(rule);
            obj.setCloudId(cloudId);
            obj.setCloudName(cloudName);
            obj.setAppId(appId);
            obj.setAppName(appName);
            obj.setEntityId(entityId);
            obj.setEntityName(entityName);

            // One LogOldDataRule is produced per entity entry, in entry order.
            list.add(obj);
        }

        return list;
    }

    /**
     * 获取角色权限新规则
     */
    public static LogNewDataRuleWrapper getNewDataRule(String roleId, String langStr) {

        // Returned as is for an empty role id or when the role has no rules; its rule and property
        // lists are then left unset.
        LogNewDataRuleWrapper wrapper = new LogNewDataRuleWrapper();

        if (StringUtils.isEmpty(roleId)) {
            return wrapper;
        }

        //单据规则权限
        Set<String> roleIdSet = new HashSet<>(1);
        // A one-element set lets the batch PermRoleHelper methods be reused for a single role.
        roleIdSet.add(roleId);
        Map<String, Set<NewDrPerm>> newDrPermSetDBMap = PermRoleHelper.getNewDrPermSetMap(roleIdSet, null);
        // A null entry for the role is replaced by an empty set so the isEmpty checks below cannot
        // fail.
        Set<NewDrPerm> newDrPerms = null == newDrPermSetDBMap.get(roleId) ? new HashSet<>(0) : newDrPermSetDBMap.get(roleId);
        //动态属性规则权限
        Map<String, Set<NewDrPrPerm>> newDrPrPermSetDBMap = PermRoleHelper.getNewDrPrPermSetMap(roleIdSet, null);
        Set<NewDrPrPerm> newDrPrPerms = null == newDrPrPermSetDBMap.get(roleId) ? new HashSet<>(0) : newDrPrPermSetDBMap.get(roleId);

        // Returns early when the role has neither document rules nor dynamic property rules.
        if (newDrPerms.isEmpty() && newDrPrPerms.isEmpty()) {
            return wrapper;
        }
        //应用ID和云的DO的map
        Set<String> appIdsSet = newDrPerms.stream().map(kd.bos.permission.model.perm.App::getAppId).collect(Collectors.toSet());
        Set<String> appIdsSet2 = newDrPrPerms.stream().map(kd.bos.permission.model.perm.App::getAppId).collect(Collectors.toSet());
        appIdsSet.addAll(appIdsSet2);
        Map<String, DynamicObject> appCloudMap = AppHelper.getCloudMap(new ArrayList<>(appIdsSet));
        //应用ID和名称的map
        Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
        //实体ID和实体名称的map
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);

        String cloudId = "";
        String cloudName = "";

        // Permission item names are resolved only for document rules; property rules carry no
        // permission item.
        Map<String, String> allPermitemMap = PermItemHelper.getAllPermItemIdNameMap();

        // Collects the document rules; the wrapper gets this list only when there is at least one
        // document rule.
        List<LogNewDataRule> rList = new ArrayList<>(10);

        if (!CollectionUtils.isEmpty(newDrPerms)) {
            List<LogNewDataRule> ruleList = new ArrayList<>(newDrPerms.size());
            LogNewDataRule newDataRule = null;
            for (NewDrPerm one : newDrPerms) {
                String appId = one.getAppId();
                String appName = appIdNameMap.get(appId);
                // The entity id written to the log is the rule's entity number.
                String entityId = one.getEntityNumber();
                String entityName = one.getEntityName();

                cloudId = "";
                cloudName = "";
                DynamicObject cloudObj = appCloudMap.get(appId);
                if (null != cloudObj) {
                    cloudId = cloudObj.getString("bizcloud.id");
                    cloudName = cloudObj.getString("bizcloud.name");
                }
                String permItemId = one.getPermItemId();
                Long dataRuleId = one.getDataRuleId();
                String dataRuleName = one.getDataRuleName();

                newDataRule = new LogNewDataRule();
                newDataRule.setDataRuleId(dataRuleId);
                newDataRule.setDataRuleName(dataRuleName);
                newDataRule.setCloudId(cloudId);
                newDataRule.setCloudName(cloudName);
                newDataRule.setAppId(appId);
                newDataRule.setAppName(appName);
                newDataRule.setEntityId(entityId);
                newDataRule.setEntityName(entityName);
                newDataRule.setPermItemId(permItemId);
                // An unknown permission item id leaves the name null.
                newDataRule.setPermItemName(allPermitemMap.get(permItemId));

                ruleList.add(newDataRule);
            }
            // ruleList is copied into rList before rList is set on the wrapper.
            rList.addAll(ruleList);
            wrapper.setRuleList(rList);
        }

        if (!CollectionUtils.isEmpty(newDrPrPerms)) {
            List<LogNewDataRuleProp> propList = new ArrayList<>(newDrPrPerms.size());
            // The same map is passed to every property name lookup in this loop.
            Map<String, Map<String, Object>> hasLoadMap = new HashMap<>(8);
            LogNewDataRuleProp newDataRuleProp = null;
            for (NewDrPrPerm one : newDrPrPerms) {
                String appId = one.getAppId();
                String appName = appIdNameMap.get(appId);
                String entityId = one.getEntityNumber();
                String entityName = one.getEntityName();

                cloudId = "";
                cloudName = "";
                DynamicObject cloudObj = appCloudMap.get(appId);
                if (null != cloudObj) {
                    cloudId = cloudObj.getString("bizcloud.id");
                    cloudName = cloudObj.getString("bizcloud.name");
                }
                String propKey = one.getPropKey();
                // Passes false as the last argument, unlike the true used for field permissions.
                String propName = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityId, propKey, false);
                String propEntNum = one.getPropEntNum();
                Long dataRuleId = one.getDataRuleId();
                String dataRuleName = one.getDataRuleName();
                // Looks up the name of the entity the property points to; a number not in the map
                // leaves the name null.
                String propEntName = entityNameMap.get(propEntNum);

                newDataRuleProp = new LogNewDataRuleProp();
                newDataRuleProp.setCloudId(cloudId);
                newDataRuleProp.setCloudName(cloudName);
                newDataRuleProp.setAppId(appId);
                newDataRuleProp.setAppName(appName);
                newDataRuleProp.setEntityId(entityId);
                newDataRuleProp.setEntityName(entityName);
                newDataRuleProp.setPropKey(propKey);
                newDataRuleProp.setPropName(propName);
                // A propEntNum that StringUtils.isEmpty reports empty is stored as an empty string
                // instead.
                newDataRuleProp.setPropEntNum(StringUtils.isEmpty(propEntNum) ? "" : propEntNum);
                newDataRuleProp.setPropEntName(propEntName);
                newDataRuleProp.setDataRuleId(dataRuleId);
                newDataRuleProp.setDataRuleName(dataRuleName);

                propList.add(newDataRuleProp);
            }
            // Set only when at least one property rule exists, so the property list otherwise
            // stays unset.
            wrapper.setPropList(propList);
        }

        return wrapper;
    }

}
