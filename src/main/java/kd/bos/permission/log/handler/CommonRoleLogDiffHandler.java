/*
 * Turns a compressed JSON diff of a common role's permissions into rows in the permission-log
 * child tables, or drops the log when nothing changed. saveLogDiff decompresses and parses the
 * diff. saveDiffDetail then reads each section (base info, function permissions, field
 * permissions, field permission schemes, data rules, data rule properties and admin groups) into
 * typed lists. Each list goes to a saveDiffDetail_* method that resolves display names from lookup
 * maps loaded once and batch-inserts rows into the log database. The sections share a set of
 * affected entity numbers, which is filled as rows are built and saved only after all sections
 * have run; section failures are rethrown as KDBizException so saveLogDiff can record the message
 * as the diff-generation status.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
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
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.LogFieldPerm;
import kd.bos.permission.log.model.LogFuncPerm;
import kd.bos.permission.log.model.LogNewDataRule;
import kd.bos.permission.log.model.LogNewDataRuleProp;
import kd.bos.permission.log.model.common.App;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 通用角色差异日志处理器，处理功能权限、字段权限、数据规则及管理员组等差异
 */
public class CommonRoleLogDiffHandler implements PermLogDiffHandler{
    /**
     * Shared logger. Every catch block in this class writes a warning with the exception, then
     * either records the failure status or rethrows.
     */
    private static final Log log = LogFactory.getLog(CommonRoleLogDiffHandler.class);

    /**
     * Removes every child row tied to the log ids in fidStr. That covers the five diff tables this
     * class inserts into directly, the function-permission diff table, and the affected-user and
     * affected-entity tables. If saveLogDiff starts writing to another table, that table must be
     * added here too, or its rows will outlive the log they belong to.
     */
    @Override
    // 删除日志对应的子表数据
    public void delChildTab(String fidStr) {
        // 功能
        PermLogService.delChildTab("t_perm_log_diff_funcperm", fidStr);
        // 字段
        PermLogService.delChildTab("t_perm_log_diff_fps", fidStr);
        // Field permission changes use two tables: t_perm_log_diff_fps holds scheme-level rows
        // written by saveDiffDetail_fps, and t_perm_log_diff_fieldperm holds individual field rows
        // written by saveDiffDetail_fieldPerm.
        PermLogService.delChildTab("t_perm_log_diff_fieldperm", fidStr);
        // 数据规则
        PermLogService.delChildTab("t_perm_log_diff_newdr", fidStr);
        // Rule-level rows and property-level rows of data rules live in separate tables, matching
        // saveDiffDetail_DR and saveDiffDetail_DRProp.
        PermLogService.delChildTab("t_perm_log_diff_newdrprop", fidStr);
        // 管理员组
        PermLogService.delChildTab("t_perm_log_diff_roleadmgr", fidStr);
        // 影响用户
        PermLogService.delChildTab("t_perm_log_user", fidStr);
        // 影响实体
        PermLogService.delChildTab("t_perm_log_ent", fidStr);
    }


    /**
     * preImage and afterImage are never read here. For this handler all parsing and storage
     * happens in saveLogDiff, which receives an already built diffContent.
     */
    @Override
    public void genLogDiff(Long fid,String preImage,String afterImage) {
        // 此处理器不在此生成差异
    }



    /**
     * Order matters here. Detail rows are written first, because saveDiffDetail both fills
     * influenceEntNumSet and decides whether the log survives. Only after that are affected users
     * and entities saved, the status set to success, and the change announced. Any exception lands
     * in the catch, including the KDBizException thrown by saveDiffDetail, and the catch stores
     * the exception message as the status instead of success.
     */
    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        // 保存差异日志
        try{
            // The decompressed JSON string is kept in a variable because it is parsed here and
            // also passed unchanged to permChangedExt at the end.
            String uncompressDiffDetailMap = StrUtil.uncompress(diffContent);
            // 先保存差异主要信息和详细信息
            ObjectMapper diffDetailMapper = new ObjectMapper();
            // Read as an untyped map, so nested sections come back as plain maps and lists. Each
            // section is later turned back into JSON and read into its own type.
            Map<String, Object> diffMap = diffDetailMapper.readValue(uncompressDiffDetailMap, Map.class);
            // 此日志关联的所有被影响的实体编码，主要用日志实体标记
            Set<String> influenceEntNumSet = new HashSet<>(8);
            // 保存日志详细差异信息到数据库
            boolean existsDiff = saveDiffDetail(fid, diffMap, influenceEntNumSet);
            // False comes back in two cases: no row exists for this fid in the log table, or no
            // section has any change. In both cases the log itself is deleted and nothing else is
            // written, not even the generation status.
            if (!existsDiff) {
                PermLogService.del(Sets.newHashSet(fid));
                return;
            }
            // 语言版本
            String langStr = (String) diffMap.get("langStr");
            // 方案影响的用户要单独处理
            ObjectMapper mapper = new ObjectMapper();
            // The JSON round trip converts the raw list into List<String>. If the key is missing,
            // writeValueAsString yields the JSON literal null and readValue returns null, which
            // the check below turns into an empty set.
            List<String> influenUserIdSet = mapper.readValue(
                    mapper.writeValueAsString(diffMap.get("influenUserIdSet")),
                    mapper.getTypeFactory().constructParametricType(List.class, String.class));
            Set<Long> influenUser;
            if (null == influenUserIdSet || influenUserIdSet.isEmpty()) {
                influenUser = Collections.emptySet();
            } else {
                // Each id string becomes a Long, and a non-numeric id throws
                // NumberFormatException, which the catch records as the status. Duplicates
                // collapse in the set, e.g. ["5","5","7"] gives {5,7}.
                influenUser = influenUserIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
            }
            // Users are resolved in the language carried by the diff, the same langStr that
            // saveDiffDetail uses for entity names.
            List<User> userList = UserHelper.getUserListBySet(influenUser, langStr);
            // 保存日志影响用户信息到数据库
            saveInfluenceUser(fid, userList);
            // 保存日志影响实体信息到数据库
            PermLogService.saveInfluenceEnt(fid, influenceEntNumSet);
            // 更新日志差异生成状态
            GenDiffService.updateHasGenDiff(fid, "success");
            // 通知权限变更
            permChangedExt("perm_role", uncompressDiffDetailMap, fid);
        }catch(Exception e){
            // On failure the status column gets the exception message instead of success. If the
            // failure happens in permChangedExt, after the success update above, this second call
            // overwrites success with the message.
            log.warn("CommonRoleAssignOrgUserLogDiffHandler.saveLogDiff error", e);
            // 更新日志差异生成状态
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }


