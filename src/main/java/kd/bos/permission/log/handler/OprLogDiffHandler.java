/*
 * Builds the field-level difference log for operation-rule permission changes, given the before
 * and after JSON images of one log record. genLogDiff parses both images and passes them to
 * saveDiffDetail. saveDiffDetail runs five section writers: base info, directors, extra users,
 * extra user groups and extra roles. Each writer inserts rows into its own diff table on the log
 * route, keyed by the parent log id fid. If no section finds a change, the parent record is
 * deleted. Otherwise the affected users and entities are recorded, the generation status is set,
 * and the extension hook is called. delChildTab removes rows from the same child tables by fid.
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

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.LogOprDirector;
import kd.bos.permission.log.model.LogOprEvent;
import kd.bos.permission.log.model.LogOprExRole;
import kd.bos.permission.log.model.LogOprExUsr;
import kd.bos.permission.log.model.LogOprExUsrGrp;
import kd.bos.permission.log.model.LogOprInfo;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.util.StringUtils;

/**
 * Diff handler for operation-rule log records; it keeps no state besides the logger, so every
 * method works only from its arguments.
 */
public class OprLogDiffHandler implements PermLogDiffHandler {
	
	private static final Log log = LogFactory.getLog(OprLogDiffHandler.class);

	/**
	 * Deletes this record's rows from every child table the handler writes: the five diff tables,
	 * and the user and entity tables filled by saveInfluenceUser and
	 * PermLogService.saveInfluenceEnt.
	 */
	@Override
	public void delChildTab(String fidStr) {
		PermLogService.delChildTab("t_perm_log_diff_oprinfo", fidStr);
		PermLogService.delChildTab("t_perm_log_diff_oprdirect", fidStr);
		PermLogService.delChildTab("t_perm_log_diff_oprexusr", fidStr);
		PermLogService.delChildTab("t_perm_log_diff_oprexusgr", fidStr);
		PermLogService.delChildTab("t_perm_log_diff_oprexrole", fidStr);
		PermLogService.delChildTab("t_perm_log_user", fidStr);
		PermLogService.delChildTab("t_perm_log_ent", fidStr);
	}

	/**
	 * Any exception from parsing, writing or the hook is caught here, logged at warn level, and
	 * its message is stored as the generation status in place of "success".
	 */
	@Override
	public void genLogDiff(Long fid, String preImage, String afterImage) {
		try {
			ObjectMapper objMapper = new ObjectMapper();
			// Both images must deserialize as LogOprEvent; a malformed image throws and ends in
			// the catch block below.
			LogOprEvent pre = objMapper.readValue(preImage, LogOprEvent.class);
			LogOprEvent after = objMapper.readValue(afterImage, LogOprEvent.class);
			// Collects entity ids touched by a base-info change; saveDiffDetail_baseInfo fills it,
			// and it is saved once the diff is known to exist.
			Set<String> influenceEntNumSet = new HashSet<>(8);
			boolean existsDiff = saveDiffDetail(fid, pre, after, influenceEntNumSet);
			//没有差异内容删除主表数据，直接返回
			if (!existsDiff) {
				PermLogService.del(Sets.newHashSet(fid));
				return;
			}
			// The affected users are taken from the after image only.
			saveInfluenceUser(fid, after.getAffectUserList());
			//保存变更影响实体
			PermLogService.saveInfluenceEnt(fid, influenceEntNumSet);
			GenDiffService.updateHasGenDiff(fid, "success");
			//调用外部已实现的扩展接口
			Map<String, String> map = new HashMap<>(2);
			map.put("preImage", preImage);
			map.put("afterImage", afterImage);
			permChangedExt("perm_operationrule", SerializationUtils.toJsonString(map), fid);
		} catch (Exception e) {
			log.warn("OprLogDiffHandler.genLogDiff error", e);
			GenDiffService.updateHasGenDiff(fid, e.getMessage());
		}
	}
	
	/**
	 * Intentionally empty: this handler derives its diff from the images in genLogDiff, so there
	 * is no ready-made diff content to store.
	 */
	@Override
	public void saveLogDiff(Long fid, String diffContent) {
	}
	
