/*
 * Records a change to the business roles assigned to users by comparing a before snapshot with an
 * after snapshot. genLogDiff reads both JSON images and writes one detail row for each difference
 * that LogBusiRole.logCompare reports, with role ids resolved from role numbers. When there is no
 * difference, the log record itself is deleted. Otherwise the after image's affected users are
 * saved, the status is set to "success", and extension plugins receive both raw images.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.LogBusiRole;
import kd.bos.permission.log.model.LogUserAsignBusiRole;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;

/**
 * 
 *  分配用户业务角色流水处理  
 *
 */
public class UserAssignBusiRoleSaveLogDiffHandler implements PermLogDiffHandler {

    private final static Log log = LogFactory.getLog(UserAssignBusiRoleSaveLogDiffHandler.class);

    /**
     * Clears both tables this handler writes to for the given log ids: the business-role detail
     * rows and the affected users.
     */
    @Override
    public void delChildTab(String fidStr) {
        PermLogService.delChildTab("t_perm_log_diff_busirole", fidStr);
        PermLogService.delChildTab("t_perm_log_user", fidStr);
    }

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        try {
            LogUserAsignBusiRole pre = new ObjectMapper().readValue(preImage, LogUserAsignBusiRole.class);
            LogUserAsignBusiRole after = new ObjectMapper().readValue(afterImage, LogUserAsignBusiRole.class);
            
            // Returns false when the comparison finds nothing to record, and in that case no
            // detail rows have been written.
            boolean existsDiff = saveDiffDetail(fid, pre, after);
            // 不生成流水, 把日志删除。
            if (!existsDiff) {
            	// With no difference, the main log record is deleted and the method returns at
            	// once: no affected users, status update or plugin call follow.
            	PermLogService.del(Sets.newHashSet(fid));
            	return;
            }
            // 影响用户
            saveInfluenceUser(fid, after.getAffectUserList());
			// 修改流水状态
            GenDiffService.updateHasGenDiff(fid, "success");
			// 调用权限变更扩展插件
			Map<String, String> map = new HashMap<>(2);
			// Plugins receive a JSON object that holds the two raw image strings under the keys
			// preImage and afterImage.
			map.put("preImage", preImage);
			map.put("afterImage", afterImage);
			permChangedExt("perm_userbizrole_snapshot", SerializationUtils.toJsonString(map), fid);
        } catch (Exception e) {
        	log.error("UserAssignBusiRoleSaveLogDiffHandler.genLogDiff error", e);
			// A failure anywhere, including a KDBizException rethrown from saveDiffDetail, is
			// stored as the status in place of "success".
			GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * Left empty: this handler works only from the two snapshots passed to genLogDiff.
     */
    @Override
    public void saveLogDiff(Long fid, String diffContent) { }

	private boolean saveDiffDetail(Long fid, LogUserAsignBusiRole pre, LogUserAsignBusiRole after) {
		try {
			List<LogBusiRole> preBusiRoleList = pre.getBusiRoleList();
			// A null role list is treated as empty, so an image without roles compares as holding
			// none.
			preBusiRoleList = null == preBusiRoleList ? new ArrayList<>(0) : preBusiRoleList;
			List<LogBusiRole> afterBusiRoleList = after.getBusiRoleList();
			afterBusiRoleList = null == afterBusiRoleList ? new ArrayList<>(0) : afterBusiRoleList;
			return saveDiffDetail_busiRole(fid, preBusiRoleList, afterBusiRoleList);
		} catch (Exception ex) {
			log.error("UserAssignBusiRoleSaveLogDiffHandler.saveDiffDetail error,", ex);
			throw new KDBizException(new ErrorCode("0", ex.getMessage()));
		}
	}

	/**
	 * 保存用户分配业务角色明细
	 * @param fid
	 * @param preList
	 * @param afterList
     * @return true - 生成了流水, false - 没有差异生成流水，需要把日志主表数据删除
	 */
	private boolean saveDiffDetail_busiRole(Long fid, List<LogBusiRole> preList, List<LogBusiRole> afterList) {
		try {
			// The comparison of the two lists yields the rows to record. An empty or null result
			// means no difference, and the method returns false.
			List<LogBusiRole> list = LogBusiRole.logCompare(preList, afterList);
			if (CollectionUtils.isEmpty(list)) {
				return false;
			}

            // 角色编码对应的ID
            Set<String> bizRoleNumSet = list.stream().map(LogBusiRole::getRoleNumber).collect(Collectors.toSet());
            // Role ids are resolved from the role numbers in one lookup. A number with no match
            // leaves frole_id null in its row.
            Map<String, Long> numIdMap = PermBusiRoleHelper.getNumIdMap(bizRoleNumSet);

			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_busirole");
			sb.append("(fid, fperm_logid, frole_id, frole_number, frole_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc, fstarttime, fendtime)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?)");
			
			int size = list.size();
			long[] ids = ID.genLongIds(size);

			List<Object[]> paramList = new ArrayList<>(size);
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i = 0; i < size; i++) {
				LogBusiRole one = list.get(i);
				String roleNumber = StrUtil.nullAbleStr(one.getRoleNumber());
				String roleName = StrUtil.nullAbleStr(one.getRoleName());
				String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
				// The 11 values must stay in the column order above. fdatachange_type_desc
				// receives the change-type code written as a string.
				obj = new Object[] { ids[i], fid, numIdMap.get(roleNumber), roleNumber, roleName, opDesc, curTime, one.getDataChangeType().getType(),
						String.valueOf(one.getDataChangeType().getType()), one.getStarTime(), one.getEndTime()};
				paramList.add(obj);
			}
			
			// 写入日志库
			SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
			return true;
		} catch (Exception e) {
			log.error("UserAssignBusiRoleSaveLogDiffHandler.saveDiffDetail_busiRole error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}
 
   
}
