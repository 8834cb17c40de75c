/*
 * Represents one functional permission change and writes lists of such changes to
 * t_perm_log_diff_funcperm. save2DB first resolves every app id in the list to its number in a
 * single lookup. It then builds one row per entry under the given log id and inserts all rows
 * synchronously on the log route. When the caller passes a set, each entry's entity id is added to
 * it, so the caller learns which entities the write touched.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.common.App;
import kd.bos.permission.log.model.common.PermItem;
import kd.sdk.annotation.SdkInternal;

/**
 * 功能权限
 */
public class LogFuncPerm extends PermItem implements Serializable {
	
	/**
	 * 已废弃，始终返回空列表
	 */
	@Deprecated
	public static List<LogFuncPerm> logCompare(final List<LogFuncPerm> preList, final List<LogFuncPerm> afterList) {
		return new ArrayList<>(0);
	}

	@Deprecated
	@SdkInternal
	public static void save2DB(List<LogFuncPerm> diffList, Long fid) {
		// Delegates with a null set, so no entity ids are collected.
		save2DB(diffList, fid, null);
	}
	
	@SdkInternal
	public static void save2DB(List<LogFuncPerm> diffList, Long fid, Set<String> influenceEntNumSet) {
		// Removing duplicate app ids keeps the number lookup to one call per batch.
		Set<String> appIdSet = diffList.stream().map(App :: getAppId).collect(Collectors.toSet());
		Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);
		
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append("t_perm_log_diff_funcperm");
		sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
		sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		
		int size = diffList.size();
		long[] ids = ID.genLongIds(size);
		List<Object[]> paramList = new ArrayList<>(size);
		Object[] obj = null;
		
		// One timestamp is shared by all rows of the call.
		LocalDateTime curTime = LocalDateTime.now();
		for (int i = 0;i < size;i++) {
			LogFuncPerm one = diffList.get(i);
			String cloudId = StrUtil.nullAbleStr(one.getCloudId());
			String cloudName = StrUtil.nullAbleStr(one.getCloudName());
			String appId = StrUtil.nullAbleStr(one.getAppId());
			String appName = StrUtil.nullAbleStr(one.getAppName());
			String entityId = StrUtil.nullAbleStr(one.getEntityId());
			String entityName = StrUtil.nullAbleStr(one.getEntityName());
			String permItemId = StrUtil.nullAbleStr(one.getPermItemId());
			String permItemName = StrUtil.nullAbleStr(one.getPermItemName());
			String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
			
			// fapp_num comes from the lookup map and, like the other strings, passes through
			// nullAbleStr, so an app id missing from the map still gets a value.
			obj = new Object[] {ids[i], fid, cloudId, cloudName, appId, StrUtil.nullAbleStr(appIdOriNumMap.get(appId)), appName, entityId, entityName, permItemId, permItemName, opDesc, curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())};
			
			paramList.add(obj);
			// The set belongs to the caller and is filled in place. Entity ids are added before
			// the insert runs, so they are present even if the insert then fails.
			if (null != influenceEntNumSet) {
				influenceEntNumSet.add(entityId);
			}
		}
		
		// The insert runs only after the whole list has been mapped, in batches sized by the
		// shared constant.
		SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
	}
	
	private static final long serialVersionUID = 329906770577674420L;
		
	public LogFuncPerm() {
		super();
	}
}