    /**
     * 保存日志详细差异信息到数据库
     * @param fid 日志id
     * @param diffMap 解压后的日志数据差异
     * @param influenceEntNumSet 影响实体编码集合
     * @return 是否存在差异
     */
    private boolean saveDiffDetail(Long fid, Map<String, Object> diffMap, Set<String> influenceEntNumSet) {
        // Every lookup and section write sits in one try. Any failure, including JSON mapping and
        // number parsing, reaches saveLogDiff as a single KDBizException with code 0 and the
        // original message. Sections already inserted before a failure are not removed here.
        try {
            Map<String, String> selectField = new HashMap<>(8);
            selectField.put("fbusi_type", "busi_type");
            // Only the presence of a result matters. The busi_type value read into results is
            // never inspected; it just confirms that a log row exists for fid.
            Map<String, String> results = PermLogService.selectSingleFromPermLog(selectField, fid);
            if (null == results || results.isEmpty()) {
                return false;
            }
            // The diff's language drives the entity names written into every section's rows.
            String langStr = (String) diffMap.get("langStr");
            // These four lookup maps are loaded once and passed to every section. The app map is
            // keyed by app id, the entity map by entity number and the permission item map by item
            // id; sections also read cloudMap by app id.
            Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
            Map<String, String> entityNameMap = FormHelper.getEntityNameMap(null, langStr);
            Map<String, DynamicObject> cloudMap = AppHelper.getCloudMap(null);
            Map<String, String> allPermitemMap = PermItemHelper.getAllPermItemIdNameMap();
            ObjectMapper mapper = new ObjectMapper();
            // 基本信息
            ComRole baseInfoDB_pre = mapper.readValue(mapper.writeValueAsString(diffMap.get("baseInfoDB_pre")), ComRole.class);
            ComRole baseInfoDB_after = mapper.readValue(mapper.writeValueAsString(diffMap.get("baseInfoDB_after")), ComRole.class);
            // Base info only contributes a flag and writes no rows. A change limited to base info
            // therefore keeps the log alive without any child diff rows.
            boolean baseInfoDiff = saveDiffDetail_baseInfo(fid, baseInfoDB_pre, baseInfoDB_after);
            // 功能权限
            boolean funcPermDiff = saveDiffDetail_funcPerm(fid, diffMap, cloudMap, appIdNameMap, entityNameMap, allPermitemMap,
                influenceEntNumSet);
            // 字段权限
            List<FieldPerm> delFieldPerm = mapper.readValue(mapper.writeValueAsString(diffMap.get("delFieldPerm")),
                mapper.getTypeFactory().constructParametricType(List.class, FieldPerm.class));
            delFieldPerm = null == delFieldPerm ? new ArrayList<>(0) : delFieldPerm;
            List<FieldPerm> addFieldPerm = mapper.readValue(mapper.writeValueAsString(diffMap.get("addFieldPerm")),
                mapper.getTypeFactory().constructParametricType(List.class, FieldPerm.class));
            addFieldPerm = null == addFieldPerm ? new ArrayList<>(0) : addFieldPerm;
            // hasLoadMap starts empty. It is handed first to the field permission section and
            // later to the data rule property section, so any entries FormHelper puts in it while
            // resolving field names are still present for the second section.
            Map<String, Map<String, Object>> hasLoadMap = new HashMap<>(8);
            boolean fieldPermDiff = saveDiffDetail_fieldPerm(fid, delFieldPerm, addFieldPerm, cloudMap, appIdNameMap,
                entityNameMap, hasLoadMap, influenceEntNumSet);
            // 字段权限方案
            List<FieldPermScheme> delFps = mapper.readValue(mapper.writeValueAsString(diffMap.get("delFpsPerm")),
                mapper.getTypeFactory().constructParametricType(List.class, FieldPermScheme.class));
            delFps = null == delFps ? new ArrayList<>(0) : delFps;
            List<FieldPermScheme> addFps = mapper.readValue(mapper.writeValueAsString(diffMap.get("addFpsPerm")),
                mapper.getTypeFactory().constructParametricType(List.class, FieldPermScheme.class));
            addFps = null == addFps ? new ArrayList<>(0) : addFps;
            // The scheme lists are mutated in place by saveDiffDetail_fps, which also appends
            // addFps onto delFps.
            boolean fpsDiff = saveDiffDetail_fps(fid, delFps, addFps, cloudMap, appIdNameMap, entityNameMap, influenceEntNumSet);
            // 数据规则
            List<NewDrPerm> delNewDrPerm = mapper.readValue(mapper.writeValueAsString(diffMap.get("delNewDrPerm")),
                mapper.getTypeFactory().constructParametricType(List.class, NewDrPerm.class));
            delNewDrPerm = null == delNewDrPerm ? new ArrayList<>(0) : delNewDrPerm;
            List<NewDrPerm> addNewDrPerm = mapper.readValue(mapper.writeValueAsString(diffMap.get("addNewDrPerm")),
                mapper.getTypeFactory().constructParametricType(List.class, NewDrPerm.class));
            addNewDrPerm = null == addNewDrPerm ? new ArrayList<>(0) : addNewDrPerm;
            List<NewDrPerm> updateNewDrPerm = mapper.readValue(mapper.writeValueAsString(diffMap.get("updateNewDrPerm")),
                mapper.getTypeFactory().constructParametricType(List.class, NewDrPerm.class));
            updateNewDrPerm = null == updateNewDrPerm ? new ArrayList<>(0) : updateNewDrPerm;
            // 数据规则属性
            List<NewDrPrPerm> delNewDrPrPerm = mapper.readValue(mapper.writeValueAsString(diffMap.get("delNewDrPrPerm")),
                mapper.getTypeFactory().constructParametricType(List.class, NewDrPrPerm.class));
            delNewDrPrPerm = null == delNewDrPrPerm ? new ArrayList<>(0) : delNewDrPrPerm;
            List<NewDrPrPerm> addNewDrPrPerm = mapper.readValue(mapper.writeValueAsString(diffMap.get("addNewDrPrPerm")),
                mapper.getTypeFactory().constructParametricType(List.class, NewDrPrPerm.class));
            addNewDrPrPerm = null == addNewDrPrPerm ? new ArrayList<>(0) : addNewDrPrPerm;
            List<NewDrPrPerm> updateNewDrPrPerm = mapper.readValue(mapper.writeValueAsString(diffMap.get("updateNewDrPrPerm")),
                mapper.getTypeFactory().constructParametricType(List.class, NewDrPrPerm.class));
            updateNewDrPrPerm = null == updateNewDrPrPerm ? new ArrayList<>(0) : updateNewDrPrPerm;
            // 收集前后数据规则id(规则名称字段存的是前规则id)
            Set<Long> drIdSet = new HashSet<>(8);
            // Both ids of every rule-level and property-level entry go into one set, so a single
            // DrHelper query can name every before and after rule. Example: an entry with
            // dataRuleId 11 and dataRuleName "10" adds 10 and 11, and a second entry with the same
            // pair adds nothing. A dataRuleName that is not a number throws here and fails the
            // whole diff.
            for (NewDrPerm newDrPerm : delNewDrPerm) {
                drIdSet.add(newDrPerm.getDataRuleId());
                drIdSet.add(Long.valueOf(newDrPerm.getDataRuleName()));
            }
            for (NewDrPerm newDrPerm : addNewDrPerm) {
                drIdSet.add(newDrPerm.getDataRuleId());
                drIdSet.add(Long.valueOf(newDrPerm.getDataRuleName()));
            }
            for (NewDrPerm newDrPerm : updateNewDrPerm) {
                drIdSet.add(newDrPerm.getDataRuleId());
                drIdSet.add(Long.valueOf(newDrPerm.getDataRuleName()));
            }
            for (NewDrPrPerm newDrPrPerm : delNewDrPrPerm) {
                drIdSet.add(newDrPrPerm.getDataRuleId());
                drIdSet.add(Long.valueOf(newDrPrPerm.getDataRuleName()));
            }
            for (NewDrPrPerm newDrPrPerm : addNewDrPrPerm) {
                drIdSet.add(newDrPrPerm.getDataRuleId());
                drIdSet.add(Long.valueOf(newDrPrPerm.getDataRuleName()));
            }
            for (NewDrPrPerm newDrPrPerm : updateNewDrPrPerm) {
                drIdSet.add(newDrPrPerm.getDataRuleId());
                drIdSet.add(Long.valueOf(newDrPrPerm.getDataRuleName()));
            }
            // dataRuleMap is keyed by rule id. The two converters read the fname entry of each
            // value and fall back to an empty string when a rule id is absent.
            Map<Long, Map<String, Object>> dataRuleMap = DrHelper.getDataRuleMap(new ArrayList<>(drIdSet));
            // The rule and property sections share dataRuleMap. Rule rows also need permission
            // item names, while property rows need the field-name map hasLoadMap.
            boolean drDiff = saveDiffDetail_DR(fid, delNewDrPerm, addNewDrPerm, updateNewDrPerm, cloudMap, appIdNameMap,
                entityNameMap, allPermitemMap, dataRuleMap, influenceEntNumSet);
            boolean drprDiff = saveDiffDetail_DRProp(fid, delNewDrPrPerm, addNewDrPrPerm, updateNewDrPrPerm, cloudMap,
                appIdNameMap, entityNameMap, dataRuleMap, hasLoadMap, influenceEntNumSet);
            // 管理员组
            List<ComRoleAdminGrp> delComRoleAdminGrp = mapper.readValue(mapper.writeValueAsString(diffMap.get("delComRoleAdminGrp")),
                mapper.getTypeFactory().constructParametricType(List.class, ComRoleAdminGrp.class));
            delComRoleAdminGrp = null == delComRoleAdminGrp ? new ArrayList<>(0) : delComRoleAdminGrp;
            List<ComRoleAdminGrp> addComRoleAdminGrp = mapper.readValue(mapper.writeValueAsString(diffMap.get("addComRoleAdminGrp")),
                mapper.getTypeFactory().constructParametricType(List.class, ComRoleAdminGrp.class));
            addComRoleAdminGrp = null == addComRoleAdminGrp ? new ArrayList<>(0) : addComRoleAdminGrp;
            List<ComRoleAdminGrp> updateComRoleAdminGrp = mapper.readValue(mapper.writeValueAsString(diffMap.get("updateComRoleAdminGrp")),
                mapper.getTypeFactory().constructParametricType(List.class, ComRoleAdminGrp.class));
            updateComRoleAdminGrp = null == updateComRoleAdminGrp ? new ArrayList<>(0) : updateComRoleAdminGrp;
            // Role ids and admin group ids from all three admin group lists are pooled, so their
            // details can be fetched with one call each.
            Set<String> roleIdSet = new HashSet<>(8);
            Set<String> admGrpIdSet = new HashSet<>(8);
            if (CollectionUtils.isNotEmpty(delComRoleAdminGrp)) {
                for (ComRoleAdminGrp adminGrp : delComRoleAdminGrp) {
                    roleIdSet.add(adminGrp.getRoleId());
                    admGrpIdSet.add(adminGrp.getAdminGroupId());
                }
            }
            if (CollectionUtils.isNotEmpty(addComRoleAdminGrp)) {
                for (ComRoleAdminGrp adminGrp : addComRoleAdminGrp) {
                    roleIdSet.add(adminGrp.getRoleId());
                    admGrpIdSet.add(adminGrp.getAdminGroupId());
                }
            }
            if (CollectionUtils.isNotEmpty(updateComRoleAdminGrp)) {
                for (ComRoleAdminGrp adminGrp : updateComRoleAdminGrp) {
                    roleIdSet.add(adminGrp.getRoleId());
                    admGrpIdSet.add(adminGrp.getAdminGroupId());
                }
            }
            // Every admin group entry adds its role id, so this set is non-empty exactly when at
            // least one admin group entry exists. Only then are roles and groups looked up and the
            // admin group section written.
            if (null != roleIdSet && !roleIdSet.isEmpty()) {
                Map<String, ComRole> comRoleBaseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
                // Admin group ids are strings in the model but the group map takes Long ids, so
                // each id must parse as a number.
                Set<Long> admGrpIds = admGrpIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
                Map<Long, AdmGroup> admGroupInfoMap = AdminGroupHelper.getAdmGroupInfoMap(admGrpIds);
                boolean admGrpDiff = saveDiffDetail_admGrp(fid, delComRoleAdminGrp, addComRoleAdminGrp,
                    updateComRoleAdminGrp, comRoleBaseMap, admGroupInfoMap);
                // All section flags are computed before this OR, so every section has already
                // written its rows whatever the earlier flags were. The OR only decides whether
                // the log is kept.
                return baseInfoDiff || funcPermDiff || fieldPermDiff || fpsDiff || drDiff || drprDiff || admGrpDiff;
            }
            // Same result without the admin group flag; used when no admin group entry exists.
            return baseInfoDiff || funcPermDiff || fieldPermDiff || fpsDiff || drDiff || drprDiff;
        } catch (Exception ex) {
            // Wrapping here means the caller sees one exception type, with the original cause's
            // message kept in the error code.
            log.warn("CommonRoleLogDiffHandler.saveDiffDetail error,", ex);
            // 抛异常出去，告知上层调用我这里解析错误
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }


    /**
     * 比较角色基本信息是否存在差异
     */
    private boolean saveDiffDetail_baseInfo(Long fid, ComRole baseInfoDB_pre, ComRole baseInfoDB_after) {
        // The decision rests only on Objects.equals, so two nulls count as equal and a null
        // against a value counts as a difference. Nothing is stored for base info.
        if (Objects.equals(baseInfoDB_pre, baseInfoDB_after)) {
            return  false;
        }
        return true;
    }


    /**
     *  保存管理员组差异数据
     */
    private boolean saveDiffDetail_admGrp(Long fid, List<ComRoleAdminGrp> delComRoleAdminGrp,
        List<ComRoleAdminGrp> addComRoleAdminGrp, List<ComRoleAdminGrp> updateComRoleAdminGrp,
        Map<String, ComRole> comRoleBaseMap, Map<Long, AdmGroup> admGroupInfoMap) {
        // Fills each entry through fullComRoleAdminGrp and concatenates the three lists in the
        // order delete, add, update. One row per entry then goes to t_perm_log_diff_roleadmgr.
        // Unlike the entity-based sections, this one adds nothing to influenceEntNumSet.
        try {
            // Description strings and enum values are read once and captured by the mapping
            // lambdas below.
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            String updateDescConst = ConstantsHelper.getUpdate();
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            // useScopeRangeDesc is appended to the change word to form each row's op description;
            // yesDesc and noDesc become the modifiable text.
            String useScopeRangeDesc = ConstantsHelper.getUseScopeRange();
            String yesDesc = ConstantsHelper.getYesDesc();
            String noDesc = ConstantsHelper.getNoDesc();
            // del转
            List<ComRoleAdminGrp>  del = delComRoleAdminGrp.stream().map(x -> {
                // fullComRoleAdminGrp changes the entry in place and returns it. del therefore
                // holds the same objects as the input list, now carrying names and the DEL change
                // type.
                return fullComRoleAdminGrp(comRoleBaseMap, admGroupInfoMap, delDescConst, useScopeRangeDesc, delDCTEnum,
                    yesDesc, noDesc, x);
            }).collect(Collectors.toList());
            // add转
            if(CollectionUtils.isNotEmpty(addComRoleAdminGrp)){
               List<ComRoleAdminGrp> add = addComRoleAdminGrp.stream().map(x -> {
                    return fullComRoleAdminGrp(comRoleBaseMap, admGroupInfoMap, addDescConst, useScopeRangeDesc,
                        addDCTEnum, yesDesc, noDesc, x);
                }).collect(Collectors.toList());
               // Added entries follow deleted ones, so the generated ids are assigned in delete,
               // add, update order.
               del.addAll(add);
            }
            // update转
            if(CollectionUtils.isNotEmpty(updateComRoleAdminGrp)){
                List<ComRoleAdminGrp> update = updateComRoleAdminGrp.stream().map(x -> {
                    return fullComRoleAdminGrp(comRoleBaseMap, admGroupInfoMap, updateDescConst, useScopeRangeDesc,
                        updateDCTEnum, yesDesc, noDesc, x);
                }).collect(Collectors.toList());
                del.addAll(update);
            }
            // The list is empty here only when all three input lists were empty.
            if (null == del || del.isEmpty()) {
                return false;
            }
            // 真正要执行的sql
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_roleadmgr");
            sb.append("(fid, fperm_logid, frole_id, frole_number, frole_name, fadmingroup_id, fadmingroup_num, fadmingroup_name, fmodifiable, fmodifiable_desc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // One primary key is generated per entry, and ids[i] pairs with del.get(i).
            int size = del.size();
            // 本次总共需要生成多少主键
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            // All rows of one call share a single timestamp, taken before the loop.
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                ComRoleAdminGrp one = del.get(i);
                String roleId = StrUtil.nullAbleStr(one.getRoleId());
                String roleName = StrUtil.nullAbleStr(one.getRoleName());
                String roleNumber = StrUtil.nullAbleStr(one.getRoleNumber());
                String adminGroupId = StrUtil.nullAbleStr(one.getAdminGroupId());
                String adminGroupName = StrUtil.nullAbleStr(one.getAdminGroupName());
                String adminGroupNumber = StrUtil.nullAbleStr(one.getAdminGroupNumber());
                boolean modifiable =one.isModifiable();
                String modifiableDesc = StrUtil.nullAbleStr(one.getModifiableDesc());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                // The array order must match the 14 columns of the insert text. An empty admin
                // group id is written as 0, and any other value must parse as a long. Both change
                // type columns come from getDataChangeType().getType(); the second receives its
                // string form.
                obj = new Object[] {ids[i], fid,roleId ,roleNumber, roleName, StringUtils.isEmpty(adminGroupId) ? 0L : Long.parseLong(adminGroupId), adminGroupNumber
                    , adminGroupName, modifiable, modifiableDesc, opDesc, curTime,one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType()) };
                paramList.add(obj);
            }
            // 批量插入到日志库
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            // True means at least one admin group row was handed to the batch insert.
            return true;
        } catch (Exception e) {
            // Rethrown so that saveDiffDetail's own catch wraps it again and saveLogDiff records
            // the failure as the status.
            log.warn("CommonRoleLogDiffHandler.saveDiffDetail_admGrp error,", e);
            // 抛异常出去，告知上层调用我这里解析错误
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }



    /**
     * 保存数据规则属性差异数据
     */
    private boolean saveDiffDetail_DRProp(Long fid, List<NewDrPrPerm> delList,
        List<NewDrPrPerm> addList, List<NewDrPrPerm> updateList, Map<String, DynamicObject> cloudMap,
        Map<String, String> appIdNameMap, Map<String, String> entityNameMap,
        Map<Long, Map<String, Object>> dataRuleMap, Map<String, Map<String, Object>> hasLoadMap,Set<String> influenceEntNumSet) {
        // Converts each property-level rule change with newDrPrPerm2Prop and concatenates delete,
        // add and update entries. It inserts one row per entry into t_perm_log_diff_newdrprop and
        // records each entity number as affected.
        try {
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            String updateDescConst = ConstantsHelper.getUpdate();
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            // dataRuleDesc becomes the suffix of every op description built by the converter.
            String dataRuleDesc = ConstantsHelper.getDataRule();
            // del转
            List<LogNewDataRuleProp>  del = delList.stream().map(x -> {
                return newDrPrPerm2Prop(cloudMap, appIdNameMap, entityNameMap, dataRuleMap, hasLoadMap, delDescConst,
                    dataRuleDesc, delDCTEnum, x);
            }).collect(Collectors.toList());
            // add转
            List<LogNewDataRuleProp> add = addList.stream().map(x -> {
                return newDrPrPerm2Prop(cloudMap, appIdNameMap, entityNameMap, dataRuleMap, hasLoadMap, addDescConst,
                    dataRuleDesc, addDCTEnum, x);
            }).collect(Collectors.toList());
            // update转
            List<LogNewDataRuleProp> update = updateList.stream().map(x -> {
                return newDrPrPerm2Prop(cloudMap, appIdNameMap, entityNameMap, dataRuleMap, hasLoadMap, updateDescConst,
                    dataRuleDesc, updateDCTEnum, x);
            }).collect(Collectors.toList());
            // Both other lists are appended to the delete list, which thereby becomes the combined
            // list in delete, add, update order.
            del.addAll(add);
            del.addAll(update);
            // Empty only when all three input lists were empty.
            if (null == del || del.isEmpty()) {
                return false;
            }

            // App::getAppId applies because LogNewDataRuleProp is an App subtype. The distinct app
            // ids feed one lookup of app numbers for the fapp_num column.
            Set<String> appIdSet = del.stream().map(App::getAppId).collect(Collectors.toSet());
            Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);
            // 真正要执行的sql
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_newdrprop");
            sb.append(
                "(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name, fentity_id, fentity_name, fprop_key, fprop_name, fprop_entnum, fprop_entname,"
                    + " fpre_data_ruleid, fpre_data_rulename, fafter_data_ruleid, fafter_data_rulename, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            // 20 placeholders, matching the 20 columns listed above.
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            int size = del.size();
            // 本次总共需要生成多少主键
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogNewDataRuleProp one = del.get(i);
                String cloudId = StrUtil.nullAbleStr(one.getCloudId());
                String cloudName = StrUtil.nullAbleStr(one.getCloudName());
                String appId = StrUtil.nullAbleStr(one.getAppId());
                String appName = StrUtil.nullAbleStr(one.getAppName());
                String entityId = StrUtil.nullAbleStr(one.getEntityId());
                String entityName = StrUtil.nullAbleStr(one.getEntityName());
                String propKey = StrUtil.nullAbleStr(one.getPropKey());
                String propName = StrUtil.nullAbleStr(one.getPropName());
                String propEntNum = StrUtil.nullAbleStr(one.getPropEntNum());
                String propEntName = StrUtil.nullAbleStr(one.getPropEntName());
                String preDataRuleName = StrUtil.nullAbleStr(one.getPreDataRuleName());
                String afterDataRuleName = StrUtil.nullAbleStr(one.getAfterDataRuleName());
                // Array order follows the column list. The app number comes from appIdOriNumMap by
                // app id, and the before and after rule ids are written as the Long values set by
                // the converter.
                obj = new Object[] {ids[i], fid,cloudId ,cloudName, appId, StrUtil.nullAbleStr(appIdOriNumMap.get(appId))
                    , appName, entityId, entityName, propKey, propName, propEntNum, propEntName
                    , one.getPreDataRuleId(),preDataRuleName, one.getAfterDataRuleId(), afterDataRuleName, curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType()) };
                paramList.add(obj);
                // 添加影响实体
                if(null!=influenceEntNumSet){
                    // Entity numbers go into the shared set, where duplicates collapse. The set is
                    // later saved as the affected entities of the log.
                    influenceEntNumSet.add(entityId);
                }
            }
            // 批量插入到日志库
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.warn("CommonRoleLogDiffHandler.saveDiffDetail_DRProp error,", e);
            // 抛异常出去，告知上层调用我这里解析错误
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }


