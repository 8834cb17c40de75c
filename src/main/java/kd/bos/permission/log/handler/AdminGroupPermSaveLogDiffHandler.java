/*
 * Turns a compressed JSON diff of a permission admin group save into detail log rows, one table
 * per kind of change. saveLogDiff uncompresses and parses the diff. saveDiffDetailDirect then
 * loads the shared lookup maps once and hands them to a writer per category: function permissions,
 * business units, controlled orgs, users added under controlled orgs, and effective apps. Each
 * writer turns its del/add/update lists into rows and batch-inserts them under the same log id. If
 * nothing changed, the log record itself is deleted; otherwise influenced users and entities are
 * saved and the log is marked success, or the failure message is stored as its status.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.LogAdmOrg;
import kd.bos.permission.log.model.LogAdmOrgUser;
import kd.bos.permission.log.model.LogApp;
import kd.bos.permission.log.model.LogBusiUnit;
import kd.bos.permission.log.model.LogFuncPerm;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 权限管理组-保存
 */
public class AdminGroupPermSaveLogDiffHandler implements PermLogDiffHandler{

    /**
     * Shared by every catch block; each warning names the method that failed, so the category that
     * broke can be told apart in the log output.
     */
    private static final Log log = LogFactory.getLog(AdminGroupPermSaveLogDiffHandler.class);
    
    /**
     * Clears, for the log ids in fidStr, every child table this handler fills: the five
     * t_perm_log_diff_* tables written by the saveDiffDetail_* methods plus t_perm_log_user and
     * t_perm_log_ent. A log can thus be stripped of all its child rows in one call, whichever
     * categories had rows.
     */
    @Override
    public void delChildTab(String fidStr) {
        //删除子表
        PermLogService.delChildTab("t_perm_log_diff_funcperm", fidStr);
        PermLogService.delChildTab("t_perm_log_diff_busiunit", fidStr);
        PermLogService.delChildTab("t_perm_log_diff_admorg", fidStr);
        PermLogService.delChildTab("t_perm_log_diff_admorgusr", fidStr);
        PermLogService.delChildTab("t_perm_log_diff_app", fidStr);
        PermLogService.delChildTab("t_perm_log_user", fidStr);
        PermLogService.delChildTab("t_perm_log_ent", fidStr);
    }

    /**
     * Left empty: this handler receives its diff already computed through saveLogDiff, so nothing
     * is derived from pre/after images here.
     */
    @Override
    @Deprecated
    public void genLogDiff(Long fid, String preImage, String afterImage) {
    }

    /**
     * Entry point for one log id. The keys of the uncompressed JSON object drive everything below:
     * langStr, influenUserIdSet, baseInfoDB_pre/after, and a del/add/update list per category.
     * Detail rows are written first; only when something changed are influenced users, influenced
     * entities and the success status recorded, and permChangedExt runs last.
     */
    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        try {
            // The uncompressed text is kept in a local because it is parsed here and also handed
            // unchanged to permChangedExt at the end.
            String uncompress = StrUtil.uncompress(diffContent);
            ObjectMapper mapper = new ObjectMapper();
            // Parsed as an untyped map, so nested values are plain maps and lists; each consumer
            // later turns its entry into a concrete type by writing it back to JSON and reading it
            // with a typed reader.
            Map<String, Object> diffMap = mapper.readValue(uncompress, Map.class);
            // Filled only by saveDiffDetail_funcPerm, which adds the entity number of each
            // function-permission row it inserts; read again after the detail writers return.
            Set<String> influenceEntNumSet = new HashSet<>(8);
            boolean existsDiff = saveDiffDetailDirect(fid, diffMap, influenceEntNumSet);
            // False both when no category changed and when no log row exists for fid; either way
            // the log id is deleted and the method returns without saving users, entities or a
            // status.
            if (!existsDiff) {//无变动的删除这条log
                PermLogService.del(Sets.newHashSet(fid));
                return;
            }
            // The same language string is used by saveDiffDetailDirect for entity names; here it
            // selects the language of the user records looked up below.
            String langStr = (String)diffMap.get("langStr");
            ObjectMapper influenUserIdSetMapper = new ObjectMapper();
            // Round-tripping through JSON turns the raw list into List<String>; when the key is
            // absent, Jackson writes JSON null and reads it back as null, which the next line
            // handles.
            List<String> influenUserIdSet = influenUserIdSetMapper.readValue(influenUserIdSetMapper.writeValueAsString(diffMap.get("influenUserIdSet")),
                        influenUserIdSetMapper.getTypeFactory().constructParametricType(List.class, String.class));
            // IDs arrive as strings and are parsed with Long.valueOf; for example
            // ["1001","1002","1001"] becomes {1001L, 1002L}, the duplicate collapsing in the set.
            // A non-numeric entry throws NumberFormatException, caught below and stored as the
            // status. An absent or empty list yields the raw empty set.
            Set<Long> influenUser = null != influenUserIdSet && !influenUserIdSet.isEmpty() ? 
                    influenUserIdSet.stream().map(Long::valueOf).collect(Collectors.toSet()) : Collections.EMPTY_SET;
            // Resolves the influenced users in the log's language; the resulting list is what
            // saveInfluenceUser receives together with fid.
            List<User> userList = UserHelper.getUserListBySet(influenUser, langStr);
            //保存影响用户
            saveInfluenceUser(fid,userList);
            //保存影响实体
            PermLogService.saveInfluenceEnt(fid, influenceEntNumSet);
            //修改日志状态
            GenDiffService.updateHasGenDiff(fid, "success");
            // Runs after the status has already been set to success; if it throws, the catch below
            // overwrites that status with the exception message, so a lasting success status means
            // this call completed too.
            permChangedExt("perm_admingroup", uncompress, fid);
        }catch(Exception e) {
            // Errors are not rethrown, so the caller always sees a normal return; a failure shows
            // only in this warning and in the status written next.
            log.warn("AdminGroupPermSaveLogDiffHandler.saveLogDiff error", e);
            // The exception message replaces "success" as the stored status; getMessage can return
            // null for exceptions built without a message. Detail rows inserted before the failure
            // are not removed here.
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
        
    }
    
    