	/**
	 * Each list is replaced by an empty list when absent, so the section comparisons never receive
	 * null. An item present on one side only is then compared against nothing.
	 */
	private boolean saveDiffDetail(Long fid, LogOprEvent pre, LogOprEvent after, Set<String> influenceEntNumSet) {
		try {
			LogOprInfo preBaseInfo = pre.getBaseInfo();
			LogOprInfo afterBaseInfo = after.getBaseInfo();
			boolean baseInfoDiff = saveDiffDetail_baseInfo(fid, preBaseInfo, afterBaseInfo, influenceEntNumSet);
			List<LogOprDirector> preDirectorList = pre.getDirectorList();
			preDirectorList = (null == preDirectorList) ? new ArrayList<>(0) : preDirectorList;
			List<LogOprDirector> afterDirectorList = after.getDirectorList();
			afterDirectorList = (null == afterDirectorList) ? new ArrayList<>(0) : afterDirectorList;
			boolean directorDiff = saveDiffDetail_directorList(fid, preDirectorList, afterDirectorList);
			List<LogOprExUsr> preExusrList = pre.getExusrList();
			preExusrList = (null == preExusrList) ? new ArrayList<>(0) : preExusrList;
			List<LogOprExUsr> afterExusrList = after.getExusrList();
			afterExusrList = (null == afterExusrList) ? new ArrayList<>(0) : afterExusrList;
			boolean exusrDiff = saveDiffDetail_exusrList(fid, preExusrList, afterExusrList);
			List<LogOprExUsrGrp> preExusrgrpList = pre.getExusrgrpList();
			preExusrgrpList = (null == preExusrgrpList) ? new ArrayList<>(0) : preExusrgrpList;
			List<LogOprExUsrGrp> afterExusrgrpList = after.getExusrgrpList();
			afterExusrgrpList = (null == afterExusrgrpList) ? new ArrayList<>(0) : afterExusrgrpList;
			boolean exusrgrpDiff = saveDiffDetail_exusrgrpList(fid, preExusrgrpList, afterExusrgrpList);
			List<LogOprExRole> preExroleList = pre.getExroleList();
			preExroleList = (null == preExroleList) ? new ArrayList<>(0) : preExroleList;
			List<LogOprExRole> afterExroleList = after.getExroleList();
			afterExroleList = (null == afterExroleList) ? new ArrayList<>(0) : afterExroleList;
			boolean exeroleDiff = saveDiffDetail_exroleList(fid, preExroleList, afterExroleList);
			// All five section calls have already run before this OR, so every section's rows are
			// written even after an earlier section reports a change. The result is true if any
			// one section wrote rows.
			return (baseInfoDiff || directorDiff || exusrDiff || exusrgrpDiff || exeroleDiff);
		} catch (Exception ex) {
			// Failures from the section writers arrive here already wrapped, and are wrapped again
			// as a KDBizException with code "0" and the original message.
			log.debug("OprLogDiffHandler.saveDiffDetail error.", ex);
			throw new KDBizException(new ErrorCode("0", ex.getMessage()));
		}
	}
	