    /**
     * 填充角色及管理员组的名称、编码和操作描述
     */
    private ComRoleAdminGrp fullComRoleAdminGrp(Map<String, ComRole> comRoleBaseMap,
        Map<Long, AdmGroup> admGroupInfoMap, String descConst, String useScopeRangeDesc, EnumsDataChangeType DCTEnum,
        String yesDesc, String noDesc, ComRoleAdminGrp one) {
        // The defaults stay empty strings when a role or group is absent from its lookup map.
        String roleName = "";
        String roleNumber = "";
        String adminGroupName = "";
        String adminGroupNumber = "";
        String modifiableDesc = "";
        String roleId = StrUtil.nullAbleStr(one.getRoleId());
        // The role map is keyed by role id string, the same form in which saveDiffDetail collected
        // the role ids.
        ComRole comRole = comRoleBaseMap.get(roleId);
        if (null != comRole) {
            roleName = comRole.getName();
            roleNumber = comRole.getNumber();
        }
        String adminGroupId = StrUtil.nullAbleStr(one.getAdminGroupId());
        // The group id is parsed to Long to match admGroupInfoMap keys, so a non-numeric id throws
        // here.
        AdmGroup admGroup = admGroupInfoMap.get(Long.valueOf(adminGroupId));
        if (null != admGroup) {
            adminGroupName = admGroup.getName();
            adminGroupNumber = admGroup.getNumber();
        }
        boolean modifiable = one.isModifiable();
        // The boolean becomes display text; e.g. modifiable true gives yesDesc and false gives
        // noDesc.
        modifiableDesc = modifiable ? yesDesc : noDesc;
        // The entry itself is updated and returned rather than copied, so the caller's input list
        // ends up holding the filled objects.
        one.setRoleName(roleName);
        one.setRoleNumber(roleNumber);
        one.setAdminGroupName(adminGroupName);
        one.setAdminGroupNumber(adminGroupNumber);
        one.setModifiableDesc(modifiableDesc);
        one.setDataChangeType(DCTEnum);
        one.setDataChangeTypeDesc(descConst);
        // The op description is the change word followed by useScopeRangeDesc.
        one.setOpDesc(descConst + useScopeRangeDesc);
        return one;
    }



