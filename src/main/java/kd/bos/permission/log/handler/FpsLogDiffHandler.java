/*
 * Records field-permission scheme changes as log rows. genLogDiff parses the before and after
 * schemes, treating an empty image as a blank scheme. saveDiffDetail then checks whole-scheme
 * equality and splits the field-permission lists into deletions and additions.
 * saveDiffDetail_fieldperm enriches each entry with cloud, app, entity and field names and
 * bulk-inserts one row per entry, adding the entity to a shared set. When nothing differs, the log
 * record is deleted. Otherwise the affected users, by id, and the entities are stored, the status
 * is set to "success" and a change event carrying both images is published. Helper errors are
 * rethrown as KDBizException and end up as the stored status.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.enums.EnumsFieldPermCtrlMode;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.util.StringUtils;

/**
 * 字段权限日志差异
 */
public class FpsLogDiffHandler implements PermLogDiffHandler {

    private static final Log log = LogFactory.getLog(FpsLogDiffHandler.class);

    @Override
    public void delChildTab(String fidStr) {
        // Clears the field-permission diff rows and the affected user and entity rows written by
        // this handler for the given log id string.
        PermLogService.delChildTab("t_perm_log_diff_fpsd", fidStr);

        PermLogService.delChildTab("t_perm_log_user", fidStr);
        PermLogService.delChildTab("t_perm_log_ent", fidStr);
    }

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        try {
            // An empty image becomes a blank scheme, so a newly created scheme, whose before image
            // is empty, is compared against nothing and every field permission in it shows up as
            // an addition.
            FieldPermScheme pre =
                    StringUtils.isEmpty(preImage) ? new FieldPermScheme() : new ObjectMapper().readValue(preImage, FieldPermScheme.class);
            FieldPermScheme after =
                    StringUtils.isEmpty(afterImage) ? new FieldPermScheme() : new ObjectMapper().readValue(afterImage, FieldPermScheme.class);

            Set<String> influenceEntNumSet = new HashSet<String>(8);
            boolean existsDiff = saveDiffDetail(fid, pre, after, influenceEntNumSet);
            if(!existsDiff) {
                // No difference in either the scheme or its field list means the log record itself
                // is removed.
                PermLogService.del(Sets.newHashSet(fid));
                return;
            }

            // Affected users are taken as an id set from the after scheme only.
            saveInfluenceUserByUserId(fid, after.getInfluenceUserIdSet());
            PermLogService.saveInfluenceEnt(fid, influenceEntNumSet);
            GenDiffService.updateHasGenDiff(fid, "success");

            //发布权限变更事件
            Map<String,String> map = new HashMap<>(2);
            map.put("preImage",preImage);
            map.put("afterImage",afterImage);
            // The event payload is a JSON object with both raw images under "preImage" and
            // "afterImage".
            permChangedExt("perm_fieldscheme", SerializationUtils.toJsonString(map), fid);
        } catch (Exception e) {
            log.error("FpsLogDiffHandler.genLogDiff error",e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        // Left empty: field-permission diffs are built from images in genLogDiff.
        return;
    }

    private boolean saveDiffDetail(Long fid, FieldPermScheme pre, FieldPermScheme after, Set<String> influenceEntNumSet) {
        try {
            // Despite its name, this step writes nothing; it only reports whether the schemes
            // differ by equals.
            boolean baseInfoDiff = saveDiffDetail_baseInfo(fid, pre, after);

            // A null or empty list is replaced with a fresh empty list, so removeAll below always
            // gets non-null arguments.
            List<FieldPerm> preFieldPermList =
                    null == pre.getFieldPermList() || pre.getFieldPermList().isEmpty() ? new ArrayList<>(1) : pre.getFieldPermList();
            List<FieldPerm> afterFieldPermList =
                    null == after.getFieldPermList() || after.getFieldPermList().isEmpty() ? new ArrayList<>(1) : after.getFieldPermList();

            // 删除的字段权限
            List<FieldPerm> delList = ListUtil.removeAll(preFieldPermList, afterFieldPermList);
            // 新增的字段权限
            List<FieldPerm> addList = ListUtil.removeAll(afterFieldPermList, preFieldPermList);

            // The before scheme's app id and entity number are preferred, falling back to the
            // after scheme's when empty, and every row of this log shares them rather than using
            // per-entry values.
            String appId = StringUtils.isEmpty(pre.getAppId()) ? after.getAppId() : pre.getAppId();
            String entityNumber = StringUtils.isEmpty(pre.getEntityNumber()) ? after.getEntityNumber() : pre.getEntityNumber();

            boolean diff_fieldPerm = saveDiffDetail_fieldperm(fid, delList, addList, appId, entityNumber, influenceEntNumSet);

            // A scheme-level difference alone keeps the log alive even when no field rows were
            // written.
            return baseInfoDiff || diff_fieldPerm;
        } catch (Exception ex) {
            log.error("FpsLogDiffHandler.saveDiffDetail error,",ex);
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }

    private boolean saveDiffDetail_baseInfo(Long fid, FieldPermScheme pre, FieldPermScheme after) {
        if(Objects.equals(pre, after)) { return false; }

        return true;
    }

    private boolean saveDiffDetail_fieldperm(Long fid, List<FieldPerm> delList, List<FieldPerm> addList, String appId, String entityNumber,
                                             Set<String> influenceEntNumSet) {
        try {
            // Returns before any lookup when there is nothing to write.
            if (delList.isEmpty() && (null == addList || addList.isEmpty())) { return false; }

            // The cloud map is looked up by app id here; when an app has no entry, the entry's own
            // cloud id is kept and the cloud name stays unset.
            Map<String, DynamicObject> cloudMap = AppHelper.getCloudMap(null);
            Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
            Map<String, String> entityNameMap = FormHelper.getEntityNameMap(null, RequestContext.get().getLang().name());
            // This map is passed to every field-name lookup in both mappings below, so all lookups
            // share it.
            Map<String, Map<String, Object>> hasLoadMap = new HashMap<>(8);

            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;

            String fieldPermDesc = ConstantsHelper.getFieldPerm();

            // Collects the app ids used in the rows so their numbers can be resolved in one call
            // after mapping; with the shared appId it holds a single value.
            Set<String> appIdSet = new HashSet<>(8);

            List<FieldPerm> del = delList.stream().map(x -> {
                FieldPerm lfp = new FieldPerm();
                String controlMode = x.getControlMode();
                String fieldName = x.getFieldName();

                lfp.setCloudId(x.getCloudId());
                DynamicObject cloud = cloudMap.get(appId);
                if(null != cloud) {
                    // Overrides the cloud id copied from the entry with the cloud record's
                    // bizcloud id, and sets the cloud name from the same record.
                    lfp.setCloudId(cloud.getString("bizcloud.id"));
                    lfp.setCloudName(cloud.getString("bizcloud.name"));
                }
                lfp.setAppId(appId);
                appIdSet.add(appId);
                lfp.setAppName(appIdNameMap.get(appId));
                lfp.setEntityId(entityNumber);
                lfp.setEntityName(entityNameMap.get(entityNumber));
                lfp.setFieldName(fieldName);
                String filedComment = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap,entityNumber, fieldName,true);
                lfp.setFieldComment(filedComment);
                lfp.setControlMode(controlMode);
                // Deletions take their control-mode description from EnumsFieldPermCtrlMode, while
                // additions below take it from ConstantsHelper.
                lfp.setControlModeDesc(EnumsFieldPermCtrlMode.getDesc(controlMode));
                lfp.setDataChangeType(delDCTEnum);
                lfp.setDataChangeTypeDesc(delDescConst);
                // The operation description is the change word plus the field-permission constant,
                // for example getDel() + getFieldPerm().
                lfp.setOpDesc(delDescConst + fieldPermDesc);

                return lfp;
            }).collect(Collectors.toList());
            List<FieldPerm> add = addList.stream().map(x -> {
                FieldPerm lfp = new FieldPerm();
                String controlMode = x.getControlMode();
                String fieldName = x.getFieldName();
                lfp.setCloudId(x.getCloudId());
                DynamicObject cloud = cloudMap.get(appId);
                if(null != cloud) {
                    lfp.setCloudId(cloud.getString("bizcloud.id"));
                    lfp.setCloudName(cloud.getString("bizcloud.name"));
                }
                lfp.setAppId(appId);
                appIdSet.add(appId);
                lfp.setAppName(appIdNameMap.get(appId));
                lfp.setEntityId(entityNumber);
                lfp.setEntityName(entityNameMap.get(entityNumber));
                lfp.setFieldName(fieldName);
                String filedComment = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityNumber,fieldName,true);
                lfp.setFieldComment(filedComment);
                lfp.setControlMode(controlMode);
                lfp.setControlModeDesc(ConstantsHelper.getControlModelDesc(controlMode));
                lfp.setDataChangeType(addDCTEnum);
                lfp.setDataChangeTypeDesc(addDescConst);
                lfp.setOpDesc(addDescConst + fieldPermDesc);

                return lfp;
            }).collect(Collectors.toList());

            // Additions are appended after deletions, so one insert batch writes both, deletions
            // first.
            del.addAll(add);

            if (null == del || del.isEmpty()) {
                return false;
            }

            // Maps each collected app id to its number, which is written to fapp_num; an id
            // missing from the map gives an empty string after nullAbleStr.
            Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_fpsd");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name, fentity_id, fentity_name, ffieldname,"
                    + " ffieldcomment, fcontrolmode, fcontrolmodedesc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = del.size();
            // One id is generated per row up front and taken by index i, so ids and rows always
            // line up.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                FieldPerm one = del.get(i);

                String cloudId = StrUtil.nullAbleStr(one.getCloudId());
                String cloudName = StrUtil.nullAbleStr(one.getCloudName());
                String appIdStr = StrUtil.nullAbleStr(one.getAppId());
                String appName = StrUtil.nullAbleStr(one.getAppName());
                String entityId = StrUtil.nullAbleStr(one.getEntityId());
                String entityName = StrUtil.nullAbleStr(one.getEntityName());
                String fieldName = StrUtil.nullAbleStr(one.getFieldName());
                String fieldComment = StrUtil.nullAbleStr(one.getFieldComment());
                String controlMode = StrUtil.nullAbleStr(one.getControlMode());
                String controlModeDesc = StrUtil.nullAbleStr(one.getControlModeDesc());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                String appNum = StrUtil.nullAbleStr(appIdOriNumMap.get(appIdStr));
                // There are 17 values in column order; the change type's numeric code fills
                // fdatachange_type, and its string form fills fdatachange_type_desc.
                obj = new Object[]{
                        ids[i], fid, cloudId, cloudName, appIdStr, appNum, appName, entityId, entityName, fieldName
                        , fieldComment, controlMode, controlModeDesc, opDesc, curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())
                };
                paramList.add(obj);
                // 保存所有影响的实体
                if(null != influenceEntNumSet) {
                    // Every row adds the same normalised entity id, so the set ends up with one
                    // entity per scheme.
                    influenceEntNumSet.add(entityId);
                }
            }

            SqlUtil.syncInsert(paramList, sb.toString(), null, DBRoute.log, true);
        } catch (Exception e) {
            log.error("FpsLogDiffHandler.saveDiffDetail_fieldperm error,", e);
            // Rethrown with code "0" so that genLogDiff's catch records the message as the log
            // status.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
        // true is reached only after the insert call returns without an exception.
        return true;
    }

}