	/**
	 * logCompare on the role model yields only the changed roles, each tagged with a data change
	 * type; an empty result means no rows and false.
	 */
	private boolean saveDiffDetail_exroleList(Long fid, List<LogOprExRole> preList, List<LogOprExRole> afterList) {
		try {
			List<LogOprExRole> list = LogOprExRole.logCompare(preList, afterList);
			//无差异直接返回
			if (CollectionUtils.isEmpty(list)) {
				return false;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_oprexrole");
			sb.append("(fid, fperm_logid, frole_id, frole_number, frole_name, frole_remark, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			// One generated id per changed row, taken in a single call; ids[i] is matched to
			// list.get(i).
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			// A single timestamp is shared by every row of this batch, so rows from one diff can
			// be grouped by fcreate_time.
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i = 0; i < size; i++) {
				LogOprExRole one = list.get(i);
				String roleId = StrUtil.nullAbleStr(one.getRoleId());
				String roleNumber = StrUtil.nullAbleStr(one.getRoleNumber());
				String roleName = StrUtil.nullAbleStr(one.getRoleName());
				String roleRemark = StrUtil.nullAbleStr(one.getRoleRemark());
				String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
				// The ten values must follow the column order above. The change type is stored
				// twice: as its numeric value in fdatachange_type and as that same number in
				// string form in fdatachange_type_desc.
				obj = new Object[] { 
						ids[i], fid, roleId, roleNumber, roleName, roleRemark, opDesc,
						curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())
				};
				paramList.add(obj);
			}
			// All rows are written in one SqlUtil.syncInsert call on DBRoute.log. A failure
			// surfaces as a KDBizException from the catch below.
			SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
			return true;
		} catch (Exception e) {
			log.debug("OprLogDiffHandler.saveDiffDetail_exroleList error.",e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}
	
	/**
	 * Same pattern as the role writer, for user groups, targeting t_perm_log_diff_oprexusgr.
	 */
	private boolean saveDiffDetail_exusrgrpList(Long fid, List<LogOprExUsrGrp> preList, List<LogOprExUsrGrp> afterList) {
		try {
			List<LogOprExUsrGrp> list = LogOprExUsrGrp.logCompare(preList, afterList);
			//无差异直接返回
			if (CollectionUtils.isEmpty(list)) {
				return false;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_oprexusgr");
			sb.append("(fid, fperm_logid, fusrgrp_id, fusrgrp_number, fusrgrp_name, fusrgrp_desc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i = 0; i < size; i++) {
				LogOprExUsrGrp one = list.get(i);
				String usrGrpNumber = StrUtil.nullAbleStr(one.getUsrGrpNumber());
				String usrGrpName = StrUtil.nullAbleStr(one.getUsrGrpName());
				String usrGrpDesc = StrUtil.nullAbleStr(one.getUsrGrpDesc());
				String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
				// The group id is bound as returned; only the text fields go through
				// StrUtil.nullAbleStr.
				obj = new Object[] { 
						ids[i], fid, one.getUsrGrpId(), usrGrpNumber, usrGrpName, usrGrpDesc, opDesc,
						curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())
				};
				paramList.add(obj);
			}
			SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
			return true;
		} catch (Exception e) {
			log.debug("OprLogDiffHandler.saveDiffDetail_exusrgrpList error.",e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}
	
	/**
	 * Writes the changed extra users into t_perm_log_diff_oprexusr. The rows have 14 columns, and
	 * the value order must match the column list exactly.
	 */
	private boolean saveDiffDetail_exusrList(Long fid, List<LogOprExUsr> preList, List<LogOprExUsr> afterList) {
		try {
			List<LogOprExUsr> list = LogOprExUsr.logCompare(preList, afterList);
			//无差异直接返回
			if (CollectionUtils.isEmpty(list)) {
				return false;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_oprexusr");
			sb.append("(fid, fperm_logid, fuser_id, fname, fnumber, fuser_name, fphone, fposition, forgid, forg_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i = 0; i < size; i++) {
				LogOprExUsr one = list.get(i);
				// The true name goes to fname, the user number to fnumber, and the user name to
				// fuser_name. This mapping is easy to transpose when columns are edited.
				String userTrueName = StrUtil.nullAbleStr(one.getTrueName());
				String userNumber = StrUtil.nullAbleStr(one.getUserNumber());
				String userName = StrUtil.nullAbleStr(one.getUserName());
				String phone = StrUtil.nullAbleStr(one.getPhone());
				String position = StrUtil.nullAbleStr(one.getPosition());
				String orgName = StrUtil.nullAbleStr(one.getOrgName());
				String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
				// The org id is unboxed into a primitive long, so a missing org id is stored as 0
				// instead of throwing a NullPointerException. For example, a null getOrgId() gives
				// forgid = 0.
				long orgId = (null == one.getOrgId()) ? 0 : one.getOrgId();
				obj = new Object[] { 
						ids[i], fid, one.getUserId(), userTrueName, userNumber, userName, phone, 
						position, orgId, orgName, opDesc, curTime, one.getDataChangeType().getType(),String.valueOf(one.getDataChangeType().getType())
				};
				paramList.add(obj);
			}
			SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
			return true;
		} catch (Exception e) {
			log.debug("OprLogDiffHandler.saveDiffDetail_exusrList error.",e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}
	
	/**
	 * Writes the changed directors into t_perm_log_diff_oprdirect with 15 columns. Compared with
	 * the extra-user rows, these add femail and use the fdirector_* names.
	 */
	private boolean saveDiffDetail_directorList(Long fid, List<LogOprDirector> preList, List<LogOprDirector> afterList) {
		try {
			List<LogOprDirector> list = LogOprDirector.logCompare(preList, afterList);
			//无差异直接返回
			if (CollectionUtils.isEmpty(list)) {
				return false;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_oprdirect");
			sb.append("(fid, fperm_logid, fdirector_id, fdirector_name, fdirector_number, fdirector_username, fphone, femail, fposition, forgid, forg_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i = 0; i < size; i++) {
				LogOprDirector one = list.get(i);
				String directorName = StrUtil.nullAbleStr(one.getTrueName());
				String directorNumber = StrUtil.nullAbleStr(one.getUserNumber());
				String directorUsername = StrUtil.nullAbleStr(one.getUserName());
				String phone = StrUtil.nullAbleStr(one.getPhone());
				String email = StrUtil.nullAbleStr(one.getEmail());
				String position = StrUtil.nullAbleStr(one.getPosition());
				String orgName = StrUtil.nullAbleStr(one.getOrgName());
				String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
				// The org id here is passed as returned by getOrgId, without the defaulting
				// applied to extra users.
				obj = new Object[] { 
						ids[i], fid, one.getUserId(), directorName, directorNumber, directorUsername,
						phone, email, position, one.getOrgId(), orgName, opDesc,
						curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType()) 
				};
				paramList.add(obj);
			}
			SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
			return true;
		} catch (Exception e) {
			log.debug("OprLogDiffHandler.saveDiffDetail_directorList error.",e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}
	
	/**
	 * Produces at most one row, holding both the before and after values side by side, rather than
	 * one row per changed item.
	 */
	private boolean saveDiffDetail_baseInfo(Long fid, LogOprInfo pre, LogOprInfo after, Set<String> influenceEntNumSet) {
		try {
			// Relies on LogOprInfo's equals. Two null infos count as equal and return false. If
			// only one side is null, the getters below throw, and the exception is rethrown as a
			// KDBizException.
			if (Objects.equals(pre, after)) {
				return false;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_oprinfo");
			sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name, fentity_id, fentity_name, fname, foperation, foperation_key, foperation_type, fispublic, fispreset, frule, foperationrule_objid, fobjenabled, ");
			sb.append("fname_after, foperation_after, foperation_key_after, foperation_type_after, fispublic_after, fispreset_after, frule_after, foperationrule_objid_after, fobjenabled_after, fcreate_time)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			List<Object[]> paramList = new ArrayList<>(1);
			LocalDateTime curTime = LocalDateTime.now();
			String preCloudId = StrUtil.nullAbleStr(pre.getCloudId());
			String preCloudName = StrUtil.nullAbleStr(pre.getCloudName());
			String preAppId = StrUtil.nullAbleStr(pre.getAppId());
			String preAppName = StrUtil.nullAbleStr(pre.getAppName());
			String preEntityId = StrUtil.nullAbleStr(pre.getEntityId());
			String preEntityName = StrUtil.nullAbleStr(pre.getEntityName());
			String afterCloudId = StrUtil.nullAbleStr(after.getCloudId());
			String afterCloudName = StrUtil.nullAbleStr(after.getCloudName());
			String afterAppId = StrUtil.nullAbleStr(after.getAppId());
			String afterAppName = StrUtil.nullAbleStr(after.getAppName());
			String afterEntityId = StrUtil.nullAbleStr(after.getEntityId());
			String afterEntityName = StrUtil.nullAbleStr(after.getEntityName());
			// Cloud, app and entity identity are not paired: the pre value is used unless it is
			// empty, in which case the after value is used. For example, pre app id "" and after
			// app id "A1" give appId "A1".
			String cloudId = StrUtil.nullAbleStr(StringUtils.isEmpty(preCloudId) ? afterCloudId : preCloudId);
			String cloudName = StrUtil.nullAbleStr(StringUtils.isEmpty(preCloudName) ? afterCloudName : preCloudName);
			String appId = StrUtil.nullAbleStr(StringUtils.isEmpty(preAppId) ? afterAppId : preAppId);
			Set<String> appIdSet = new HashSet<>(8);
			appIdSet.add(appId);
			// Looks up the number for the chosen app id with a one-element set. A missing key
			// yields null, which is then handed to StrUtil.nullAbleStr as appNum.
			Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);
			String appName = StrUtil.nullAbleStr(StringUtils.isEmpty(preAppName) ? afterAppName : preAppName);
			String entityId = StrUtil.nullAbleStr(StringUtils.isEmpty(preEntityId) ? afterEntityId : preEntityId);
			String entityName = StrUtil.nullAbleStr(StringUtils.isEmpty(preEntityName) ? afterEntityName : preEntityName);
			// From here on, each rule attribute is kept as a pre/after pair so the row shows both
			// states. These pre values fill the plain columns, and the after values fill the
			// *_after columns.
			String name = StrUtil.nullAbleStr(pre.getName());
			String operation = StrUtil.nullAbleStr(pre.getOperation());
			String operationKey = StrUtil.nullAbleStr(pre.getOperationKey());
			String operationType = StrUtil.nullAbleStr(pre.getOperationType());
			String publicYesOrNo = StrUtil.nullAbleStr(pre.getPublicYesOrNo());
			String presetYesOrNo = StrUtil.nullAbleStr(pre.getPresetYesOrNo());
			String ruleText = StrUtil.nullAbleStr(pre.getRuleText());
			String operationRuleObjId = StrUtil.nullAbleStr(pre.getOperationRuleObjId());
			String objenabled = StrUtil.nullAbleStr(pre.getObjenabled());
			String afterName = StrUtil.nullAbleStr(after.getName());
			String afterOperation = StrUtil.nullAbleStr(after.getOperation());
			String afterOperationKey = StrUtil.nullAbleStr(after.getOperationKey());
			String afterOperationType = StrUtil.nullAbleStr(after.getOperationType());
			String afterPublicYesOrNo = StrUtil.nullAbleStr(after.getPublicYesOrNo());
			String afterPresetYesOrNo = StrUtil.nullAbleStr(after.getPresetYesOrNo());
			String afterRuleText = StrUtil.nullAbleStr(after.getRuleText());
			String afterOperationRuleObjId = StrUtil.nullAbleStr(after.getOperationRuleObjId());
			String afterObjenabled = StrUtil.nullAbleStr(after.getObjenabled());
			String appNum = StrUtil.nullAbleStr(appIdOriNumMap.get(appId));
			// The 28 values match the 28 placeholders in order: id, fid, seven identity fields,
			// nine pre fields, nine after fields, and the timestamp.
			Object[] obj = new Object[] { 
					ID.genLongId(), fid, cloudId, cloudName, appId, appNum, appName,
					entityId, entityName, name,
					operation, operationKey, operationType, publicYesOrNo, 
					presetYesOrNo, ruleText, operationRuleObjId, objenabled,
					afterName, afterOperation, afterOperationKey, afterOperationType,
					afterPublicYesOrNo, afterPresetYesOrNo, afterRuleText, afterOperationRuleObjId,
					afterObjenabled, curTime 
			};
			paramList.add(obj);
			// The entity id is recorded before the insert runs. genLogDiff discards the set if a
			// later step fails, because the exception skips saveInfluenceEnt.
			if (null != influenceEntNumSet) {
				influenceEntNumSet.add(entityId);
			}
			SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
			return true;
		} catch (Exception e) {
			log.debug("OprLogDiffHandler.saveDiffDetail_baseInfo error.",e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

}
