/*
 * Turns a compressed before/after diff of a business role into rows in the permission-log detail
 * tables. saveLogDiff decompresses the payload and parses it into a map. saveDiffDetailDirect
 * builds the lookup maps once and passes them to one writer per kind of change: common roles,
 * dimension ranges, business-control permissions and disabled permissions, plus a base-info
 * comparison that writes no rows. Each writer turns its del, add and update lists into rows and
 * batch-inserts them with freshly generated ids. The two permission writers fill the shared
 * influenceEntNumSet, which saveLogDiff saves only after every writer has returned; when no writer
 * finds a change, the parent log record is deleted instead.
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

import kd.bos.context.RequestContext;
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
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.enums.EnumsEnable;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.LogDimRange;
import kd.bos.permission.log.model.LogPermBc;
import kd.bos.permission.log.model.LogPermDis;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.busirole.BusiRoleDisFuncPerm;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class BusiRoleLogDiffHandler implements PermLogDiffHandler {

    private static final Log log = LogFactory.getLog(BusiRoleLogDiffHandler.class);

    @Override
    public void delChildTab(String fidStr) {
        // Clears every child table this handler fills for the given log ids: the four diff tables
        // written by the saveDiffDetail writers, and the influenced-user and influenced-entity
        // tables written at the end of saveLogDiff. A diff table added to this handler has to be
        // listed here too, or its rows are not cleared with the others.
        PermLogService.delChildTab("t_perm_log_diff_commrole", fidStr);
        PermLogService.delChildTab("t_perm_log_diff_bcperm", fidStr);
        PermLogService.delChildTab("t_perm_log_diff_disperm", fidStr);
        PermLogService.delChildTab("t_perm_log_diff_dimrange", fidStr);
        PermLogService.delChildTab("t_perm_log_user", fidStr);
        PermLogService.delChildTab("t_perm_log_ent", fidStr);
    }

    /**
     * Left empty. Diffs are not computed here from raw images: saveLogDiff takes a diff that
     * already carries the pre and post images and the del, add and update lists for each category.
     */
    @Override
    @Deprecated
    public void genLogDiff(Long fid, String preImage, String afterImage) {

    }

    /**
     * Entry point for one log record, fid. The method never throws: every failure, including the
     * KDBizException wrappers raised by the writers, ends in the catch at the bottom. On success
     * the record's generation status is set to "success"; on failure it is set to the exception
     * message.
     */
    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        // The steps run in a fixed order: detail rows, then influenced users, then influenced
        // entities, then the status, then the change push. A failure at any step skips all the
        // steps after it.
        try {
            //1 解压差异型数据
            String uncompress = StrUtil.uncompress(diffContent);

            //2 转换为Map
            ObjectMapper diffMapper = new ObjectMapper();
            // Parsing into a raw Map leaves nested lists and objects as plain maps and lists. Each
            // writer later converts its own key into typed beans by writing that value back to
            // JSON and reading it again.
            Map<String, Object> diffMap = diffMapper.readValue(uncompress, Map.class);

            // Shared output parameter for the writers. The business-control and
            // disabled-permission writers add each entity number they log, and saveInfluenceEnt
            // stores the collected set later. Being a set, an entity number that appears in
            // several rows is saved once. The 8 is only a capacity hint.
            Set<String> influenceEntNumSet = new HashSet<>(8);
            //3 将差异型的数据保存到Diff系列的Table：
            boolean existsDiff = saveDiffDetailDirect(fid, diffMap, influenceEntNumSet);
            // When no category reports a change, the parent log record fid is deleted. The method
            // then returns without saving users or entities and without writing a generation
            // status.
            if(!existsDiff){
                //4 若没有差异，则将其删除
                PermLogService.del(Sets.newHashSet(fid));
                return;
            }

            //4 保存影响用户数据列表
            String langStr = (String)diffMap.get("langStr");

            ObjectMapper influenUserIdSetMapper = new ObjectMapper();
            // The influenced user ids arrive as strings. Writing the value back to JSON and
            // reading it again types it as List<String>. A missing key is written as null and read
            // back as null, which the next line turns into an empty set.
            List<String> influenUserIdSet = influenUserIdSetMapper.readValue(influenUserIdSetMapper.writeValueAsString(diffMap.get("influenUserIdSet")), influenUserIdSetMapper.getTypeFactory().constructParametricType(List.class, String.class));
            // Example: ["101","102"] becomes {101L, 102L}. A non-numeric id makes Long.valueOf
            // throw; that failure reaches the catch below and is stored as the status message.
            Set<Long> influenUser = null != influenUserIdSet && !influenUserIdSet.isEmpty() ? influenUserIdSet.stream().map(Long::valueOf).collect(Collectors.toSet()) : Collections.emptySet();
            // User details are loaded in the language carried by the diff. This is the same
            // langStr that saveDiffDetailDirect uses for entity names.
            List<User> userList = UserHelper.getUserListBySet(influenUser, langStr);
            // By this point saveDiffDetailDirect has returned, so influenceEntNumSet already holds
            // every entity number added by the two permission writers. It is saved next, then the
            // status is set to "success". The change push runs last and receives the decompressed
            // text, not the compressed input.
            saveInfluenceUser(fid,userList);

            //5 保存影响主体列表
            PermLogService.saveInfluenceEnt(fid,influenceEntNumSet);

            //6 更新日志的“是否已生成”字段为：已生成
            GenDiffService.updateHasGenDiff(fid, "success");

            //7 差异型日志生成后进行日志推送
            permChangedExt("perm_busirole", uncompress, fid);

        } catch (Exception e) {
            // Only logs and records the failure; nothing is rethrown. Rows inserted before the
            // failure are not removed by this method.
            log.warn("BusiRoleLogDiffHandler.saveLogDiff error", e);
            // The exception message takes the place of "success" as the generation status of fid.
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }

    }

    /**
     * Returns true when at least one category found a change. Every writer always runs, because
     * each result is stored in a local before the results are combined; the || at the end
     * therefore cannot skip a writer. Any exception is logged and rethrown as a KDBizException
     * with code "0" and the original message.
     */
    private boolean saveDiffDetailDirect(Long fid, Map<String, Object> diffMap, Set<String> influenceEntNumSet) {
        //1 获取基础信息
        try{

            //1.1 基础信息：从log表获取业务类型
            Map<String,String> selectField = new HashMap<>(8);
            selectField.put("fbusi_type", "busi_type");
            // Reads the busi_type column of log record fid.
            Map<String,String> results = PermLogService.selectSingleFromPermLog(selectField, fid);
            // A missing log row for fid counts as no difference. saveLogDiff then deletes the
            // record without any detail rows being written.
            if(null == results || results.isEmpty()){
                return false;
            }

            //1.2 基础信息：从diffMap获取语言
            String langStr = (String)diffMap.get("langStr");
            //1.3 各类所需的映射关系：应用id -> 应用名称
            Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
            //1.4 各类所需的映射关系：实体编号 -> 实体名称
            Map<String, String> entityNameMap = FormHelper.getEntityNameMap(null, langStr);
            //1.5 各类所需的映射关系：应用id -> 云
            Map<String, DynamicObject> cloudMap = AppHelper.getCloudMap(null);
            //1.6 各类所需的映射关系：权限项id -> 权限项名称
            Map<String, String> allPermitemMap = PermItemHelper.getAllPermItemIdNameMap();

            //1.7 各类所需对象：前-基础基础信息库
            ObjectMapper baseInfoDB_preMapper = new ObjectMapper();
            // The lookup maps above are built once per call and shared by both permission writers.
            // Entity names use langStr from the diff, while app names, permission-item names and
            // clouds are looked up without it. Each BusiRole image is rebuilt from its parsed map
            // form by writing it to JSON and reading it back as BusiRole; a missing key gives
            // null.
            BusiRole baseInfoDB_pre = baseInfoDB_preMapper.readValue(baseInfoDB_preMapper.writeValueAsString(diffMap.get("baseInfoDB_pre")), BusiRole.class);
            //1.8 各类所需对象：后-基础信息库
            ObjectMapper baseInfoDB_afterMapper = new ObjectMapper();
            BusiRole baseInfoDB_after = baseInfoDB_afterMapper.readValue(baseInfoDB_afterMapper.writeValueAsString(diffMap.get("baseInfoDB_after")), BusiRole.class);


            //2 基础信息差异（基础-基础信息）
            boolean baseInfoDiff = saveDiffDetail_baseInfo(fid, baseInfoDB_pre, baseInfoDB_after);

            //3 保存公共角色差异：公共角色
            boolean comRoleDiff = saveDiffDetail_comRole(fid, diffMap);

            //4 保存应用维度差异：维度对象明细
            boolean dimObjDiff = saveDiffDetail_dimObj(fid, diffMap);

            //5 保存功能权限差异：功能权限-业务控制
            boolean bcFuncPermDiff = saveDiffDetail_bcFuncPermDiff(fid, diffMap, cloudMap, appIdNameMap, entityNameMap, allPermitemMap, influenceEntNumSet);

            //6 保存功能权限差异：功能权限-禁用权限
            boolean disFuncPermDiff = saveDiffDetail_disFuncPermDiff(fid, diffMap, cloudMap, appIdNameMap, entityNameMap, allPermitemMap, influenceEntNumSet);
            // Example: if only the common-role writer reports true, the result is true and the log
            // is kept. If all five are false, saveLogDiff deletes the log record.
            return baseInfoDiff || comRoleDiff || dimObjDiff || bcFuncPermDiff || disFuncPermDiff;
        } catch (Exception ex){
            log.warn("BusiRoleLogDiffHandler.saveDiffDetailDirect error,",ex);
            // The wrapper carries only the message text; the original stack trace appears only in
            // the warning logged just above.
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }

    /**
     * Writes disabled-permission changes to t_perm_log_diff_disperm, one row per entry of
     * delDisFuncPerm, addDisFuncPerm and updateDisFuncPerm, in that order. Returns false without
     * touching the database when all three lists are empty or absent, and true after the batch
     * insert. Each logged entity number is added to influenceEntNumSet. The method matches
     * saveDiffDetail_bcFuncPermDiff except for the keys, the table and the description suffix.
     */
    private boolean saveDiffDetail_disFuncPermDiff(Long fid, Map<String, Object> diffMap, Map<String, DynamicObject> cloudMap, Map<String, String> appIdNameMap, Map<String, String> entityNameMap, Map<String, String> allPermitemMap, Set<String> influenceEntNumSet) throws Exception {
        try{

            List<LogPermDis> all = new ArrayList<>(10);

             //deletes
            ObjectMapper delMapper = new ObjectMapper();
            // Writing the value to JSON and reading it back types each element as
            // BusiRoleDisFuncPerm. A missing key reads back as null and is replaced by an empty
            // list on the next line.
            List<BusiRoleDisFuncPerm> delList = delMapper.readValue(delMapper.writeValueAsString(diffMap.get("delDisFuncPerm")), delMapper.getTypeFactory().constructParametricType(List.class, BusiRoleDisFuncPerm.class));
            delList = null == delList ? new ArrayList<>(0) : delList;

            //adds
            ObjectMapper addMapper = new ObjectMapper();
            List<BusiRoleDisFuncPerm> addList = addMapper.readValue(addMapper.writeValueAsString(diffMap.get("addDisFuncPerm")), addMapper.getTypeFactory().constructParametricType(List.class, BusiRoleDisFuncPerm.class));
            addList = null == addList ? new ArrayList<>(0) : addList;

            //updates
            ObjectMapper updateMapper = new ObjectMapper();
            List<BusiRoleDisFuncPerm> updateList = updateMapper.readValue(updateMapper.writeValueAsString(diffMap.get("updateDisFuncPerm")), updateMapper.getTypeFactory().constructParametricType(List.class, BusiRoleDisFuncPerm.class));
            updateList = null == updateList ? new ArrayList<>(0) : updateList;

            //描述常量
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            String updateDescConst = ConstantsHelper.getUpdate();
            //类型常量
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            //权限操作描述
            String permDescSuffix = ConstantsHelper.getForbidPerm();

            // Collects every app id seen in the three lists. This lets the original app numbers be
            // fetched with a single getAppIdOriNumMap call after the loops, rather than once per
            // row.
            Set<String> appIdSet = new HashSet<>(8);
            //遍历删除
            if(CollectionUtils.isNotEmpty(delList)){
                delList.stream().forEach(x -> {
                    String appIdOfItem = x.getAppId();
                    String entityNumber = x.getEntityNumber();
                    String permItemIdOfItem = x.getPermItemId();

                    LogPermDis item = new LogPermDis();

                    // The cloud id first comes from the entry itself. When cloudMap has the
                    // entry's app, both the id and the name are replaced by that app's bizcloud
                    // values. Example: an entry carrying cloud id c1 whose app is in cloudMap gets
                    // the mapped bizcloud.id instead of c1; an unknown app keeps c1 and leaves the
                    // cloud name unset.
                    item.setCloudId(x.getCloudId());
                    DynamicObject cloud = cloudMap.get(appIdOfItem);
                    if(null != cloud) {
                        item.setCloudId(cloud.getString("bizcloud.id"));
                        item.setCloudName(cloud.getString("bizcloud.name"));
                    }

                    item.setAppId(appIdOfItem);
                    appIdSet.add(appIdOfItem);
                    // Display names come from the lookup maps. An id missing from its map leaves
                    // the name null, and the insert loop passes that null through
                    // StrUtil.nullAbleStr.
                    item.setAppName(appIdNameMap.get(appIdOfItem));

                    item.setEntityId(entityNumber);
                    item.setEntityName(entityNameMap.get(entityNumber));

                    item.setPermItemId(permItemIdOfItem);
                    item.setPermItemName(allPermitemMap.get(permItemIdOfItem));

                    item.setDataChangeType(delDCTEnum);
                    item.setDataChangeTypeDesc(delDescConst);
                    // opDesc is the change text followed by the disabled-permission suffix, for
                    // example the delete text joined with getForbidPerm().
                    item.setOpDesc(delDescConst + permDescSuffix);

                    all.add(item);
                });
            }

            //遍历新增
            if(CollectionUtils.isNotEmpty(addList)){
                // Same mapping as the delete loop. Only the change type, its description and the
                // opDesc prefix (the add text) differ.
                addList.stream().forEach(x -> {
                    String appIdOfItem = x.getAppId();
                    String entityNumber = x.getEntityNumber();
                    String permItemIdOfItem = x.getPermItemId();

                    LogPermDis item = new LogPermDis();

                    item.setCloudId(x.getCloudId());
                    DynamicObject cloud = cloudMap.get(appIdOfItem);
                    if(null != cloud) {
                        item.setCloudId(cloud.getString("bizcloud.id"));
                        item.setCloudName(cloud.getString("bizcloud.name"));
                    }

                    item.setAppId(appIdOfItem);
                    appIdSet.add(appIdOfItem);
                    item.setAppName(appIdNameMap.get(appIdOfItem));

                    item.setEntityId(entityNumber);
                    item.setEntityName(entityNameMap.get(entityNumber));

                    item.setPermItemId(permItemIdOfItem);
                    item.setPermItemName(allPermitemMap.get(permItemIdOfItem));

                    item.setDataChangeType(addDCTEnum);
                    item.setDataChangeTypeDesc(addDescConst);
                    item.setOpDesc(addDescConst + permDescSuffix);

                    all.add(item);
                });
            }

            //遍历修改
            if(CollectionUtils.isNotEmpty(updateList)){
                // Same mapping again, tagged with UPDATE and prefixed with the update text.
                updateList.stream().forEach(x -> {
                    String appIdOfItem = x.getAppId();
                    String entityNumber = x.getEntityNumber();
                    String permItemIdOfItem = x.getPermItemId();

                    LogPermDis item = new LogPermDis();

                    item.setCloudId(x.getCloudId());
                    DynamicObject cloud = cloudMap.get(appIdOfItem);
                    if(null != cloud) {
                        item.setCloudId(cloud.getString("bizcloud.id"));
                        item.setCloudName(cloud.getString("bizcloud.name"));
                    }

                    item.setAppId(appIdOfItem);
                    appIdSet.add(appIdOfItem);
                    item.setAppName(appIdNameMap.get(appIdOfItem));

                    item.setEntityId(entityNumber);
                    item.setEntityName(entityNameMap.get(entityNumber));

                    item.setPermItemId(permItemIdOfItem);
                    item.setPermItemName(allPermitemMap.get(permItemIdOfItem));

                    item.setDataChangeType(updateDCTEnum);
                    item.setDataChangeTypeDesc(updateDescConst);
                    item.setOpDesc(updateDescConst + permDescSuffix);

                    all.add(item);
                });
            }

            // The three lists are the only source of rows. When all of them were empty, no SQL is
            // run and this category reports no change.
            if(null == all || all.isEmpty()){
                return false;
            }

            // Maps each collected app id to its original number for the fapp_num column, resolved
            // once for the whole batch. An app id without an entry gives a null that is passed
            // through StrUtil.nullAbleStr.
            Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);

            StringBuilder sb = new StringBuilder();
            // The column list, the placeholders and the Object[] built below must stay aligned: 15
            // columns, 15 placeholders and 15 values, all in the same order. Adding a column means
            // changing all three together.
            sb.append("insert into ").append("t_perm_log_diff_disperm");
            //Fields of t_perm_log_diff_disperm
            sb.append("(fid,")
                    .append(" fperm_logid,")
                    .append(" fcloud_id,")
                    .append(" fcloud_name,")
                    .append(" fapp_id,")
                    .append(" fapp_num,")
                    .append(" fapp_name,")
                    .append(" fentity_id,")
                    .append(" fentity_name,")
                    .append(" fperm_item_id,")
                    .append(" fperm_item_name,")
                    .append(" fop_desc,")
                    .append(" fcreate_time,")
                    .append(" fdatachange_type,")
                    .append(" fdatachange_type_desc)");

            //placeholders of t_perm_log_diff_disperm
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = all.size();
            // One generated id per row. Index i pairs ids[i] with all.get(i), so ids.length always
            // equals the row count.
            long[] ids = ID.genLongIds(size);

            List<Object[]> paramList = new ArrayList<>(size);
            // Every row of this batch gets the same creation timestamp.
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            //遍历集合批量构建到List<Object[]>
            for (int i = 0; i < size; i++) {
                LogPermDis one = all.get(i);
                String cloudId = StrUtil.nullAbleStr(one.getCloudId());
                String cloudName = StrUtil.nullAbleStr(one.getCloudName());
                String appId = StrUtil.nullAbleStr(one.getAppId());
                String appName = StrUtil.nullAbleStr(one.getAppName());
                String entityId = StrUtil.nullAbleStr(one.getEntityId());
                String entityName = StrUtil.nullAbleStr(one.getEntityName());
                String permItemId = StrUtil.nullAbleStr(one.getPermItemId());
                String permItemName = StrUtil.nullAbleStr(one.getPermItemName());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());

                // fperm_logid receives fid, tying each row to its parent log record.
                // fdatachange_type gets the enum's type code, and fdatachange_type_desc gets
                // String.valueOf of that same code.
                obj = new Object[]{
                        ids[i],
                        fid,
                        cloudId,
                        cloudName,
                        appId,
                        StrUtil.nullAbleStr(appIdOriNumMap.get(appId)),
                        appName,
                        entityId,
                        entityName,
                        permItemId,
                        permItemName,
                        opDesc,
                        curTime,
                        one.getDataChangeType().getType(),
                        String.valueOf(one.getDataChangeType().getType())
                };
                paramList.add(obj);

                // The entity number added here is the StrUtil.nullAbleStr result. The null check
                // lets a caller pass no set and still have the rows written.
                if(null != influenceEntNumSet){
                    influenceEntNumSet.add(entityId);
                }
            }

            //推送sql到sqlUtil工具类执行同步新增
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);

            // Reached only after SqlUtil.syncInsert has returned. The rows go to DBRoute.log with
            // a batch size of 5000, and true tells saveDiffDetailDirect that this category
            // changed.
            return true;
        }catch (Exception e){
            // Logs and rethrows as a KDBizException with code "0". saveDiffDetailDirect wraps it
            // again, and saveLogDiff finally records the message.
            log.warn("BusiRoleLogDiffHandler.saveDiffDetail_disFuncPermDiff error,",e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }

    }

    /**
     * Business-control counterpart of saveDiffDetail_disFuncPermDiff. It reads delBcFuncPerm,
     * addBcFuncPerm and updateBcFuncPerm, adds the getBcPerm() suffix to opDesc, and writes to
     * t_perm_log_diff_bcperm using the same 15 columns. It also adds entity numbers to
     * influenceEntNumSet, so the two permission writers together decide which entities are
     * recorded as influenced.
     */
    private boolean saveDiffDetail_bcFuncPermDiff(Long fid, Map<String, Object> diffMap, Map<String, DynamicObject> cloudMap, Map<String, String> appIdNameMap, Map<String, String> entityNameMap, Map<String, String> allPermitemMap, Set<String> influenceEntNumSet) throws Exception {
        try{

            List<LogPermBc> all = new ArrayList<>(10);

            //deletes
            ObjectMapper delMapper = new ObjectMapper();
            // Each element is typed as BusiRoleBcFuncPerm by writing it to JSON and reading it
            // back. A missing key gives null, which becomes an empty list on the next line.
            List<BusiRoleBcFuncPerm> delList = delMapper.readValue(delMapper.writeValueAsString(diffMap.get("delBcFuncPerm")), delMapper.getTypeFactory().constructParametricType(List.class, BusiRoleBcFuncPerm.class));
            delList = null == delList ? new ArrayList<>(0) : delList;

            //adds
            ObjectMapper addMapper = new ObjectMapper();
            List<BusiRoleBcFuncPerm> addList = addMapper.readValue(addMapper.writeValueAsString(diffMap.get("addBcFuncPerm")), addMapper.getTypeFactory().constructParametricType(List.class, BusiRoleBcFuncPerm.class));
            addList = null == addList ? new ArrayList<>(0) : addList;

            //updates
            ObjectMapper updateMapper = new ObjectMapper();
            List<BusiRoleBcFuncPerm> updateList = updateMapper.readValue(updateMapper.writeValueAsString(diffMap.get("updateBcFuncPerm")), updateMapper.getTypeFactory().constructParametricType(List.class, BusiRoleBcFuncPerm.class));
            updateList = null == updateList ? new ArrayList<>(0) : updateList;

            //描述常量
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            String updateDescConst = ConstantsHelper.getUpdate();
            //类型常量
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            //权限操作描述
            String permDescSuffix = ConstantsHelper.getBcPerm();

            // App ids from all three lists are gathered so that the original app numbers can be
            // resolved in one call after the loops.
            Set<String> appIdSet = new HashSet<>(8);
            //遍历删除
            if(CollectionUtils.isNotEmpty(delList)){
                delList.stream().forEach(x -> {
                    String appIdOfItem = x.getAppId();
                    String entityNumber = x.getEntityNumber();
                    String permItemIdOfItem = x.getPermItemId();

                    LogPermBc item = new LogPermBc();

                    // As in the disabled-permission writer, the entry's own cloud id is replaced,
                    // and the cloud name set, only when cloudMap has the entry's app.
                    item.setCloudId(x.getCloudId());
                    DynamicObject cloud = cloudMap.get(appIdOfItem);
                    if(null != cloud) {
                        item.setCloudId(cloud.getString("bizcloud.id"));
                        item.setCloudName(cloud.getString("bizcloud.name"));
                    }

                    item.setAppId(appIdOfItem);
                    appIdSet.add(appIdOfItem);
                    item.setAppName(appIdNameMap.get(appIdOfItem));

                    item.setEntityId(entityNumber);
                    item.setEntityName(entityNameMap.get(entityNumber));

                    item.setPermItemId(permItemIdOfItem);
                    item.setPermItemName(allPermitemMap.get(permItemIdOfItem));

                    item.setDataChangeType(delDCTEnum);
                    item.setDataChangeTypeDesc(delDescConst);
                    // opDesc joins the delete text with the business-control suffix from
                    // getBcPerm().
                    item.setOpDesc(delDescConst + permDescSuffix);

                    all.add(item);
                });
            }

            //遍历新增
            if(CollectionUtils.isNotEmpty(addList)){
                // Identical to the delete loop except for ADD, the add description and the add
                // prefix of opDesc.
                addList.stream().forEach(x -> {
                    String appIdOfItem = x.getAppId();
                    String entityNumber = x.getEntityNumber();
                    String permItemIdOfItem = x.getPermItemId();

                    LogPermBc item = new LogPermBc();

                    item.setCloudId(x.getCloudId());
                    DynamicObject cloud = cloudMap.get(appIdOfItem);
                    if(null != cloud) {
                        item.setCloudId(cloud.getString("bizcloud.id"));
                        item.setCloudName(cloud.getString("bizcloud.name"));
                    }

                    item.setAppId(appIdOfItem);
                    appIdSet.add(appIdOfItem);
                    item.setAppName(appIdNameMap.get(appIdOfItem));

                    item.setEntityId(entityNumber);
                    item.setEntityName(entityNameMap.get(entityNumber));

                    item.setPermItemId(permItemIdOfItem);
                    item.setPermItemName(allPermitemMap.get(permItemIdOfItem));

                    item.setDataChangeType(addDCTEnum);
                    item.setDataChangeTypeDesc(addDescConst);
                    item.setOpDesc(addDescConst + permDescSuffix);

                    all.add(item);
                });
            }

            //遍历修改
            if(CollectionUtils.isNotEmpty(updateList)){
                // Identical again, tagged UPDATE with the update description and prefix.
                updateList.stream().forEach(x -> {
                    String appIdOfItem = x.getAppId();
                    String entityNumber = x.getEntityNumber();
                    String permItemIdOfItem = x.getPermItemId();

                    LogPermBc item = new LogPermBc();

                    item.setCloudId(x.getCloudId());
                    DynamicObject cloud = cloudMap.get(appIdOfItem);
                    if(null != cloud) {
                        item.setCloudId(cloud.getString("bizcloud.id"));
                        item.setCloudName(cloud.getString("bizcloud.name"));
                    }

                    item.setAppId(appIdOfItem);
                    appIdSet.add(appIdOfItem);
                    item.setAppName(appIdNameMap.get(appIdOfItem));

                    item.setEntityId(entityNumber);
                    item.setEntityName(entityNameMap.get(entityNumber));

                    item.setPermItemId(permItemIdOfItem);
                    item.setPermItemName(allPermitemMap.get(permItemIdOfItem));

                    item.setDataChangeType(updateDCTEnum);
                    item.setDataChangeTypeDesc(updateDescConst);
                    item.setOpDesc(updateDescConst + permDescSuffix);

                    all.add(item);
                });
            }

            // No entries in any list means no insert and a false result for this category.
            if(null == all || all.isEmpty()){
                return false;
            }

            // Resolves fapp_num for every row with a single lookup over the collected app ids.
            Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);

            StringBuilder sb = new StringBuilder();
            // 15 columns, 15 placeholders and 15 values in the Object[] below. Their order must
            // match one for one.
            sb.append("insert into ").append("t_perm_log_diff_bcperm");
            //Fields of t_perm_log_diff_bcperm
            sb.append("(fid,")
                    .append(" fperm_logid,")
                    .append(" fcloud_id,")
                    .append(" fcloud_name,")
                    .append(" fapp_id,")
                    .append(" fapp_num,")
                    .append(" fapp_name,")
                    .append(" fentity_id,")
                    .append(" fentity_name,")
                    .append(" fperm_item_id,")
                    .append(" fperm_item_name,")
                    .append(" fop_desc,")
                    .append(" fcreate_time,")
                    .append(" fdatachange_type,")
                    .append(" fdatachange_type_desc)");

            //placeholders of t_perm_log_diff_bcperm
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = all.size();
            // Row ids are generated in one call, one per element of all, and matched to rows by
            // index.
            long[] ids = ID.genLongIds(size);

            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            //遍历集合批量构建到List<Object[]>
            for (int i = 0; i < size; i++) {
                LogPermBc one = all.get(i);
                String cloudId = StrUtil.nullAbleStr(one.getCloudId());
                String cloudName = StrUtil.nullAbleStr(one.getCloudName());
                String appId = StrUtil.nullAbleStr(one.getAppId());
                String appName = StrUtil.nullAbleStr(one.getAppName());
                String entityId = StrUtil.nullAbleStr(one.getEntityId());
                String entityName = StrUtil.nullAbleStr(one.getEntityName());
                String permItemId = StrUtil.nullAbleStr(one.getPermItemId());
                String permItemName = StrUtil.nullAbleStr(one.getPermItemName());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());

                // The values follow the column order exactly. The last two are the change-type
                // code and String.valueOf of that same code.
                obj = new Object[]{
                        ids[i],
                        fid,
                        cloudId,
                        cloudName,
                        appId,
                        StrUtil.nullAbleStr(appIdOriNumMap.get(appId)),
                        appName,
                        entityId,
                        entityName,
                        permItemId,
                        permItemName,
                        opDesc,
                        curTime,
                        one.getDataChangeType().getType(),
                        String.valueOf(one.getDataChangeType().getType())
                };
                paramList.add(obj);

                // Adds the normalised entity number to the shared set, which saveLogDiff stores as
                // an influenced entity after all writers finish.
                if(null != influenceEntNumSet){
                    influenceEntNumSet.add(entityId);
                }
            }

            //推送sql到sqlUtil工具类执行同步新增
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);

            // True only after the insert into t_perm_log_diff_bcperm has returned.
            return true;
        }catch (Exception e){
            // Logs and rethrows as a KDBizException with code "0", carrying only the message.
            log.warn("BusiRoleLogDiffHandler.saveDiffDetail_bcFuncPermDiff error,",e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Writes dimension-range changes to t_perm_log_diff_dimrange from delDimObj, addDimObj and
     * updateDimObj. Unlike the permission writers, it resolves dimension numbers and names through
     * IsoDimHelper, grouped by dimension type, and it does not add to influenceEntNumSet. Returns
     * false with no insert when all three lists are empty.
     */
    private boolean saveDiffDetail_dimObj(Long fid, Map<String, Object> diffMap) {
        try{

            List<LogDimRange> all = new ArrayList<>(10);
            //deletes
            ObjectMapper delDimObjMapper = new ObjectMapper();
            // Each element is typed as BusiRoleDimObj by writing it to JSON and reading it back. A
            // missing key gives null, replaced by an empty list.
            List<BusiRoleDimObj> delList = delDimObjMapper.readValue(delDimObjMapper.writeValueAsString(diffMap.get("delDimObj")), delDimObjMapper.getTypeFactory().constructParametricType(List.class, BusiRoleDimObj.class));
            delList = null == delList ? new ArrayList<>(0) : delList;

            //adds
            ObjectMapper addDimObjMapper = new ObjectMapper();
            List<BusiRoleDimObj> addList = addDimObjMapper.readValue(addDimObjMapper.writeValueAsString(diffMap.get("addDimObj")), addDimObjMapper.getTypeFactory().constructParametricType(List.class, BusiRoleDimObj.class));
            addList = null == addList ? new ArrayList<>(0) : addList;

            //updates
            ObjectMapper updateDimObjMapper = new ObjectMapper();
            List<BusiRoleDimObj> updateList = updateDimObjMapper.readValue(updateDimObjMapper.writeValueAsString(diffMap.get("updateDimObj")), updateDimObjMapper.getTypeFactory().constructParametricType(List.class, BusiRoleDimObj.class));
            updateList = null == updateList ? new ArrayList<>(0) : updateList;

            //描述常量
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            String updateDescConst = ConstantsHelper.getUpdate();
            //类型常量
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            //包含下级组织
            String includeDesc = ConstantsHelper.getInclude();
            String notIncludeDesc = ConstantsHelper.getNotInclude();

            // Groups dimension ids by dimension type across all three lists, so that each type is
            // queried only once. Example: a deleted (type T, id 5) and an added (type T, id 7)
            // give {T: {5, 7}}; the same id appearing in two lists is stored once.
            Map<String, Set<Long>> dimTypeDimIdSetMap = new HashMap<>(8);
            if(CollectionUtils.isNotEmpty(delList)) {
                delList.stream().forEach(x -> dimTypeDimIdSetMap.computeIfAbsent(x.getDimTypeSmall(), k -> new HashSet<>(8)).add(x.getDimId()));
            }
            if(CollectionUtils.isNotEmpty(addList)) {
                addList.stream().forEach(x -> dimTypeDimIdSetMap.computeIfAbsent(x.getDimTypeSmall(), k -> new HashSet<>(8)).add(x.getDimId()));
            }
            if(CollectionUtils.isNotEmpty(updateList)) {
                updateList.stream().forEach(x -> dimTypeDimIdSetMap.computeIfAbsent(x.getDimTypeSmall(), k -> new HashSet<>(8)).add(x.getDimId()));
            }

            // Dimension type names are read in the current request's language, not in langStr from
            // the diff. The result is keyed by dimension type.
            Map<String, Map<String, Object>> permCtrlTypeMap = IsoDimHelper.getPermCtrlTypeMap(RequestContext.get().getLang().name());

            Map<String, String> dimTypeNameMap = new HashMap<>(8);
            Map<String, Map<String, Set<Dim>>> dimTypeDimIdDimSetMap = new HashMap<>(8);
            for (Map.Entry<String, Set<Long>> dimTypeEntry : dimTypeDimIdSetMap.entrySet()) {

                String key = dimTypeEntry.getKey();
                Set<Long> dimIdSet = dimTypeEntry.getValue();

                // Ids are turned into strings because getDimSetMap is queried by "id" with string
                // values. Its result is keyed by those strings, so each row later looks up
                // String.valueOf(dimId).
                Map<String, Set<Dim>> dimIdDimSetMap = IsoDimHelper.getDimSetMap(dimIdSet.stream().map(String::valueOf).collect(Collectors.toSet()), "id", key);
                dimTypeDimIdDimSetMap.computeIfAbsent(key, k -> new HashMap<>(8)).putAll(dimIdDimSetMap);

                Map<String, Object> dimTypeMap = permCtrlTypeMap.get(key);
                // A type that is absent from permCtrlTypeMap gets no entry in dimTypeNameMap. Its
                // rows then carry a null type description.
                if(null != dimTypeMap && !dimTypeMap.isEmpty()) {
                    String dimTypeName = (String)dimTypeMap.get("fname");
                    dimTypeNameMap.put(key, dimTypeName);
                }
            }

            //遍历删除
            if(CollectionUtils.isNotEmpty(delList)){
                delList.stream().forEach(x -> {
                    Boolean includeSub = x.getIncludeSub();
                    String dimTypeSmall = x.getDimTypeSmall();
                    Long dimId = x.getDimId();
                    String dimTypeDescOfItem = dimTypeNameMap.get(dimTypeSmall);

                    LogDimRange item = new LogDimRange();

                    // The dimension number and name stay unset when either the type or the id was
                    // not found. When the id maps to several Dim objects, whichever one the set
                    // yields first is used.
                    Map<String, Set<Dim>> dimSetMapOfType = dimTypeDimIdDimSetMap.get(dimTypeSmall);
                    if(null != dimSetMapOfType && !dimSetMapOfType.isEmpty()) {

                        Set<Dim> dims = dimSetMapOfType.get(String.valueOf(dimId));
                        if(null != dims && !dims.isEmpty()) {

                            Dim dim = dims.stream().findFirst().orElse(null);
                            if(null != dim) {
                                item.setDimNumber(dim.getDimNumber());
                                item.setDimName(dim.getDimName());
                            }
                        }
                    }
                    item.setDimId(dimId);
                    // includeSub true stores "1" with the include text; false stores "0" with the
                    // not-include text.
                    item.setIncludesuborg(includeSub ? "1" : "0");
                    item.setIncludesuborgDesc(includeSub ? includeDesc : notIncludeDesc);
                    item.setDimType(dimTypeSmall);
                    item.setDimTypeDesc(dimTypeDescOfItem);

                    item.setDataChangeType(delDCTEnum);
                    item.setDataChangeTypeDesc(delDescConst);
                    // opDesc is the change text followed by the dimension type name taken from
                    // fname.
                    item.setOpDesc(delDescConst + dimTypeDescOfItem);

                    all.add(item);
                });
            }

            //遍历新增
            if(CollectionUtils.isNotEmpty(addList)){
                // Same lookups and fields as the delete loop, tagged ADD with the add description
                // and prefix.
                addList.stream().forEach(x -> {
                    Boolean includeSub = x.getIncludeSub();
                    String dimTypeSmall = x.getDimTypeSmall();
                    Long dimId = x.getDimId();
                    String dimTypeDescOfItem = dimTypeNameMap.get(dimTypeSmall);

                    LogDimRange item = new LogDimRange();

                    Map<String, Set<Dim>> dimSetMapOfType = dimTypeDimIdDimSetMap.get(dimTypeSmall);
                    if(null != dimSetMapOfType && !dimSetMapOfType.isEmpty()) {

                        Set<Dim> dims = dimSetMapOfType.get(String.valueOf(dimId));
                        if(null != dims && !dims.isEmpty()) {

                            Dim dim = dims.stream().findFirst().orElse(null);
                            if(null != dim) {
                                item.setDimNumber(dim.getDimNumber());
                                item.setDimName(dim.getDimName());
                            }
                        }
                    }
                    item.setDimId(dimId);
                    item.setIncludesuborg(includeSub ? "1" : "0");
                    item.setIncludesuborgDesc(includeSub ? includeDesc : notIncludeDesc);
                    item.setDimType(dimTypeSmall);
                    item.setDimTypeDesc(dimTypeDescOfItem);

                    item.setDataChangeType(addDCTEnum);
                    item.setDataChangeTypeDesc(addDescConst);
                    item.setOpDesc(addDescConst + dimTypeDescOfItem);

                    all.add(item);
                });
            }

            //遍历修改
            if(CollectionUtils.isNotEmpty(updateList)){
                // Same again, tagged UPDATE with the update description and prefix.
                updateList.stream().forEach(x -> {
                    Boolean includeSub = x.getIncludeSub();
                    String dimTypeSmall = x.getDimTypeSmall();
                    Long dimId = x.getDimId();
                    String dimTypeDescOfItem = dimTypeNameMap.get(dimTypeSmall);

                    LogDimRange item = new LogDimRange();

                    Map<String, Set<Dim>> dimSetMapOfType = dimTypeDimIdDimSetMap.get(dimTypeSmall);
                    if(null != dimSetMapOfType && !dimSetMapOfType.isEmpty()) {

                        Set<Dim> dims = dimSetMapOfType.get(String.valueOf(dimId));
                        if(null != dims && !dims.isEmpty()) {

                            Dim dim = dims.stream().findFirst().orElse(null);
                            if(null != dim) {
                                item.setDimNumber(dim.getDimNumber());
                                item.setDimName(dim.getDimName());
                            }
                        }
                    }
                    item.setDimId(dimId);
                    item.setIncludesuborg(includeSub ? "1" : "0");
                    item.setIncludesuborgDesc(includeSub ? includeDesc : notIncludeDesc);
                    item.setDimType(dimTypeSmall);
                    item.setDimTypeDesc(dimTypeDescOfItem);

                    item.setDataChangeType(updateDCTEnum);
                    item.setDataChangeTypeDesc(updateDescConst);
                    item.setOpDesc(updateDescConst + dimTypeDescOfItem);

                    all.add(item);
                });
            }

            // With all three lists empty, nothing is written and false is returned.
            if(null == all || all.isEmpty()){
                return false;
            }

            StringBuilder sb = new StringBuilder();
            // 13 columns, 13 placeholders and 13 values. fdimtypedesc comes last, after the
            // change-type columns, so the Object[] below also puts dimTypeDesc last.
            sb.append("insert into ").append("t_perm_log_diff_dimrange");
            //Fields of t_perm_log_diff_dimrange
            sb.append("(fid,")
                    .append(" fperm_logid,")
                    .append(" fdim_id,")
                    .append(" fdim_number,")
                    .append(" fdim_name,")
                    .append(" finclude_suborg,")
                    .append(" finclude_suborg_desc,")
                    .append(" fdimtype,")
                    .append(" fop_desc,")
                    .append(" fcreate_time,")
                    .append(" fdatachange_type,")
                    .append(" fdatachange_type_desc,")
                    .append(" fdimtypedesc)");

            //placeholders of t_perm_log_diff_dimrange
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = all.size();
            // One generated id per row, matched by index i.
            long[] ids = ID.genLongIds(size);

            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            //遍历集合批量构建到List<Object[]>
            for (int i = 0; i < size; i++) {
                LogDimRange one = all.get(i);
                // dimId is passed as the Long from the entry, while the string fields go through
                // StrUtil.nullAbleStr.
                Long dimId = one.getDimId();
                String dimNumber = StrUtil.nullAbleStr(one.getDimNumber());
                String dimName = StrUtil.nullAbleStr(one.getDimName());
                String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
                String includesuborgDesc = StrUtil.nullAbleStr(one.getIncludesuborgDesc());
                String dimType = StrUtil.nullAbleStr(one.getDimType());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                String dimTypeDesc = StrUtil.nullAbleStr(one.getDimTypeDesc());

                obj = new Object[]{
                        ids[i],
                        fid,
                        dimId,
                        dimNumber,
                        dimName,
                        includesuborg,
                        includesuborgDesc,
                        dimType,
                        opDesc,
                        curTime,
                        one.getDataChangeType().getType(),
                        String.valueOf(one.getDataChangeType().getType()),
                        dimTypeDesc
                };
                paramList.add(obj);
            }

            //推送sql到sqlUtil工具类执行同步新增
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);

            // Reached only after SqlUtil.syncInsert returns. This writer passes
            // PermHelperConst.SQL_INSERT_BATCH_NUM_5000 as the batch size, on DBRoute.log.
            return Boolean.TRUE;
        }catch (Exception e){
            // Logs and rethrows as a KDBizException with code "0".
            log.warn("BusiRoleLogDiffHandler.saveDiffDetail_dimObj error,",e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Writes common-role changes to t_perm_log_diff_commrole from delComRole, addComRole and
     * updateComRole. Role numbers are collected while the rows are built, so that role ids can be
     * resolved from the numbers in one PermRoleHelper call. Returns false with no insert when all
     * lists are empty; it does not add to influenceEntNumSet.
     */
    private boolean saveDiffDetail_comRole(Long fid, Map<String, Object> diffMap) {
        try{

            List<LogCommonRole> all = new ArrayList<>(10);
            //deletes
            ObjectMapper delComRoleMapper = new ObjectMapper();
            // Each element is typed as BusiRoleComRole by writing it to JSON and reading it back.
            // A missing key gives null, replaced by an empty list.
            List<BusiRoleComRole> delList = delComRoleMapper.readValue(delComRoleMapper.writeValueAsString(diffMap.get("delComRole")), delComRoleMapper.getTypeFactory().constructParametricType(List.class, BusiRoleComRole.class));
            delList = null == delList ? new ArrayList<>(0) : delList;

            //adds
            ObjectMapper addComRoleMapper = new ObjectMapper();
            List<BusiRoleComRole> addList = addComRoleMapper.readValue(addComRoleMapper.writeValueAsString(diffMap.get("addComRole")), addComRoleMapper.getTypeFactory().constructParametricType(List.class, BusiRoleComRole.class));
            addList = null == addList ? new ArrayList<>(0) : addList;

            //updates
            ObjectMapper updateComRoleMapper = new ObjectMapper();
            List<BusiRoleComRole> updateList = updateComRoleMapper.readValue(updateComRoleMapper.writeValueAsString(diffMap.get("updateComRole")), updateComRoleMapper.getTypeFactory().constructParametricType(List.class, BusiRoleComRole.class));
            updateList = null == updateList ? new ArrayList<>(0) : updateList;

            //描述常量
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            String updateDescConst = ConstantsHelper.getUpdate();
            //类型常量
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            //权限操作描述
            String permDescSuffix = ConstantsHelper.getCommonRole();

            // Role numbers from all three lists, used after the loops to look up role ids in one
            // call.
            Set<String> roleNumSet = new HashSet<>(8);
            //遍历删除
            if(CollectionUtils.isNotEmpty(delList)){
                delList.stream().forEach(x -> {
                    LogCommonRole item = new LogCommonRole();

                    item.setRoleId(x.getComRoleId());
                    item.setRoleNumber(x.getComRoleNumber());
                    roleNumSet.add(x.getComRoleNumber());
                    item.setRoleName(x.getComRoleName());

                    String comRoleEnable = x.getComRoleEnable();
                    // The enable description is the enabled text unless the flag is empty or "0".
                    // Example: "1" gives the enabled text, while "0", "" or null give the disabled
                    // text. The raw flag is stored unchanged beside it.
                    item.setEnableDesc(!StringUtils.isEmpty(comRoleEnable) && !Objects.equals("0",comRoleEnable)  ? EnumsEnable.ENABLE.getDesc() : EnumsEnable.DISABLE.getDesc());
                    item.setEnable(comRoleEnable);

                    item.setDataChangeType(delDCTEnum);
                    item.setDataChangeTypeDesc(delDescConst);
                    item.setOpDesc(delDescConst + permDescSuffix);

                    all.add(item);
                });
            }

            //遍历新增
            if(CollectionUtils.isNotEmpty(addList)){
                // Same mapping as the delete loop, tagged ADD with the add description and prefix.
                addList.stream().forEach(x -> {
                    LogCommonRole item = new LogCommonRole();

                    item.setRoleId(x.getComRoleId());
                    item.setRoleNumber(x.getComRoleNumber());
                    roleNumSet.add(x.getComRoleNumber());
                    item.setRoleName(x.getComRoleName());

                    String comRoleEnable = x.getComRoleEnable();
                    item.setEnableDesc(!StringUtils.isEmpty(comRoleEnable) && !Objects.equals("0",comRoleEnable)  ? EnumsEnable.ENABLE.getDesc() : EnumsEnable.DISABLE.getDesc());
                    item.setEnable(comRoleEnable);

                    item.setDataChangeType(addDCTEnum);
                    item.setDataChangeTypeDesc(addDescConst);
                    item.setOpDesc(addDescConst + permDescSuffix);

                    all.add(item);
                });
            }

            //遍历修改
            if(CollectionUtils.isNotEmpty(updateList)){
                // Same mapping, tagged UPDATE with the update description and prefix.
                updateList.stream().forEach(x -> {
                    LogCommonRole item = new LogCommonRole();

                    item.setRoleId(x.getComRoleId());
                    item.setRoleNumber(x.getComRoleNumber());
                    roleNumSet.add(x.getComRoleNumber());
                    item.setRoleName(x.getComRoleName());

                    String comRoleEnable = x.getComRoleEnable();
                    item.setEnableDesc(!StringUtils.isEmpty(comRoleEnable) && !Objects.equals("0",comRoleEnable)  ? EnumsEnable.ENABLE.getDesc() : EnumsEnable.DISABLE.getDesc());
                    item.setEnable(comRoleEnable);

                    item.setDataChangeType(updateDCTEnum);
                    item.setDataChangeTypeDesc(updateDescConst);
                    item.setOpDesc(updateDescConst + permDescSuffix);

                    all.add(item);
                });
            }

            // Nothing in any list means nothing is written and this category reports no change.
            if(null == all || all.isEmpty()){
                return false;
            }

            // frole_id is taken from this lookup by role number, not from the role id copied off
            // the entry. A number with no entry gives a null frole_id.
            Map<String, String> roleNumIdMap = PermRoleHelper.getRoleNumIdMap(roleNumSet);

            // 11 columns, 11 placeholders and 11 values in the Object[] below, all in the same
            // order.
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_commrole");
            //Fields of t_perm_log_diff_commrole
            sb.append("(fid,")
                    .append(" fperm_logid,")
                    .append(" frole_id,")
                    .append(" frole_number,")
                    .append(" frole_name,")
                    .append(" fenable,")
                    .append(" fop_enable_desc,")
                    .append(" fop_desc,")
                    .append(" fcreate_time,")
                    .append(" fdatachange_type,")
                    .append(" fdatachange_type_desc)");

            //placeholders of t_perm_log_diff_commrole
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?)");

            int size = all.size();
            long[] ids = ID.genLongIds(size);

            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            //遍历集合批量构建到List<Object[]>
            for (int i = 0; i < size; i++) {
                LogCommonRole one = all.get(i);

                String roleNumber = StrUtil.nullAbleStr(one.getRoleNumber());
                String roleName = StrUtil.nullAbleStr(one.getRoleName());
                String enable = StrUtil.nullAbleStr(one.getEnable());
                String enableDesc = StrUtil.nullAbleStr(one.getEnableDesc());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());

                // roleNumber is the StrUtil.nullAbleStr result, and it also serves as the key into
                // roleNumIdMap.
                obj = new Object[]{
                        ids[i],
                        fid,
                        roleNumIdMap.get(roleNumber),
                        roleNumber,
                        roleName,
                        enable,
                        enableDesc,
                        opDesc,
                        curTime,
                        one.getDataChangeType().getType(),
                        String.valueOf(one.getDataChangeType().getType())
                };
                paramList.add(obj);
            }

            //推送sql到sqlUtil工具类执行同步新增
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);

            // True only after the insert into t_perm_log_diff_commrole has returned.
            return true;
        }catch (Exception e){
            // Logs and rethrows as a KDBizException with code "0", carrying only the message.
            log.warn("BusiRoleLogDiffHandler.saveDiffDetail_comRole error,",e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Reports a base-information change when the two images are not equal under BusiRole's equals.
     * Two null images count as unchanged; a null image against a non-null one counts as changed.
     * It writes no rows; the result only takes part in deciding whether the log is kept.
     */
    private boolean saveDiffDetail_baseInfo(Long fid, BusiRole baseInfoDB_pre, BusiRole baseInfoDB_after) {
        if(Objects.equals(baseInfoDB_pre, baseInfoDB_after)){
            return false;
        }
        return true;
    }
}