    /**
     * 根据diff保存各明细表，返回是否存在变动
     */
    private boolean saveDiffDetailDirect(Long fid, Map<String, Object> diffMap, Set<String> influenceEntNumSet) {
        // Loads every lookup map once and passes them to the category writers, so per-row work
        // inside the writers is only map access. Each writer is called unconditionally and its
        // result kept in its own variable before the final OR, so all tables are written even when
        // an earlier category already reported a change; folding the calls into one || expression
        // would skip the writers after the first true.
        try {
            Map<String, String> selectField = new HashMap<>(8);
            selectField.put("fbusi_type", "busi_type");
            // Reads one column of the log row for fid; only whether any result came back is used,
            // as a check that the log row exists.
            Map<String, String> results = PermLogService.selectSingleFromPermLog(selectField, fid);
            // Missing log row is reported as no change, which makes saveLogDiff delete the log id
            // and stop without writing any detail rows.
            if(null == results || results.isEmpty()) {
                return false;
            }
            String langStr = (String)diffMap.get("langStr");
            // Keyed by app id, each value carrying bizcloud.id and bizcloud.name; read by both the
            // function-permission and the app writers.
            Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
            Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
            // Entity names in the log's language, keyed by entity number, since the
            // function-permission writer looks them up with getEntNum.
            Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
            Map<String, String> allPermitemMap = PermItemHelper.getAllPermItemIdNameMap();
            // Shared by the business-unit and controlled-org writers, which both look up org
            // number and name by org id.
            Map<Long, Org> orgMap = OrgHelper.getAllOrgMap();
            
            ObjectMapper baseInfoDB_preMapper = new ObjectMapper();
            // Converts the raw pre-image map into an AdmGroup through a JSON round trip; a missing
            // key yields null for that side instead of failing.
            AdmGroup baseInfoDB_pre = baseInfoDB_preMapper.readValue(baseInfoDB_preMapper.writeValueAsString(diffMap.get("baseInfoDB_pre")), AdmGroup.class);
            ObjectMapper baseInfoDB_afterMapper = new ObjectMapper();
            AdmGroup baseInfoDB_after = baseInfoDB_afterMapper.readValue(baseInfoDB_afterMapper.writeValueAsString(diffMap.get("baseInfoDB_after")), AdmGroup.class);
            //基础信息
            boolean baseInfoDiff = saveDiffDetail_baseInfo(baseInfoDB_pre, baseInfoDB_after);
            //保存功能权限
            boolean funpermDiff = saveDiffDetail_funcPerm(fid, diffMap, allCloudMap, allAppIdNameMap, entityNameMap, allPermitemMap, influenceEntNumSet);
            //保存业务单元
            boolean bizunitDiff = saveDiffDetail_busiUnit(fid, diffMap, orgMap);
            //保存管控组织
            boolean orgDiff = saveDiffDetail_admOrg(fid, diffMap, orgMap);
            //管控组织追加用户
            boolean orgadduserDiff = saveDiffDetail_admOrgUser(fid, diffMap, langStr);
            //保存生效应用
            boolean appDiff = saveDiffDetail_app(fid, diffMap, allCloudMap, allAppIdNameMap, influenceEntNumSet);
            //任意一个有变动都需要创建log实体信息
            return baseInfoDiff || funpermDiff || bizunitDiff || orgDiff || orgadduserDiff || appDiff;
        }catch(Exception ex) {
            // Any failure, from a lookup or a writer, is logged here a second time when it came
            // from a writer, then wrapped into KDBizException with error code "0" and the caught
            // message; saveLogDiff catches it and stores that message as status.
            log.warn("AdminGroupPermSaveLogDiffHandler.saveDiffDetailDirect error,", ex);
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }
    
    /**
     * 基础配置
     */
    private boolean saveDiffDetail_baseInfo(AdmGroup baseInfoDB_pre, AdmGroup baseInfoDB_after) {
        // Relies on AdmGroup's equals: two nulls count as equal, while null against a non-null
        // counts as a change. A base-info change alone keeps the log alive in saveLogDiff even
        // though no detail row is written for it.
        if(Objects.equals(baseInfoDB_pre, baseInfoDB_after)){
            return false;
        }
        return true;
    }
    
    /**
     * 生效应用
     */
    private boolean saveDiffDetail_app(Long fid, Map<String, Object> diffMap,
            Map<String, DynamicObject> allCloudMap, Map<String, String> allAppIdNameMap, Set<String> influenceEntNumSet){
        // Builds one LogApp per entry of delAdmGrpApp, addAdmGrpApp and updateAdmGrpApp, in that
        // order, and inserts them into t_perm_log_diff_app under fid. Returns false and issues no
        // statement when all three lists are empty or absent; returns true after a successful
        // insert.
        try {
            List<LogApp> list = new ArrayList<>(10);
            
            ObjectMapper delMapper = new ObjectMapper();
            List<AdmGrpApp> delList = delMapper.readValue(delMapper.writeValueAsString(diffMap.get("delAdmGrpApp")),
                    delMapper.getTypeFactory().constructParametricType(List.class, AdmGrpApp.class));
            // A missing key round-trips to null; swapping in an empty list keeps the later size
            // and stream steps away from null.
            delList = null == delList ? new ArrayList<>(0) : delList;
            ObjectMapper addMapper = new ObjectMapper();
            List<AdmGrpApp> addList = addMapper.readValue(addMapper.writeValueAsString(diffMap.get("addAdmGrpApp")),
                    addMapper.getTypeFactory().constructParametricType(List.class, AdmGrpApp.class));
            addList = null == addList ? new ArrayList<>(0) : addList;
            ObjectMapper updateMapper = new ObjectMapper();
            List<AdmGrpApp> updateList = updateMapper.readValue(updateMapper.writeValueAsString(diffMap.get("updateAdmGrpApp")),
                    updateMapper.getTypeFactory().constructParametricType(List.class, AdmGrpApp.class));
            updateList = null == updateList ? new ArrayList<>(0) : updateList;
            // Localized texts for the three change kinds; each is stored as the item's change-type
            // description and also used as the prefix of opDesc.
            final String delDescConst = ConstantsHelper.getDel();
            final String addDescConst = ConstantsHelper.getAdd();
            final String updateDescConst = ConstantsHelper.getUpdate();
            //数据变动类型
            final EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            final EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            final EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            // Suffix for opDesc; e.g. the delete text followed by this range text forms the op
            // description of a removed app, and the add text followed by it that of an added one.
            String rangeDesc = ConstantsHelper.getAppRange();
            // Gathers every app id seen in the three lists so app numbers can be fetched in one
            // call after the loops rather than per row.
            Set<String> appIdSet = new HashSet<>(8);
            //删除的
            if(CollectionUtils.isNotEmpty(delList)) {
                delList.stream().forEach(x ->{
                    String cloudId = "";
                    String cloudName = "";
                    String appIdValue = x.getAppId();
                    // An app id with no entry in allCloudMap keeps empty cloud id and name instead
                    // of null.
                    DynamicObject cloudObj = allCloudMap.get(appIdValue);
                    if(null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    LogApp logItem = new LogApp();
                    logItem.setCloudId(cloudId);
                    logItem.setCloudName(cloudName);
                    logItem.setAppId(appIdValue);
                    appIdSet.add(appIdValue);
                    // Null when the app id has no name entry; the insert step passes it through
                    // StrUtil.nullAbleStr before binding.
                    logItem.setAppName(allAppIdNameMap.get(appIdValue));
                    logItem.setDataChangeType(delDCTEnum);
                    logItem.setDataChangeTypeDesc(delDescConst);
                    logItem.setOpDesc(delDescConst + rangeDesc);
                    list.add(logItem);
                    
                });
            }
            //新增的
            if(CollectionUtils.isNotEmpty(addList)) {
                addList.stream().forEach(x ->{
                    String cloudId = "";
                    String cloudName = "";
                    String appIdValue = x.getAppId();
                    DynamicObject cloudObj = allCloudMap.get(appIdValue);
                    if(null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    LogApp logItem = new LogApp();
                    logItem.setCloudId(cloudId);
                    logItem.setCloudName(cloudName);
                    logItem.setAppId(appIdValue);
                    appIdSet.add(appIdValue);
                    logItem.setAppName(allAppIdNameMap.get(appIdValue));
                    logItem.setDataChangeType(addDCTEnum);
                    logItem.setDataChangeTypeDesc(addDescConst);
                    logItem.setOpDesc(addDescConst + rangeDesc);
                    list.add(logItem);
                });
            }
            //修改的
            if(CollectionUtils.isNotEmpty(updateList)) {
                updateList.stream().forEach(x ->{
                    String cloudId = "";
                    String cloudName = "";
                    String appIdValue = x.getAppId();
                    DynamicObject cloudObj = allCloudMap.get(appIdValue);
                    if(null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    LogApp logItem = new LogApp();
                    logItem.setCloudId(cloudId);
                    logItem.setCloudName(cloudName);
                    logItem.setAppId(appIdValue);
                    appIdSet.add(appIdValue);
                    logItem.setAppName(allAppIdNameMap.get(appIdValue));
                    logItem.setDataChangeType(updateDCTEnum);
                    logItem.setDataChangeTypeDesc(updateDescConst);
                    logItem.setOpDesc(updateDescConst + rangeDesc);
                    list.add(logItem);
                });
            }
            // An empty list means this category did not change; returning here skips the
            // app-number lookup and the insert.
            if(null == list || list.isEmpty()) {
                return false;
            }
            // Resolves app numbers for the ids gathered above; an id with no entry passes null
            // into StrUtil.nullAbleStr, which fills fapp_num.
            Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_app");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)")
            .append(" values(?,?,?,?,?,?,?,?,?,?,?)");
            int size = list.size();
            // One generated id per row, matched by index; e.g. two deletions and one addition give
            // size 3, ids[0] and ids[1] go to the deleted apps and ids[2] to the added one,
            // following the order the list was built in.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            // One timestamp shared by every row of this batch, so all app rows of one save carry
            // the same fcreate_time.
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for(int i = 0; i < size; i++){
                LogApp one = list.get(i);
                String appId = StrUtil.nullAbleStr(one.getAppId());
                // Values must stay in the order of the eleven columns above. The last two both
                // come from getType(): fdatachange_type gets the code, and fdatachange_type_desc
                // gets the same code as text, not the localized text held on the item.
                obj = new Object[] {
                        ids[i],
                        fid,
                        StrUtil.nullAbleStr(one.getCloudId()),
                        StrUtil.nullAbleStr(one.getCloudName()),
                        appId,
                        StrUtil.nullAbleStr(appIdOriNumMap.get(appId)),
                        StrUtil.nullAbleStr(one.getAppName()),
                        StrUtil.nullAbleStr(one.getOpDesc()),
                        curTime,
                        one.getDataChangeType().getType(),
                        String.valueOf(one.getDataChangeType().getType())};
                    paramList.add(obj);
            }
            // Writes the rows on the log database route, passing 5000 and true through to
            // SqlUtil.syncInsert; any failure propagates to the catch below.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return true;
        }catch(Exception e) {
            // Logged and wrapped with error code "0"; saveDiffDetailDirect catches the wrapped
            // exception, logs it again and wraps it once more.
            log.warn("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_app error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
    
    /**
     * 管控组织下追加用户
     */
    private boolean saveDiffDetail_admOrgUser(Long fid, Map<String, Object> diffMap, String langStr) {
        // Same pattern for users added under controlled orgs: delAdmGrpOrgAddUser,
        // addAdmGrpOrgAddUser and updateAdmGrpOrgAddUser become LogAdmOrgUser rows with user
        // details, inserted into t_perm_log_diff_admorgusr. Returns false and writes nothing when
        // all three lists are empty or absent.
        try {
            List<LogAdmOrgUser> list = new ArrayList<>(10);
            ObjectMapper delMapper = new ObjectMapper();
            List<AdmGrpOrgAddUser> delList = delMapper.readValue(delMapper.writeValueAsString(diffMap.get("delAdmGrpOrgAddUser")), 
                    delMapper.getTypeFactory().constructParametricType(List.class, AdmGrpOrgAddUser.class));
            // A missing key becomes an empty list here, so the id-collecting streams below never
            // run on null.
            delList = null == delList ? new ArrayList<>(0) : delList;
            ObjectMapper addMapper = new ObjectMapper();
            List<AdmGrpOrgAddUser> addList = addMapper.readValue(addMapper.writeValueAsString(diffMap.get("addAdmGrpOrgAddUser")), 
                    addMapper.getTypeFactory().constructParametricType(List.class, AdmGrpOrgAddUser.class));
            addList = null == addList ? new ArrayList<>(0) : addList;
            ObjectMapper updateMapper = new ObjectMapper();
            List<AdmGrpOrgAddUser> updateList = updateMapper.readValue(updateMapper.writeValueAsString(diffMap.get("updateAdmGrpOrgAddUser")), 
                    updateMapper.getTypeFactory().constructParametricType(List.class, AdmGrpOrgAddUser.class));
            updateList = null == updateList ? new ArrayList<>(0) : updateList;
            
            // User ids from all three lists are merged into one set so details are fetched with a
            // single lookup; a user present in several lists is fetched once but still produces
            // one row per list entry.
            Set<Long> userIdSet = new HashSet<>(8);
            userIdSet.addAll(delList.stream().map(AdmGrpOrgAddUser::getUserId).collect(Collectors.toSet()));
            userIdSet.addAll(addList.stream().map(AdmGrpOrgAddUser::getUserId).collect(Collectors.toSet()));
            userIdSet.addAll(updateList.stream().map(AdmGrpOrgAddUser::getUserId).collect(Collectors.toSet()));
            // Details in the log's language, keyed by user id; ids with no record are simply
            // absent from the map.
            Map<Long, User> userInfoMapByIds = UserHelper.getUserInfoMapByIds(userIdSet, langStr);
            
            final String delDescConst = ConstantsHelper.getDel();
            final String addDescConst = ConstantsHelper.getAdd();
            final String updateDescConst = ConstantsHelper.getUpdate();
            //数据变动类型
            final EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            final EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            final EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            // Range text used as the opDesc suffix for every row of this category.
            String rangeDesc = ConstantsHelper.getGoverOrgRangeAddUser();
            //删除的
            if(CollectionUtils.isNotEmpty(delList)) {
                delList.stream().forEach(x ->{
                    LogAdmOrgUser logItem = new LogAdmOrgUser();
                    Long userId = x.getUserId();
                    logItem.setUserId(userId);
                    // A user id without a record leaves name, number, phone and email unset; the
                    // row is still written with the id itself.
                    User user = userInfoMapByIds.get(userId);
                    if(null != user) {
                        logItem.setTrueName(user.getFtruename());
                        // Both number and user name are taken from getFusername, so fnumber and
                        // fuser_name end up holding the same value.
                        logItem.setUserNumber(user.getFusername());
                        logItem.setUserName(user.getFusername());
                        logItem.setPhone(user.getFphone());
                        logItem.setEmail(user.getFemail());
                    }
                    logItem.setDataChangeType(delDCTEnum);
                    logItem.setDataChangeTypeDesc(delDescConst);
                    logItem.setOpDesc(delDescConst + rangeDesc);
                    list.add(logItem);
                    
                });
            }
            //新增的
            if(CollectionUtils.isNotEmpty(addList)) {
                addList.stream().forEach(x ->{
                    LogAdmOrgUser logItem = new LogAdmOrgUser();
                    Long userId = x.getUserId();
                    logItem.setUserId(userId);
                    User user = userInfoMapByIds.get(userId);
                    if(null != user) {
                        logItem.setTrueName(user.getFtruename());
                        logItem.setUserNumber(user.getFusername());
                        logItem.setUserName(user.getFusername());
                        logItem.setPhone(user.getFphone());
                        logItem.setEmail(user.getFemail());
                    }
                    logItem.setDataChangeType(addDCTEnum);
                    logItem.setDataChangeTypeDesc(addDescConst);
                    logItem.setOpDesc(addDescConst + rangeDesc);
                    list.add(logItem);
                });
            }
            //修改的
            if(CollectionUtils.isNotEmpty(updateList)) {
                updateList.stream().forEach(x ->{
                    LogAdmOrgUser logItem = new LogAdmOrgUser();
                    Long userId = x.getUserId();
                    logItem.setUserId(userId);
                    User user = userInfoMapByIds.get(userId);
                    if(null != user) {
                        logItem.setTrueName(user.getFtruename());
                        logItem.setUserNumber(user.getFusername());
                        logItem.setUserName(user.getFusername());
                        logItem.setPhone(user.getFphone());
                        logItem.setEmail(user.getFemail());
                    }
                    logItem.setDataChangeType(updateDCTEnum);
                    logItem.setDataChangeTypeDesc(updateDescConst);
                    logItem.setOpDesc(updateDescConst + rangeDesc);
                    list.add(logItem);
                });
            }
            // No entries in any list: nothing changed in this category, so no insert is issued.
            if(null == list || list.isEmpty()) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_admorgusr");
            sb.append("(fid, fperm_logid, fuser_id, fname, fnumber, fuser_name, fphone, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)")
            .append(" values(?,?,?,?,?,?,?,?,?,?,?)");
            int size = list.size();
            // One generated id per row, in list order: deletions first, then additions, then
            // updates.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for(int i = 0; i < size; i++){
                LogAdmOrgUser one = list.get(i);
                // Each text field goes through StrUtil.nullAbleStr before binding, which covers
                // users whose details were not found above.
                String trueName = StrUtil.nullAbleStr(one.getTrueName());
                String userNumber = StrUtil.nullAbleStr(one.getUserNumber());
                String userName = StrUtil.nullAbleStr(one.getUserName());
                String phone = StrUtil.nullAbleStr(one.getPhone());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                // Order matches the eleven columns: the true name fills fname, then number, user
                // name and phone; email is not among the bound values.
                obj = new Object[] {
                        ids[i],
                        fid,
                        one.getUserId(),
                        trueName,
                        userNumber,
                        userName,
                        phone,
                        opDesc,
                        curTime,
                        one.getDataChangeType().getType(),
                        String.valueOf(one.getDataChangeType().getType())};
                    paramList.add(obj);
            }
            // Inserts on the log route with the same arguments as the other writers; a failure
            // reaches the catch below.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return true;
        }catch(Exception e) {
            log.warn("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_admOrgUser error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
    
    /**
     * 管控组织
     */
    private boolean saveDiffDetail_admOrg(Long fid, Map<String, Object> diffMap, Map<Long, Org> orgMap) {
        // Same pattern for controlled orgs: delAdmGrpOrg, addAdmGrpOrg and updateAdmGrpOrg become
        // LogAdmOrg rows keyed by org id, with number and name taken from orgMap, inserted into
        // t_perm_log_diff_admorg. Returns false and writes nothing when all three lists are empty
        // or absent.
        try {
            List<LogAdmOrg> list = new ArrayList<>(10);
            ObjectMapper delMapper = new ObjectMapper();
            List<AdmGrpOrg> delList = delMapper.readValue(delMapper.writeValueAsString(diffMap.get("delAdmGrpOrg")),
                    delMapper.getTypeFactory().constructParametricType(List.class, AdmGrpOrg.class));
            // A missing key becomes an empty list so the emptiness checks below behave the same as
            // for an empty JSON array.
            delList = null == delList ? new ArrayList<>(0) : delList;
            ObjectMapper addMapper = new ObjectMapper();
            List<AdmGrpOrg> addList = addMapper.readValue(addMapper.writeValueAsString(diffMap.get("addAdmGrpOrg")),
                    addMapper.getTypeFactory().constructParametricType(List.class, AdmGrpOrg.class));
            addList = null == addList ? new ArrayList<>(0) : addList;
            ObjectMapper updateMapper = new ObjectMapper();
            List<AdmGrpOrg> updateList = updateMapper.readValue(updateMapper.writeValueAsString(diffMap.get("updateAdmGrpOrg")),
                    updateMapper.getTypeFactory().constructParametricType(List.class, AdmGrpOrg.class));
            updateList = null == updateList ? new ArrayList<>(0) : updateList;
            final String delDescConst = ConstantsHelper.getDel();
            final String addDescConst = ConstantsHelper.getAdd();
            final String updateDescConst = ConstantsHelper.getUpdate();
            //数据变动类型
            final EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            final EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            final EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            String rangeDesc = ConstantsHelper.getOrgRange();
            //删除的
            if(CollectionUtils.isNotEmpty(delList)) {
                delList.stream().forEach(x ->{
                    String admOrgNumberValue = "";
                    String admOrgNameValue = "";
                    Long orgId = x.getOrgId();
                    // An org missing from orgMap keeps empty number and name; its id is still
                    // recorded so the change is not lost.
                    Org org = orgMap.get(orgId);
                    if(null != org) {
                        admOrgNumberValue = org.getOrgNumber();
                        admOrgNameValue = org.getOrgName();
                    }
                    // The constructor takes the id, number and name in that order; change type and
                    // op text are set afterwards.
                    LogAdmOrg logItem = new LogAdmOrg(orgId, admOrgNumberValue, admOrgNameValue);
                    logItem.setDataChangeType(delDCTEnum);
                    logItem.setDataChangeTypeDesc(delDescConst);
                    logItem.setOpDesc(delDescConst + rangeDesc);
                    list.add(logItem);
                });
            }
            //新增的
            if(CollectionUtils.isNotEmpty(addList)) {
                addList.stream().forEach(x ->{
                    String admOrgNumberValue = "";
                    String admOrgNameValue = "";
                    Long orgId = x.getOrgId();
                    Org org = orgMap.get(orgId);
                    if(null != org) {
                        admOrgNumberValue = org.getOrgNumber();
                        admOrgNameValue = org.getOrgName();
                    }
                    LogAdmOrg logItem = new LogAdmOrg(orgId, admOrgNumberValue, admOrgNameValue);
                    logItem.setDataChangeType(addDCTEnum);
                    logItem.setDataChangeTypeDesc(addDescConst);
                    logItem.setOpDesc(addDescConst + rangeDesc);
                    list.add(logItem);
                });
            }
            //修改的
            if(CollectionUtils.isNotEmpty(updateList)) {
                updateList.stream().forEach(x ->{
                    String admOrgNumberValue = "";
                    String admOrgNameValue = "";
                    Long orgId = x.getOrgId();
                    Org org = orgMap.get(orgId);
                    if(null != org) {
                        admOrgNumberValue = org.getOrgNumber();
                        admOrgNameValue = org.getOrgName();
                    }
                    LogAdmOrg logItem = new LogAdmOrg(orgId, admOrgNumberValue, admOrgNameValue);
                    logItem.setDataChangeType(updateDCTEnum);
                    logItem.setDataChangeTypeDesc(updateDescConst);
                    logItem.setOpDesc(updateDescConst + rangeDesc);
                    list.add(logItem);
                });
            }
            // An empty list means the controlled orgs did not change; no statement is issued.
            if(null == list || list.isEmpty()) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_admorg");
            sb.append("(fid, fperm_logid, fadmorg_id, fadmorg_number, fadmorg_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)")
            .append(" values(?,?,?,?,?,?,?,?,?)");
            int size = list.size();
            // Ids are consumed by index in list order, so deleted orgs receive the first ids of
            // the batch.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for(int i = 0; i < size; i++){
                LogAdmOrg one = list.get(i);
                String admOrgNumber = StrUtil.nullAbleStr(one.getAdmOrgNumber());
                String admOrgName = StrUtil.nullAbleStr(one.getAdmOrgName());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                // Nine values for the nine columns; the type code is bound twice, as number and as
                // text.
                obj = new Object[] {
                        ids[i],
                        fid,
                        one.getAdmOrgId(),
                        admOrgNumber,
                        admOrgName,
                        opDesc,
                        curTime,
                        one.getDataChangeType().getType(),
                        String.valueOf(one.getDataChangeType().getType())};
                    paramList.add(obj);
            }
            // The batch-size argument is the PermHelperConst constant here, where the other
            // writers pass the literal.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            // Boolean.TRUE unboxes to true for the primitive return type.
            return Boolean.TRUE;
        }catch(Exception e) {
            log.warn("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_admOrg error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
    
    /**
     * 业务单元
     */
    private boolean saveDiffDetail_busiUnit(Long fid, Map<String, Object> diffMap, Map<Long, Org> orgMap) {
        // Same pattern for business units: delAdmGrpBizUnit, addAdmGrpBizUnit and
        // updateAdmGrpBizUnit become LogBusiUnit rows keyed by org id, with number and name from
        // orgMap, inserted into t_perm_log_diff_busiunit. Returns false and writes nothing when
        // all three lists are empty or absent.
        try {
            List<LogBusiUnit> list = new ArrayList<>(10);
            ObjectMapper delMapper = new ObjectMapper();
            List<AdmGrpBizUnit> delList = delMapper.readValue(delMapper.writeValueAsString(diffMap.get("delAdmGrpBizUnit")),
                    delMapper.getTypeFactory().constructParametricType(List.class, AdmGrpBizUnit.class));
            // A missing key becomes an empty list, keeping the stream steps below free of null.
            delList = null == delList ? new ArrayList<>(0) : delList;
            ObjectMapper addMapper = new ObjectMapper();
            List<AdmGrpBizUnit> addList = addMapper.readValue(addMapper.writeValueAsString(diffMap.get("addAdmGrpBizUnit")), 
                    addMapper.getTypeFactory().constructParametricType(List.class, AdmGrpBizUnit.class));
            addList = null == addList ? new ArrayList<>(0) : addList;
            ObjectMapper updateMapper = new ObjectMapper();
            List<AdmGrpBizUnit> updateList = updateMapper.readValue(updateMapper.writeValueAsString(diffMap.get("updateAdmGrpBizUnit")), 
                    updateMapper.getTypeFactory().constructParametricType(List.class, AdmGrpBizUnit.class));
            updateList = null == updateList ? new ArrayList<>(0) : updateList;
            final String delDescConst = ConstantsHelper.getDel();
            final String addDescConst = ConstantsHelper.getAdd();
            final String updateDescConst = ConstantsHelper.getUpdate();
            //数据变动类型
            final EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            final EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            final EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            String rangeDesc = ConstantsHelper.getBusiUnitRange();
            //删除的
            if(CollectionUtils.isNotEmpty(delList)) {
                delList.stream().forEach(x ->{
                    String busiUnitNumberValue = "";
                    String busiUnitNameValue = "";
                    Long orgId = x.getOrgId();
                    // Business units are looked up in the same org map as controlled orgs; a
                    // missing org keeps empty number and name.
                    Org org = orgMap.get(orgId);
                    if(null != org) {
                        busiUnitNumberValue = org.getOrgNumber();
                        busiUnitNameValue = org.getOrgName();
                    }
                    LogBusiUnit logItem = new LogBusiUnit(orgId, busiUnitNumberValue, busiUnitNameValue);
                    logItem.setDataChangeType(delDCTEnum);
                    logItem.setDataChangeTypeDesc(delDescConst);
                    logItem.setOpDesc(delDescConst + rangeDesc);
                    list.add(logItem);
                });
            }
            //新增的
            if(CollectionUtils.isNotEmpty(addList)) {
                addList.stream().forEach(x ->{
                    String busiUnitNumberValue = "";
                    String busiUnitNameValue = "";
                    Long orgId = x.getOrgId();
                    Org org = orgMap.get(orgId);
                    if(null != org) {
                        busiUnitNumberValue = org.getOrgNumber();
                        busiUnitNameValue = org.getOrgName();
                    }
                    LogBusiUnit logItem = new LogBusiUnit(orgId, busiUnitNumberValue, busiUnitNameValue);
                    logItem.setDataChangeType(addDCTEnum);
                    logItem.setDataChangeTypeDesc(addDescConst);
                    logItem.setOpDesc(addDescConst + rangeDesc);
                    list.add(logItem);
                });
            }
            //修改的
            if(CollectionUtils.isNotEmpty(updateList)) {
                updateList.stream().forEach(x ->{
                    String busiUnitNumberValue = "";
                    String busiUnitNameValue = "";
                    Long orgId = x.getOrgId();
                    Org org = orgMap.get(orgId);
                    if(null != org) {
                        busiUnitNumberValue = org.getOrgNumber();
                        busiUnitNameValue = org.getOrgName();
                    }
                    LogBusiUnit logItem = new LogBusiUnit(orgId, busiUnitNumberValue, busiUnitNameValue);
                    logItem.setDataChangeType(updateDCTEnum);
                    logItem.setDataChangeTypeDesc(updateDescConst);
                    logItem.setOpDesc(updateDescConst + rangeDesc);
                    list.add(logItem);
                });
            }
            // Nothing to record for business units; returns without touching the database.
            if(null == list || list.isEmpty()) {
                return false;
            }
            //入库
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_busiunit");
            sb.append("(fid, fperm_logid, fbusiunit_id, fbusiunit_number, fbusiunit_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)")
            .append(" values(?,?,?,?,?,?,?,?,?)");
            int size = list.size();
            // One id per row, in the order deletions, additions, updates.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for(int i = 0; i < size; i++){
                LogBusiUnit one = list.get(i);
                String busiUnitNumber = StrUtil.nullAbleStr(one.getBusiUnitNumber());
                String busiUnitName = StrUtil.nullAbleStr(one.getBusiUnitName());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                // Nine values for the nine columns, with the same timestamp for the whole batch.
                obj = new Object[] {
                        ids[i],
                        fid,
                        one.getBusiUnitId(),
                        busiUnitNumber,
                        busiUnitName,
                        opDesc,
                        curTime,
                        one.getDataChangeType().getType(),
                        String.valueOf(one.getDataChangeType().getType())};
                    paramList.add(obj);
            }
            // Inserted on the log route; on failure the catch below logs, wraps and rethrows.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return true;
        }catch(Exception e) {
            log.warn("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_busiUnit error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
    
    
    /**
     * 功能权限
     */
    private boolean saveDiffDetail_funcPerm(Long fid, Map<String, Object> diffMap, 
            Map<String, DynamicObject> allCloudMap, Map<String, String> allAppIdNameMap, 
            Map<String, String> entityNameMap, Map<String, String> allPermitemMap,
            Set<String> influenceEntNumSet){
        // Each entry names an app, an entity number and a permission item; display names come from
        // the lookup maps, falling back to the numbers carried on the entry. Rows go into
        // t_perm_log_diff_funcperm, and this writer is the one that fills influenceEntNumSet,
        // which saveLogDiff later saves as influenced entities. Returns false when all three lists
        // are empty or absent.
        try {
            List<LogFuncPerm> list = new ArrayList<>(10);
            ObjectMapper delMapper = new ObjectMapper();
            List<AdmGrpFunperm> delList = delMapper.readValue(delMapper.writeValueAsString(diffMap.get("delAdmGrpFunperm")), 
                    delMapper.getTypeFactory().constructParametricType(List.class, AdmGrpFunperm.class));
            // A missing key becomes an empty list so deletions, additions and updates can be
            // handled uniformly.
            delList = null == delList ? new ArrayList<>(0) : delList;
            ObjectMapper addMapper = new ObjectMapper();
            List<AdmGrpFunperm> addList = addMapper.readValue(addMapper.writeValueAsString(diffMap.get("addAdmGrpFunperm")), 
                    addMapper.getTypeFactory().constructParametricType(List.class, AdmGrpFunperm.class));
            addList = null == addList ? new ArrayList<>(0) : addList;
            ObjectMapper updateMapper = new ObjectMapper();
            List<AdmGrpFunperm> updateList = updateMapper.readValue(updateMapper.writeValueAsString(diffMap.get("updateAdmGrpFunperm")), 
                    updateMapper.getTypeFactory().constructParametricType(List.class, AdmGrpFunperm.class));
            updateList = null == updateList ? new ArrayList<>(0) : updateList;
            final String delDescConst = ConstantsHelper.getDel();
            final String addDescConst = ConstantsHelper.getAdd();
            final String updateDescConst = ConstantsHelper.getUpdate();
            //数据变动类型
            final EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            final EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            final EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            // Range text used as the opDesc suffix for function-permission rows.
            String rangeDesc = ConstantsHelper.getFuncPerm();
            Set<String> appIdSet = new HashSet<>(8);
            //删除的
            if(CollectionUtils.isNotEmpty(delList)) {
                delList.stream().forEach(x ->{
                    String cloudId = "";
                    String cloudName = "";
                    String appName = "";
                    String entityName = "";
                    String permItemName = "";
                    String appId = x.getAppId();
                    // entityId actually holds the entity number from getEntNum; entityNameMap is
                    // keyed by that number.
                    String entityId = x.getEntNum();
                    String permItemId = x.getPermItemId();
                    DynamicObject cloudObj = allCloudMap.get(appId);
                    if(null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    // When the app id has no name, or an empty one, the app number carried on the
                    // entry is shown instead; e.g. an app missing from allAppIdNameMap is logged
                    // under its number. Entity and permission-item names fall back the same way,
                    // to the entity number and to the item number.
                    appName = StringUtils.isEmpty(allAppIdNameMap.get(appId)) ? x.getAppNum() : allAppIdNameMap.get(appId);
                    entityName = StringUtils.isEmpty(entityNameMap.get(entityId)) ? x.getEntNum() : entityNameMap.get(entityId);
                    permItemName = StringUtils.isEmpty(allPermitemMap.get(permItemId)) ? x.getPermItemNum() : allPermitemMap.get(permItemId);
                    LogFuncPerm logItem = new LogFuncPerm();
                    logItem.setCloudId(cloudId);
                    logItem.setCloudName(cloudName);
                    logItem.setAppId(appId);
                    // Collected for the single app-number lookup done after all three loops.
                    appIdSet.add(appId);
                    logItem.setAppName(appName);
                    logItem.setEntityId(entityId);
                    logItem.setEntityName(entityName);
                    logItem.setPermItemId(permItemId);
                    logItem.setPermItemName(permItemName);
                    logItem.setDataChangeType(delDCTEnum);
                    logItem.setDataChangeTypeDesc(delDescConst);
                    logItem.setOpDesc(delDescConst + rangeDesc);
                    list.add(logItem);
                    
                });
            }
            //新增的
            if(CollectionUtils.isNotEmpty(addList)) {
                addList.stream().forEach(x ->{
                    String cloudId = "";
                    String cloudName = "";
                    String appName = "";
                    String entityName = "";
                    String permItemName = "";
                    String appId = x.getAppId();
                    String entityId = x.getEntNum();
                    String permItemId = x.getPermItemId();
                    DynamicObject cloudObj = allCloudMap.get(appId);
                    if(null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    appName = StringUtils.isEmpty(allAppIdNameMap.get(appId)) ? x.getAppNum() : allAppIdNameMap.get(appId);
                    entityName = StringUtils.isEmpty(entityNameMap.get(entityId)) ? x.getEntNum() : entityNameMap.get(entityId);
                    permItemName = StringUtils.isEmpty(allPermitemMap.get(permItemId)) ? x.getPermItemNum() : allPermitemMap.get(permItemId);
                    LogFuncPerm logItem = new LogFuncPerm();
                    logItem.setCloudId(cloudId);
                    logItem.setCloudName(cloudName);
                    logItem.setAppId(appId);
                    appIdSet.add(appId);
                    logItem.setAppName(appName);
                    logItem.setEntityId(entityId);
                    logItem.setEntityName(entityName);
                    logItem.setPermItemId(permItemId);
                    logItem.setPermItemName(permItemName);
                    logItem.setDataChangeType(addDCTEnum);
                    logItem.setDataChangeTypeDesc(addDescConst);
                    logItem.setOpDesc(addDescConst + rangeDesc);
                    list.add(logItem);
                });
            }
            //修改的
            if(CollectionUtils.isNotEmpty(updateList)) {
                updateList.stream().forEach(x ->{
                    String cloudId = "";
                    String cloudName = "";
                    String appName = "";
                    String entityName = "";
                    String permItemName = "";
                    String appId = x.getAppId();
                    String entityId = x.getEntNum();
                    String permItemId = x.getPermItemId();
                    DynamicObject cloudObj = allCloudMap.get(appId);
                    if(null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    appName = StringUtils.isEmpty(allAppIdNameMap.get(appId)) ? x.getAppNum() : allAppIdNameMap.get(appId);
                    entityName = StringUtils.isEmpty(entityNameMap.get(entityId)) ? x.getEntNum() : entityNameMap.get(entityId);
                    permItemName = StringUtils.isEmpty(allPermitemMap.get(permItemId)) ? x.getPermItemNum() : allPermitemMap.get(permItemId);
                    LogFuncPerm logItem = new LogFuncPerm();
                    logItem.setCloudId(cloudId);
                    logItem.setCloudName(cloudName);
                    logItem.setAppId(appId);
                    appIdSet.add(appId);
                    logItem.setAppName(appName);
                    logItem.setEntityId(entityId);
                    logItem.setEntityName(entityName);
                    logItem.setPermItemId(permItemId);
                    logItem.setPermItemName(permItemName);
                    logItem.setDataChangeType(updateDCTEnum);
                    logItem.setDataChangeTypeDesc(updateDescConst);
                    logItem.setOpDesc(updateDescConst + rangeDesc);
                    list.add(logItem);
                });
            }
            // No function-permission change: returns before the app-number lookup, and adds
            // nothing to influenceEntNumSet.
            if(null == list || list.isEmpty()) {
                return false;
            }
            // fapp_num comes from this map, not from the entry's getAppNum, which only serves as a
            // fallback for the app name.
            Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_funcperm");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)")
            .append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            int size = list.size();
            // One id per row, matched by index to the list order built above.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for(int i = 0; i < size; i++){
                LogFuncPerm one = list.get(i);
                String appIdStr = StrUtil.nullAbleStr(one.getAppId());
                // The entity number is bound as fentity_id and also added to the influenced-entity
                // set below.
                String entNum = StrUtil.nullAbleStr(one.getEntityId());
                String appNum = StrUtil.nullAbleStr(appIdOriNumMap.get(appIdStr));
                // Fifteen values in the order of the fifteen columns; the type code is bound
                // twice, as number and as text.
                obj = new Object[] {
                        ids[i],
                        fid,
                        StrUtil.nullAbleStr(one.getCloudId()),
                        StrUtil.nullAbleStr(one.getCloudName()),
                        appIdStr,
                        appNum,
                        StrUtil.nullAbleStr(one.getAppName()),
                        entNum,
                        StrUtil.nullAbleStr(one.getEntityName()),
                        StrUtil.nullAbleStr(one.getPermItemId()),
                        StrUtil.nullAbleStr(one.getPermItemName()),
                        StrUtil.nullAbleStr(one.getOpDesc()),
                        curTime,
                        one.getDataChangeType().getType(),
                        String.valueOf(one.getDataChangeType().getType())};
                    paramList.add(obj);
                    
                 //收集影响实体编码
                 if(null != influenceEntNumSet) {
                     // Added per row, so an entity touched by several permission items appears
                     // once in the set. Entries are added before the insert runs; if the insert
                     // fails, the exception aborts saveLogDiff before the set is saved.
                     influenceEntNumSet.add(entNum);
                 }
            }
            // Inserted on the log route with the same arguments as the app and business-unit
            // writers.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return true;
        }catch(Exception e) {
            log.warn("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_funcPerm error,", e);
            // Wrapped with error code "0"; saveDiffDetailDirect catches it, so the remaining
            // writers after this one do not run for this log.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
}