    /**
     * Builds one property-level log record from a rule change. Cloud, app and entity names come
     * from the shared maps, and the field name comes from FormHelper with false as its last
     * argument. Before and after rule names come from dataRuleMap: the before id is parsed from
     * getDataRuleName, and the after id is getDataRuleId.
     */
    private static  LogNewDataRuleProp newDrPrPerm2Prop(Map<String, DynamicObject> cloudMap,
        Map<String, String> appIdNameMap, Map<String, String> entityNameMap,  Map<Long, Map<String, Object>> dataRuleMap,Map<String, Map<String, Object>> hasLoadMap,
        String descConst, String dataRuleDesc, EnumsDataChangeType DCTEnum, NewDrPrPerm x) {
        LogNewDataRuleProp lfp = new LogNewDataRuleProp();
        String appId = x.getAppId();
        String entityNumber = x.getEntityNumber();
        String propKey = x.getPropKey();
        String propEntNum = x.getPropEntNum();
        Long afterDataRuleId = x.getDataRuleId();
        String preDataRuleId = x.getDataRuleName();
        // The cloud id starts as the one on the change. It is replaced, along with the name, when
        // cloudMap has an entry for the app; otherwise the cloud name stays unset.
        lfp.setCloudId(x.getCloudId());
        DynamicObject cloud = cloudMap.get(appId);
        if (null != cloud) {
            lfp.setCloudId(cloud.getString("bizcloud.id"));
            lfp.setCloudName(cloud.getString("bizcloud.name"));
        }
        lfp.setAppId(appId);
        lfp.setAppName(appIdNameMap.get(appId));
        lfp.setEntityId(entityNumber);
        // Entity and property-entity names come from the same entityNameMap, and an unknown number
        // leaves the name null.
        lfp.setEntityName(entityNameMap.get(entityNumber));
        lfp.setPropKey(propKey);
        // 字段名称，多语译
        String propName = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityNumber, propKey, false);
        lfp.setPropName(propName);
        lfp.setPropEntNum(propEntNum);
        lfp.setPropEntName(entityNameMap.get(propEntNum));
        //前後數據規則處理
        Long preDataRuleIdL = Long.valueOf(preDataRuleId);
        lfp.setPreDataRuleId(preDataRuleIdL);
        Map<String, Object> preDataRuleMap = dataRuleMap.get(preDataRuleIdL);
        // The name is the rule's fname entry, or an empty string when the rule id is missing from
        // dataRuleMap or maps to an empty map. Example: before id 10 absent from the map gives "".
        String preDataRuleName = null!=preDataRuleMap && !preDataRuleMap.isEmpty()?(String) preDataRuleMap.get("fname"):"";
        lfp.setPreDataRuleName(preDataRuleName);
        lfp.setAfterDataRuleId(afterDataRuleId);
        Map<String, Object> afterDataRuleMap = dataRuleMap.get(afterDataRuleId);
        String afterDataRuleName = null!=afterDataRuleMap && !afterDataRuleMap.isEmpty()?(String) afterDataRuleMap.get("fname"):"";
        lfp.setAfterDataRuleName(afterDataRuleName);
        lfp.setDataChangeType(DCTEnum);
        lfp.setDataChangeTypeDesc(descConst);
        // The op text is the change word plus dataRuleDesc, e.g. the add word followed by the data
        // rule wording.
        lfp.setOpDesc(descConst + dataRuleDesc);
        return lfp;
    }


    /**
     * 保存数据规则差异数据
     */
    private boolean saveDiffDetail_DR(Long fid, List<NewDrPerm> delList,
        List<NewDrPerm> addList, List<NewDrPerm> updateList, Map<String, DynamicObject> cloudMap,
        Map<String, String> appIdNameMap, Map<String, String> entityNameMap,
        Map<String, String> allPermitemMap, Map<Long, Map<String, Object>> dataRuleMap,Set<String> influenceEntNumSet) {
        // Same flow as the property section but at rule level. It converts with newDrPerm2DR,
        // concatenates delete, add and update entries, inserts into t_perm_log_diff_newdr with
        // permission item columns, and records entity numbers as affected.
        try {
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            String updateDescConst = ConstantsHelper.getUpdate();
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            String dataRuleDesc = ConstantsHelper.getDataRule();
            // del转
            List<LogNewDataRule>  del = delList.stream().map(x -> {
                return newDrPerm2DR(cloudMap, appIdNameMap, entityNameMap, allPermitemMap, dataRuleMap, delDescConst,
                    dataRuleDesc, delDCTEnum, x);
            }).collect(Collectors.toList());
            // add转
            List<LogNewDataRule> add = addList.stream().map(x -> {
                return newDrPerm2DR(cloudMap, appIdNameMap, entityNameMap, allPermitemMap, dataRuleMap, addDescConst,
                    dataRuleDesc, addDCTEnum, x);
            }).collect(Collectors.toList());
            // update转
            List<LogNewDataRule> update = updateList.stream().map(x -> {
                return newDrPerm2DR(cloudMap, appIdNameMap, entityNameMap, allPermitemMap, dataRuleMap, updateDescConst,
                    dataRuleDesc, updateDCTEnum, x);
            }).collect(Collectors.toList());
            del.addAll(add);
            del.addAll(update);
            if (null == del || del.isEmpty()) {
                return false;
            }
            // Distinct app ids from the combined list. LogNewDataRule is an App subtype, so the
            // method reference applies.
            Set<String> appIdSet = del.stream().map(App::getAppId).collect(Collectors.toSet());
            Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);
            // 真正要执行的sql
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_newdr");
            sb.append(
                "(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name"
                    + ", fpre_data_ruleid, fpre_data_rulename, fafter_data_ruleid, fafter_data_rulename, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            // 18 placeholders for the 18 columns listed above.
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            int size = del.size();
            // 本次总共需要生成多少主键
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogNewDataRule one = del.get(i);
                String cloudId = StrUtil.nullAbleStr(one.getCloudId());
                String cloudName = StrUtil.nullAbleStr(one.getCloudName());
                String appId = StrUtil.nullAbleStr(one.getAppId());
                String appName = StrUtil.nullAbleStr(one.getAppName());
                String entityId = StrUtil.nullAbleStr(one.getEntityId());
                String entityName = StrUtil.nullAbleStr(one.getEntityName());
                String permItemId = StrUtil.nullAbleStr(one.getPermItemId());
                String permItemName = StrUtil.nullAbleStr(one.getPermItemName());
                String preDataRuleName = StrUtil.nullAbleStr(one.getPreDataRuleName());
                String afterDataRuleName = StrUtil.nullAbleStr(one.getAfterDataRuleName());
                // The permission item id and name fill fperm_item_id and fperm_item_name, in place
                // of the property columns of the property-level table.
                obj = new Object[] {ids[i], fid,cloudId ,cloudName, appId, StrUtil.nullAbleStr(appIdOriNumMap.get(appId))
                    , appName, entityId, entityName, permItemId, permItemName
                    , one.getPreDataRuleId(), preDataRuleName, one.getAfterDataRuleId(), afterDataRuleName, curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType()) };
                paramList.add(obj);
                // 添加影响实体
                if(null!=influenceEntNumSet){
                    // Entity numbers feed the shared affected-entity set.
                    influenceEntNumSet.add(entityId);
                }
            }
            // 批量插入到日志库
            SqlUtil.syncInsert(paramList, sb.toString(), null, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.warn("CommonRoleLogDiffHandler.saveDiffDetail_DR error,", e);
            // 抛异常出去，告知上层调用我这里解析错误
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Builds one rule-level log record. The parameter delDescConst carries whichever change word
     * the caller passes (delete, add or update), so it also feeds the change description and op
     * text for add and update entries.
     */
    private static LogNewDataRule newDrPerm2DR(Map<String, DynamicObject> cloudMap,
        Map<String, String> appIdNameMap, Map<String, String> entityNameMap
        , Map<String, String> allPermitemMap, Map<Long, Map<String, Object>> dataRuleMap, String delDescConst,
        String dataRuleDesc, EnumsDataChangeType DCTEnum, NewDrPerm x) {
        LogNewDataRule lfp = new LogNewDataRule();
        String appId = x.getAppId();
        String entityNumber = x.getEntityNumber();
        String permItemId = x.getPermItemId();
        //后规则
        Long afterDataRuleId = x.getDataRuleId();
        //前规则
        String preDataRuleId = x.getDataRuleName();
        // The cloud id from the change is kept unless cloudMap has an entry for the app, in which
        // case both id and name come from that entry.
        lfp.setCloudId(x.getCloudId());
        DynamicObject cloud = cloudMap.get(appId);
        if (null != cloud) {
            lfp.setCloudId(cloud.getString("bizcloud.id"));
            lfp.setCloudName(cloud.getString("bizcloud.name"));
        }
        lfp.setAppId(appId);
        lfp.setAppName(appIdNameMap.get(appId));
        lfp.setEntityId(entityNumber);
        lfp.setEntityName(entityNameMap.get(entityNumber));
        lfp.setPermItemId(permItemId);
        // The permission item name comes from the map of all items, and an absent id gives null.
        lfp.setPermItemName(allPermitemMap.get(permItemId));
        //前後數據規則處理
        Long preDataRuleIdL = Long.valueOf(preDataRuleId);
        lfp.setPreDataRuleId(preDataRuleIdL);
        Map<String, Object> preDataRuleMap = dataRuleMap.get(preDataRuleIdL);
        // Same fallback as the property converter: fname of the rule, or an empty string when the
        // rule is absent or empty.
        String preDataRuleName = null!=preDataRuleMap && !preDataRuleMap.isEmpty()?(String) preDataRuleMap.get("fname"):"";
        lfp.setPreDataRuleName(preDataRuleName);
        lfp.setAfterDataRuleId(afterDataRuleId);
        Map<String, Object> afterDataRuleMap = dataRuleMap.get(afterDataRuleId);
        String afterDataRuleName = null!=afterDataRuleMap && !afterDataRuleMap.isEmpty()?(String) afterDataRuleMap.get("fname"):"";
        lfp.setAfterDataRuleName(afterDataRuleName);
        lfp.setDataChangeType(DCTEnum);
        lfp.setDataChangeTypeDesc(delDescConst);
        lfp.setOpDesc(delDescConst + dataRuleDesc);
        return lfp;
    }



    /**
     * Handles only delete and add, since field permissions have no update list. Each entry becomes
     * a LogFieldPerm with cloud, app and entity names, a field comment and a control mode
     * description. Rows then go into t_perm_log_diff_fieldperm and entity numbers into the
     * affected set.
     */
    private boolean saveDiffDetail_fieldPerm(Long fid, List<FieldPerm> delList, List<FieldPerm> addList,
        Map<String, DynamicObject> cloudMap, Map<String, String> appIdNameMap, Map<String, String> entityNameMap,
        Map<String, Map<String, Object>> hasLoadMap,Set<String> influenceEntNumSet) {
        try {
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            String fieldPermDesc = ConstantsHelper.getFieldPerm();
            // Filled as a side effect of the two mapping lambdas, so it is complete only after
            // both collect calls have run. It then drives the app number lookup.
            Set<String> appIdSet = new HashSet<>(8);
            // del转
            List<LogFieldPerm>  del = delList.stream().map(x -> {
                LogFieldPerm lfp = new LogFieldPerm();
                String appId = x.getAppId();
                String entityNumber = x.getEntityNumber();
                String controlMode = x.getControlMode();
                String fieldName = x.getFieldName();
                lfp.setCloudId(x.getCloudId());
                // The cloud id from the source entry is replaced, and the cloud name set, only
                // when cloudMap knows the app.
                DynamicObject cloud = cloudMap.get(appId);
                if (null != cloud) {
                    lfp.setCloudId(cloud.getString("bizcloud.id"));
                    lfp.setCloudName(cloud.getString("bizcloud.name"));
                }
                lfp.setAppId(appId);
                appIdSet.add(appId);
                lfp.setAppName(appIdNameMap.get(appId));
                lfp.setEntityId(entityNumber);
                lfp.setEntityName(entityNameMap.get(entityNumber));
                lfp.setFieldName(fieldName);
                // 字段注释，多语译
                String filedComment = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityNumber, fieldName, true);
                lfp.setFieldComment(filedComment);
                lfp.setControlMode(controlMode);
                // The control mode code is turned into text by ConstantsHelper, and both code and
                // text are stored.
                lfp.setControlModeDesc(ConstantsHelper.getControlModelDesc(controlMode));
                lfp.setDataChangeType(delDCTEnum);
                lfp.setDataChangeTypeDesc(delDescConst);
                lfp.setOpDesc(delDescConst + fieldPermDesc);
                return lfp;
            }).collect(Collectors.toList());
            // add转
            List<LogFieldPerm> add = addList.stream().map(x -> {
                // Same mapping as the delete branch, except for the ADD change type and the add
                // wording.
                LogFieldPerm lfp = new LogFieldPerm();
                String appId = x.getAppId();
                String entityNumber = x.getEntityNumber();
                String controlMode = x.getControlMode();
                String fieldName = x.getFieldName();
                lfp.setCloudId(x.getCloudId());
                DynamicObject cloud = cloudMap.get(appId);
                if (null != cloud) {
                    lfp.setCloudId(cloud.getString("bizcloud.id"));
                    lfp.setCloudName(cloud.getString("bizcloud.name"));
                }
                lfp.setAppId(appId);
                appIdSet.add(appId);
                lfp.setAppName(appIdNameMap.get(appId));
                lfp.setEntityId(entityNumber);
                lfp.setEntityName(entityNameMap.get(entityNumber));
                lfp.setFieldName(fieldName);
                // 字段注释，多语译
                String filedComment = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityNumber, fieldName, true);
                lfp.setFieldComment(filedComment);
                lfp.setControlMode(controlMode);
                lfp.setControlModeDesc(ConstantsHelper.getControlModelDesc(controlMode));
                lfp.setDataChangeType(addDCTEnum);
                lfp.setDataChangeTypeDesc(addDescConst);
                lfp.setOpDesc(addDescConst + fieldPermDesc);
                return lfp;
            }).collect(Collectors.toList());
            // Added entries follow deleted ones, both in the combined list and in id order.
            del.addAll(add);
            if (null == del || del.isEmpty()) {
                return false;
            }

            Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);
            // 真正要执行的sql
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_fieldperm");
            sb.append(
                "(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name, fentity_id, fentity_name, ffield_name, ffield_comment, fcontrol_mode, fcontrol_modedesc"
                    + ", fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            // 17 placeholders for the 17 columns listed above.
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            int size = del.size();
            // 本次总共需要生成多少主键
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogFieldPerm one = del.get(i);
                String cloudId = StrUtil.nullAbleStr(one.getCloudId());
                String cloudName = StrUtil.nullAbleStr(one.getCloudName());
                String appId = StrUtil.nullAbleStr(one.getAppId());
                String appName = StrUtil.nullAbleStr(one.getAppName());
                String entityId = StrUtil.nullAbleStr(one.getEntityId());
                String entityName = StrUtil.nullAbleStr(one.getEntityName());
                String fieldName = StrUtil.nullAbleStr(one.getFieldName());
                String fieldComment = StrUtil.nullAbleStr(one.getFieldComment());
                String controlMode = StrUtil.nullAbleStr(one.getControlMode());
                String controlModeDesc = StrUtil.nullAbleStr(one.getControlModeDesc());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                // Array order follows the column list. The op description built in the lambdas
                // goes to fop_desc, and the app number comes from appIdOriNumMap.
                obj = new Object[] {ids[i], fid,cloudId ,cloudName, appId, StrUtil.nullAbleStr(appIdOriNumMap.get(appId))
                    , appName, entityId, entityName, fieldName, fieldComment, controlMode, controlModeDesc
                    ,opDesc,curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())};
                paramList.add(obj);
                // 添加影响实体
                if(null!=influenceEntNumSet){
                    // Entity numbers feed the shared affected-entity set.
                    influenceEntNumSet.add(entityId);
                }
            }
            // 批量插入到日志库
            SqlUtil.syncInsert(paramList, sb.toString(), null, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.warn("CommonRoleLogDiffHandler.saveDiffDetail_fieldPerm error,", e);
            // 抛异常出去，告知上层调用我这里解析错误
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }


    /**
     * Unlike the other sections, this one modifies the incoming FieldPermScheme objects directly
     * and writes them as rows of t_perm_log_diff_fps. Scheme names and sensitive flags are fetched
     * once by id for both lists.
     */
    private boolean saveDiffDetail_fps(Long fid, List<FieldPermScheme> delFps, List<FieldPermScheme> addFps,
        Map<String, DynamicObject> cloudMap, Map<String, String> appIdNameMap, Map<String, String> entityNameMap, Set<String> influenceEntNumSet) {
        try {
            // Ids are gathered from both lists. If there are none, the section reports no change
            // before any lookup runs.
            Set<Long> fpsIdSet = new HashSet<>(8);
            if (null!=delFps && !delFps.isEmpty()) {
                for(FieldPermScheme delFp:delFps){
                    fpsIdSet.add(delFp.getId());
                }
            }
            if (null!=addFps && !addFps.isEmpty()) {
                for(FieldPermScheme addFp:addFps){
                    fpsIdSet.add(addFp.getId());
                }
            }
            if (null == fpsIdSet || fpsIdSet.isEmpty()) {
                return false;
            }
            // One lookup covers all schemes. A scheme id missing from the result leaves an empty
            // name and an empty sensitive flag.
            Map<Long, FieldPermScheme> fpsMap = FieldPermSchemeHelper.getFpsMap(fpsIdSet);
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            String fpsDesc = ConstantsHelper.getFps();
            String fpsSensitiveDesc = ConstantsHelper.getFpsSensitive();
            Set<String> appIdSet = new HashSet<>(8);
            // The caller replaces a null list with an empty one, so this loop never sees null.
            for(FieldPermScheme x : delFps){
                String appId = x.getAppId();
                String entityNumber = x.getEntityNumber();
                DynamicObject cloud = cloudMap.get(appId);
                if (null != cloud) {
                    x.setCloudId(cloud.getString("bizcloud.id"));
                    x.setCloudName(cloud.getString("bizcloud.name"));
                }
                appIdSet.add(appId);
                x.setAppName(appIdNameMap.get(appId));
                x.setEntityName(entityNameMap.get(entityNumber));
                // 填充字段方案名称及敏感字段信息
                FieldPermScheme fieldPermScheme = fpsMap.get(x.getId());
                // The name in the incoming diff is overwritten by the name from the lookup, or by
                // an empty string when the scheme is not found.
                x.setName(null == fieldPermScheme ? "" : fieldPermScheme.getName());
                String sensitive = null == fieldPermScheme ? "" : fieldPermScheme.getSensitive();
                x.setSensitive(sensitive);
                x.setDataChangeType(delDCTEnum);
                x.setDataChangeTypeDesc(delDescConst);
                // The sensitive wording is chosen only when the flag is exactly "1". E.g. "1"
                // gives the delete word plus fpsSensitiveDesc, while "0" or "" gives the delete
                // word plus fpsDesc.
                String opDescSuffix = StringUtils.isNotEmpty(sensitive) && Objects.equals("1", sensitive) ? fpsSensitiveDesc : fpsDesc;
                x.setOpDesc(delDescConst+opDescSuffix);
            }
            // add转
            for(FieldPermScheme x : addFps){
                // Same filling for added schemes, with the ADD change type and the add wording.
                String appId = x.getAppId();
                String entityNumber = x.getEntityNumber();
                DynamicObject cloud = cloudMap.get(appId);
                if (null != cloud) {
                    x.setCloudId(cloud.getString("bizcloud.id"));
                    x.setCloudName(cloud.getString("bizcloud.name"));
                }
                appIdSet.add(appId);
                x.setAppName(appIdNameMap.get(appId));
                x.setEntityName(entityNameMap.get(entityNumber));
                // 填充字段方案名称及敏感字段信息
                FieldPermScheme fieldPermScheme = fpsMap.get(x.getId());
                x.setName(null == fieldPermScheme ? "" : fieldPermScheme.getName());
                String sensitive = null == fieldPermScheme ? "" : fieldPermScheme.getSensitive();
                x.setSensitive(sensitive);
                x.setDataChangeType(addDCTEnum);
                x.setDataChangeTypeDesc(addDescConst);
                String opDescSuffix = StringUtils.isNotEmpty(sensitive) && Objects.equals("1", sensitive) ? fpsSensitiveDesc : fpsDesc;
                x.setOpDesc(addDescConst+opDescSuffix);
            }
            // addFps is appended to delFps, so the caller's delete list grows and becomes the
            // combined list.
            delFps.addAll(addFps);
            if (null == delFps || delFps.isEmpty()) {
                return false;
            }
            // 应用编码
            Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);
            // 真正要执行的sql
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_fps");
            sb.append(
                "(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name, fentity_num, fentity_name,"
                    + " ffpschemeid, ffpschemename, fsensitive,"
                    + " fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            // 16 placeholders for the 16 columns listed above.
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            int size = delFps.size();
            // 本次总共需要生成多少主键
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                FieldPermScheme one = delFps.get(i);
                String cloudId = StrUtil.nullAbleStr(one.getCloudId());
                String cloudName = StrUtil.nullAbleStr(one.getCloudName());
                String appId = StrUtil.nullAbleStr(one.getAppId());
                String appName = StrUtil.nullAbleStr(one.getAppName());
                String entityNumber = StrUtil.nullAbleStr(one.getEntityNumber());
                String entityName = StrUtil.nullAbleStr(one.getEntityName());
                String ffpschemename = StrUtil.nullAbleStr(one.getName());
                String sensitive = StrUtil.nullAbleStr(one.getSensitive());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                // The scheme's own id is written as ffpschemeid, and this table stores the entity
                // number in fentity_num.
                obj = new Object[] {ids[i], fid,cloudId ,cloudName, appId, StrUtil.nullAbleStr(appIdOriNumMap.get(appId))
                    , appName, entityNumber, entityName
                    , one.getId(), ffpschemename, sensitive
                    ,opDesc, curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())  };
                paramList.add(obj);
                // 添加影响实体
                if(null!=influenceEntNumSet){
                    // Entity numbers feed the shared affected-entity set.
                    influenceEntNumSet.add(entityNumber);
                }
            }
            // 批量插入到日志库
            SqlUtil.syncInsert(paramList, sb.toString(), null, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.warn("CommonRoleLogDiffHandler.saveDiffDetail_fps error,", e);
            // 抛异常出去，告知上层调用我这里解析错误
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }


    /**
     * 保存功能权限差异日志
     * @param fid 日志id
     * @param diffMap 解压后的日志数据差异,map
     * @param cloudMap 应用对应的云信息
     * @param appIdNameMap 应用名称
     * @param entityNameMap 实体名称
     * @param allPermitemMap 所有权限项
     * @param influenceEntNumSet 影响实体编码集合
     * @return 是否存在有效数据
     * @throws JsonProcessingException
     */
    private boolean saveDiffDetail_funcPerm(Long fid,Map<String, Object> diffMap,Map<String, DynamicObject> cloudMap, Map<String, String> appIdNameMap, Map<String, String> entityNameMap, Map<String, String> allPermitemMap,Set<String> influenceEntNumSet) throws JsonProcessingException {
        // The three lists are parsed before the try, each with its own mapper. A
        // JsonProcessingException from them is declared on the method and passes straight to
        // saveDiffDetail, whose catch wraps it.
        ObjectMapper delPermItemMapper = new ObjectMapper();
        List<ComRoleFuncPerm> delList =  delPermItemMapper.readValue(delPermItemMapper.writeValueAsString(diffMap.get("delPermItem")), delPermItemMapper.getTypeFactory().constructParametricType(List.class, ComRoleFuncPerm.class));
        delList = null==delList?new ArrayList<>(0):delList;
        ObjectMapper addPermItemMapper = new ObjectMapper();
        List<ComRoleFuncPerm> addList =  addPermItemMapper.readValue(addPermItemMapper.writeValueAsString(diffMap.get("addPermItem")), addPermItemMapper.getTypeFactory().constructParametricType(List.class, ComRoleFuncPerm.class));
        addList = null==addList?new ArrayList<>(0):addList;
        ObjectMapper updatePermItemMapper = new ObjectMapper();
        List<ComRoleFuncPerm> updateList = updatePermItemMapper.readValue(updatePermItemMapper.writeValueAsString(diffMap.get("updatePermItem")), updatePermItemMapper.getTypeFactory().constructParametricType(List.class, ComRoleFuncPerm.class));
        updateList = null==updateList?new ArrayList<>(0):updateList;
        // Converts delete, add and update entries into LogFuncPerm records with cloud, app, entity
        // and permission item names, appending them in that order.
        try {
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            String updateDescConst = ConstantsHelper.getUpdate();
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            String funcPermDesc = ConstantsHelper.getFuncPerm();
            // del转
            List<LogFuncPerm> del = delList.stream().map(x -> {
                LogFuncPerm lfp = new LogFuncPerm();
                String appId = x.getAppId();
                String entityNumber = x.getEntityNumber();
                String permItemId = x.getPermItemId();
                // The cloud id from the entry is kept unless cloudMap has an entry for the app,
                // which then supplies both id and name.
                lfp.setCloudId(x.getCloudId());
                DynamicObject cloud = cloudMap.get(appId);
                if (null != cloud) {
                    lfp.setCloudId(cloud.getString("bizcloud.id"));
                    lfp.setCloudName(cloud.getString("bizcloud.name"));
                }
                lfp.setAppId(appId);
                lfp.setAppName(appIdNameMap.get(appId));
                lfp.setEntityId(entityNumber);
                lfp.setEntityName(entityNameMap.get(entityNumber));
                lfp.setPermItemId(permItemId);
                lfp.setPermItemName(allPermitemMap.get(permItemId));
                lfp.setDataChangeType(delDCTEnum);
                lfp.setDataChangeTypeDesc(delDescConst);
                lfp.setOpDesc(delDescConst+funcPermDesc);
                return lfp;
            }).collect(Collectors.toList());
            // add转
            if(CollectionUtils.isNotEmpty(addList)){
                List<LogFuncPerm> add = addList.stream().map(x -> {
                    LogFuncPerm lfp = new LogFuncPerm();
                    String appId = x.getAppId();
                    String entityNumber = x.getEntityNumber();
                    String permItemId = x.getPermItemId();
                    lfp.setCloudId(x.getCloudId());
                    DynamicObject cloud = cloudMap.get(appId);
                    if (null != cloud) {
                        lfp.setCloudId(cloud.getString("bizcloud.id"));
                        lfp.setCloudName(cloud.getString("bizcloud.name"));
                    }
                    lfp.setAppId(appId);
                    lfp.setAppName(appIdNameMap.get(appId));
                    lfp.setEntityId(entityNumber);
                    lfp.setEntityName(entityNameMap.get(entityNumber));
                    lfp.setPermItemId(permItemId);
                    lfp.setPermItemName(allPermitemMap.get(permItemId));
                    lfp.setDataChangeType(addDCTEnum);
                    lfp.setDataChangeTypeDesc(addDescConst);
                    lfp.setOpDesc(addDescConst+funcPermDesc);
                    return lfp;
                }).collect(Collectors.toList());
                del.addAll(add);
            }
            // update转
            if(CollectionUtils.isNotEmpty(updateList)){
                List<LogFuncPerm> update = updateList.stream().map(x -> {
                    LogFuncPerm lfp = new LogFuncPerm();
                    String appId = x.getAppId();
                    String entityNumber = x.getEntityNumber();
                    String permItemId = x.getPermItemId();
                    lfp.setCloudId(x.getCloudId());
                    DynamicObject cloud = cloudMap.get(appId);
                    if (null != cloud) {
                        lfp.setCloudId(cloud.getString("bizcloud.id"));
                        lfp.setCloudName(cloud.getString("bizcloud.name"));
                    }
                    lfp.setAppId(appId);
                    lfp.setAppName(appIdNameMap.get(appId));
                    lfp.setEntityId(entityNumber);
                    lfp.setEntityName(entityNameMap.get(entityNumber));
                    lfp.setPermItemId(permItemId);
                    String permItemName = allPermitemMap.get(permItemId);
                    lfp.setPermItemName(permItemName);
                    lfp.setDataChangeType(updateDCTEnum);
                    lfp.setDataChangeTypeDesc(updateDescConst);
                    lfp.setOpDesc(updateDescConst+funcPermDesc);
                    return lfp;
                }).collect(Collectors.toList());
                del.addAll(update);
            }
            // Empty only when all three lists were empty.
            if (null == del || del.isEmpty()) {
                return false;
            }
            // Storage is handed to LogFuncPerm.save2DB along with the combined records, the log id
            // and the shared affected-entity set.
            LogFuncPerm.save2DB(del, fid, influenceEntNumSet);
            return true;
        } catch (Exception e) {
            // Rethrown so that saveDiffDetail wraps it and saveLogDiff records the message as the
            // generation status.
            log.warn("CommonRoleLogDiffHandler.saveDiffDetail_funcPerm error,", e);
            // 抛异常出去，告知上层调用我这里解析错误
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }



}
