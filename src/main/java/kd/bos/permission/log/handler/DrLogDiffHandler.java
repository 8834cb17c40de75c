/*
 * Records data-rule changes as permission log rows. genLogDiff parses the before and after images
 * as LogDrEvent and compares only their base info. If the two are equal, the whole log record is
 * deleted. Otherwise it writes one row holding both the old and new rule values, stores the
 * affected users from the after image and the entity, marks the log "success", and publishes a
 * change event with both raw images. saveLogDiff does nothing here, and errors from the helpers
 * are wrapped so that genLogDiff's catch stores them as the status.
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.model.log.LogDrEvent;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.util.StringUtils;

/**
 * 数据规则日志差异
 */
public class DrLogDiffHandler implements PermLogDiffHandler {

    private static final Log log = LogFactory.getLog(DrLogDiffHandler.class);

    @Override
    public void delChildTab(String fidStr) {
        // Clears the data-rule diff rows and the affected user and entity rows that this handler
        // writes for the given log id string.
        PermLogService.delChildTab("t_perm_log_diff_drinfo", fidStr);

        PermLogService.delChildTab("t_perm_log_user", fidStr);
        PermLogService.delChildTab("t_perm_log_ent", fidStr);
    }

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        try {
            // Images are parsed without an empty check; an empty or unparsable image goes to the
            // catch below, which stores the error message as the status.
            LogDrEvent pre = new ObjectMapper().readValue(preImage, LogDrEvent.class);
            LogDrEvent after = new ObjectMapper().readValue(afterImage, LogDrEvent.class);

            Set<String> influenceEntNumSet = new HashSet<String>(8);
            boolean existsDiff = saveDiffDetail(fid, pre, after, influenceEntNumSet);
            if(!existsDiff) {
                // No difference means no log at all: the log record itself is removed, not just
                // marked.
                PermLogService.del(Sets.newHashSet(fid));
                return;
            }

            // Affected users come only from the after image.
            saveInfluenceUser(fid, after.getAffectUserList());
            PermLogService.saveInfluenceEnt(fid, influenceEntNumSet);
            GenDiffService.updateHasGenDiff(fid, "success");

            //发布权限变更事件
            Map<String,String> map = new HashMap<>(2);
            map.put("preImage",preImage);
            map.put("afterImage",afterImage);
            // The event payload is a JSON object with the two raw images under "preImage" and
            // "afterImage".
            permChangedExt("perm_datarule", SerializationUtils.toJsonString(map), fid);
        } catch (Exception e) {
            log.error("DrLogDiffHandler.genLogDiff error",e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        // Left empty: data-rule diffs are built from images in genLogDiff.
        return;
    }



    /**
     * Returns false only when the two base infos are equal by LogDrInfo.equals; any failure is
     * rethrown as KDBizException with code "0", which genLogDiff catches and records.
     */
    private boolean saveDiffDetail(Long fid, LogDrEvent pre, LogDrEvent after, Set<String> influenceEntNumSet) {
        try {

            LogDrInfo preBaseInfo = pre.getBaseInfo();
            LogDrInfo afterBaseInfo = after.getBaseInfo();

            if (Objects.equals(preBaseInfo, afterBaseInfo)) {
                return false;
            }

            saveDiffDetail_baseInfo(fid, preBaseInfo, afterBaseInfo, influenceEntNumSet);

            return true;
        } catch (Exception ex) {
            log.error("DrLogDiffHandler.saveDiffDetail error,",ex);
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }

    /**
     * Always inserts exactly one row, holding the before values in the plain columns and the after
     * values in the _after columns.
     */
    private void saveDiffDetail_baseInfo(Long fid, LogDrInfo pre, LogDrInfo after, Set<String> influenceEntNumSet) {
        try {

            // 保存基础信息
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_drinfo");
            sb.append("(fid, fperm_logid, fentity_id, fentity_name, fdr_number, fdr_name, frule, fenable, fdr_number_after, fdr_name_after, frule_after, fenable_after, fcreate_time)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?)");

            // Entity names are resolved in the current request's language; ids missing from the
            // map give null, which nullAbleStr normalises.
            Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
            List<Object[]> paramList = new ArrayList<>(1);
            LocalDateTime curTime = LocalDateTime.now();
            String preEntityId = StrUtil.nullAbleStr(pre.getEntityId());
            String preEntityName = StrUtil.nullAbleStr(entityNameMap.get(preEntityId));
            String afterEntityId = StrUtil.nullAbleStr(after.getEntityId());
            String afterEntityName = StrUtil.nullAbleStr(entityNameMap.get(afterEntityId));
            // 优先取变更前的实体，为空时取变更后的实体
            String entityId = StrUtil.nullAbleStr(StringUtils.isEmpty(preEntityId) ? afterEntityId : preEntityId);
            String entityName = StrUtil.nullAbleStr(StringUtils.isEmpty(preEntityName) ? afterEntityName : preEntityName);

            String drNumber = StrUtil.nullAbleStr(pre.getDrNumber());
            String drName = StrUtil.nullAbleStr(pre.getDrName());
            String ruleText = StrUtil.nullAbleStr(pre.getRuleText());
            String drEnable = StrUtil.nullAbleStr(pre.getDrEnable());

            String afterDrNumber = StrUtil.nullAbleStr(after.getDrNumber());
            String afterDrName = StrUtil.nullAbleStr(after.getDrName());
            String afterRuleText = StrUtil.nullAbleStr(after.getRuleText());
            String afterDrEnable = StrUtil.nullAbleStr(after.getDrEnable());

            // There are 13 values, and their order must match the column list above: new row id,
            // log id, entity, four before values, four after values, then the timestamp.
            Object[] obj = new Object[]{
                    ID.genLongId(), fid, entityId, entityName, drNumber, drName, ruleText, drEnable, afterDrNumber
                    , afterDrName, afterRuleText, afterDrEnable, curTime
            };
            paramList.add(obj);
            // 保存所有影响的实体
            if(null != influenceEntNumSet) {
                // Only the single chosen entity id is added to the affected-entity set.
                influenceEntNumSet.add(entityId);
            }
            SqlUtil.syncInsert(paramList, sb.toString(), 5 * 1000, DBRoute.log, true);
        } catch (Exception e) {
            log.error("DrLogDiffHandler.saveDiffDetail_baseInfo error,",e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

}
