/*
 * Computes and stores differences in the dimension distribution results that permission change
 * logs record. logCompareMutiThread groups the before and after records by dimension type, picks
 * the records for each group's dimension ids and hands them to logCompare, which splits them into
 * removed ("del") and added ("add") lists; it also reports an estimated element size and the total
 * count. save2DB then fills each difference with cloud, app, entity, permission item, dimension
 * and user names taken from helper lookups, and batch inserts one row per record into
 * t_perm_log_diff_dimdis on the log route. Equality joins the inherited DimPermItem fields with
 * userId.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermMessage;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.common.App;
import kd.bos.permission.log.model.common.DimPermItem;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * <p>
 *     权限日志：维度分发结果
 * </p>
 */
public class LogDimDis extends DimPermItem implements Serializable {
	private static final long serialVersionUID = 2274474876034747419L;
	private static final Log log = LogFactory.getLog(LogDimDis.class);
	/**
	 * Not read by save2DB, which writes its own fid argument into fperm_logid.
	 */
	private String fid;
	
	/**
	 *  分发目标（被分发对象）：用户id
	 */
	private Long userId;
	

	/**
	 * On top of the DimPermItem fields checked by super.equals, the target user must match, so the
	 * same dimension grant to two users gives two distinct records.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		LogDimDis logDimDis = (LogDimDis) o;
		return Objects.equals(userId, logDimDis.userId);
	}

	/**
	 * Joins the parent hash with userId so records that are equal under equals always hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), userId);
	}

	/**
	 * 构建与标的数据变更记录信息，计算权限差异后返回
	 * 标的数据是：
	 * 目标对象：数据维度
	 * 标的内容：分发结果变更
	 * @param preList
	 * @param afterList
	 * @return
	 */
	public static Map<String, Object> logCompareMutiThread(List<LogDimDis> preList,
			List<LogDimDis> afterList) {

		// The result always holds del and add lists, even on empty input; ELEMENTBYTES and
		// ELEMENTCOUNT are added only when at least one dimension id was collected.
		Map<String, Object> map = new HashMap<>(3);
		map.put("del", new LinkedList<>());
		map.put("add", new LinkedList<>());

		try {
			//按维度类型收集维度id，再分批对比差异
			Map<String, Set<Long>> dimTypeDimIdSetMap = new HashMap<>(8);
			for (LogDimDis one : preList) {
				dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k->new HashSet<>(8)).add(one.getDimId());
			}
			for (LogDimDis one : afterList) {
				dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k->new HashSet<>(8)).add(one.getDimId());
			}
			// When both inputs are empty, the map is returned with just its two empty lists.
			if (null == dimTypeDimIdSetMap || dimTypeDimIdSetMap.isEmpty()) {
				return map;
			}

			// These are the same list objects stored in map, so addAll below fills the returned
			// result directly.
			List<LogDimDis> del = (List<LogDimDis>) map.get("del");
			List<LogDimDis> add = (List<LogDimDis>) map.get("add");
			for (Map.Entry<String, Set<Long>> dimTypeDimIdSet : dimTypeDimIdSetMap.entrySet()) {
				Set<Long> dimIdSet = dimTypeDimIdSet.getValue();
				Iterator<Long> iterator = dimIdSet.iterator();
				int i = 0;
				// With oneThreadDeal at 1, i % oneThreadDeal is always 0, so the in-loop branch is
				// not entered and every id of this type stays in list for the block after the
				// loop.
				int oneThreadDeal = 1;
				List<Long> list = new ArrayList<>(oneThreadDeal);

				while (iterator.hasNext()) {
					Long dimId = iterator.next();
					list.add(dimId);
					if (i % oneThreadDeal != 0) {
						List<Long> oneThreadList = list;
						// oneThreadList is an effectively final copy of the reference for the
						// lambdas; only records of this type whose dimId is in the current batch
						// are kept from each side.
						List<LogDimDis> onePreList = preList.stream().filter(ldd -> Objects.equals(ldd.getDimType(), dimTypeDimIdSet.getKey()) && oneThreadList.contains(ldd.getDimId())).collect(Collectors.toList());
						List<LogDimDis> oneAfterList = afterList.stream().filter(ldd -> Objects.equals(ldd.getDimType(), dimTypeDimIdSet.getKey()) && oneThreadList.contains(ldd.getDimId())).collect(Collectors.toList());
						//1 维度分发： 以维度为维度单位比对，逐个维度比对
						Map<String, List<LogDimDis>> compare = logCompare(onePreList, oneAfterList);
						List<LogDimDis> futureDel = compare.get("del");
						List<LogDimDis> futureAdd = compare.get("add");
						del.addAll(futureDel);
						add.addAll(futureAdd);
						list.clear();
					}
					i++;
				}
				//最后剩余的一批单独处理
				if (!CollectionUtils.isEmpty(list)) {
					List<Long> oneThreadList = list;
					List<LogDimDis> onePreList = preList.stream().filter(ldd -> Objects.equals(ldd.getDimType(), dimTypeDimIdSet.getKey()) && oneThreadList.contains(ldd.getDimId())).collect(Collectors.toList());
					List<LogDimDis> oneAfterList = afterList.stream().filter(ldd -> Objects.equals(ldd.getDimType(), dimTypeDimIdSet.getKey()) && oneThreadList.contains(ldd.getDimId())).collect(Collectors.toList());
					//1 维度分发： 以维度为维度单位比对，逐个维度比对
					Map<String, List<LogDimDis>> compare = logCompare(onePreList, oneAfterList);
					List<LogDimDis> futureDel = compare.get("del");
					List<LogDimDis> futureAdd = compare.get("add");
					del.addAll(futureDel);
					add.addAll(futureAdd);
				}
			}

			// The per-element size estimate uses the first del and first add record, passing null
			// for a side that is empty.
			Long elementBytes = PermMessage.getListEleOccupyBytes(CollectionUtils.isEmpty(del) ? null : del.get(0),CollectionUtils.isEmpty(add) ? null : add.get(0),null);
			map.put("ELEMENTBYTES", elementBytes);
			// Total differences, e.g. 2 removed plus 3 added gives 5.
			map.put("ELEMENTCOUNT", del.size()+add.size());

			return map;
		} catch (Exception e) {
			// Any failure is logged with both input lists and rethrown as KDBizException with code
			// "0" and the original message.
			log.error("LogDimDis.logCompareMutiThread --> error, preList:{}, afterList:{}", preList, afterList, e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}


	/**
	 * 将权限更新差异入库
	 *
	 * @param diffList 权限差异数据列表
	 * @param fid 权限日志记录主表 “权限修改日志-主” id
	 *
	 * @see LogDimDis
	 */
	@SdkInternal
	@Deprecated
	public static void save2DB(List<LogDimDis> diffList, Long fid) {
		// Passes a null paraMap, so the lookup maps are loaded inside the full overload.
		save2DB(diffList,fid,null);
	}

	/**
	 * 将权限更新差异入库；
	 *
	 * @param diffList 权限差异数据列表
	 * @param fid 权限日志记录主表 “权限修改日志-主” id
	 *
	 * @see LogDimDis
	 */
	@SdkInternal
	@Deprecated
	public static void save2DB(List<LogDimDis> diffList, Long fid, Map<String, Object> paraMap) {
		// Passes a null set, so no entity ids are collected for the caller.
		save2DB(diffList, fid, paraMap, null);
	}
	/**
	 * 将权限更新差异入库；
	 *
	 * @param diffList 权限差异数据列表
	 * @param fid 权限日志记录主表 “权限修改日志-主” id
	 *
	 * @see LogDimDis
	 */
	public static void save2DB(List<LogDimDis> diffList, Long fid, Map<String, Object> paraMap, Set<String> influenceEntNumSet) {
		// Grouping by dimension type lets dimension details load once per type, and gathering the
		// user ids lets user details load in one call.
		Map<String, List<LogDimDis>> dimTypeRecordMap = new HashMap<>(8);
		Set<Long> userIdSet = new HashSet<>(8);
		for (LogDimDis one : diffList) {
			userIdSet.add(one.getUserId());
			dimTypeRecordMap.computeIfAbsent(one.getDimType(), k -> new ArrayList<>(10)).add(one);
		}
		// An empty diffList returns before any lookup is loaded or any row is written.
		if (null == dimTypeRecordMap || dimTypeRecordMap.isEmpty()) {
			return;
		}

		// Without a caller-supplied paraMap every lookup is built here; a caller saving many
		// batches can build one map and pass it each time, using exactly the keys read below.
		if (null == paraMap) {
			paraMap = new HashMap<>(8);
			paraMap.put("allCloudMap", AppHelper.getAllCloudMap());
			paraMap.put("allAppIdNameMap", AppHelper.getAllAppIdNameMap());
			paraMap.put("entityNameMap", FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name()));
			paraMap.put("allPermItemMap", PermItemHelper.getAllPermItemIdNameMap());
			paraMap.put("entPermCtrlTypeMap", IsoDimHelper.getEntPermCtrlTypeMap(null));
			paraMap.put("includeDesc", ConstantsHelper.getInclude());
			paraMap.put("notIncludeDesc", ConstantsHelper.getNotInclude());
		}

		Map<String, DynamicObject> allCloudMap = (Map<String, DynamicObject>)paraMap.get("allCloudMap");
		Map<String, String> allAppIdNameMap = (Map<String, String>)paraMap.get("allAppIdNameMap");
		Map<String, String> entityNameMap = (Map<String, String>)paraMap.get("entityNameMap");
		Map<String, String> allPermItemMap = (Map<String, String>)paraMap.get("allPermItemMap");
		Map<String, PermCtrlType> entPermCtrlTypeMap = (Map<String, PermCtrlType>)paraMap.get("entPermCtrlTypeMap");
		// User details are always fetched for this call's users, never taken from paraMap.
		Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userIdSet, null);
		String includeDesc = (String)paraMap.get("includeDesc");
		String notIncludeDesc = (String)paraMap.get("notIncludeDesc");

		// App ids from all records are gathered so their original numbers resolve in one lookup.
		Set<String> appIdSet = dimTypeRecordMap.values().stream().flatMap(Collection::stream).map(App::getAppId).collect(Collectors.toSet());
		Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);

		// The 26 column names, the 26 placeholders and the 26 elements of each parameter array
		// must stay in the same order.
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append("t_perm_log_diff_dimdis");
		sb.append("(fid, fperm_logid, fuser_id, fuser_name, fuser_number, fuser_username,");
		sb.append(" fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name, fentity_id, fentity_name,");
		sb.append(" fperm_item_id, fperm_item_name, fdim_id, fdim_number, fdim_name,");
		sb.append(" finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
		sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		int size = diffList.size();
		// One generated id per diff record; i advances across all dimension types, so each written
		// row takes the next id.
		long[] ids = ID.genLongIds(size);
		List<Object[]> paramList = new ArrayList<>(size);
		LocalDateTime curTime = LocalDateTime.now();
		Object[] obj = null;
		String cloudId="",cloudName="",appName="",entityName="",permItemName="",includesuborgDesc="",dimTypeDesc="",dimName="",
		dimNumber="",trueName="",userNumber="",userName="";

		int i = 0;
		for (Map.Entry<String, List<LogDimDis>> dimTypeRecord : dimTypeRecordMap.entrySet()) {
			String dimType = dimTypeRecord.getKey();
			List<LogDimDis> recordList = dimTypeRecord.getValue();
			// Records with an empty dimension type are skipped and never written.
			if (StringUtils.isEmpty(dimType) || null == recordList || recordList.isEmpty()) {
				continue;
			}

			Set<Long> dimIdSet = recordList.stream().map(LogDimDis::getDimId).collect(Collectors.toSet());
			// Number and name of every dimension of this type are fetched in one call keyed by
			// dimension id.
			Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(dimIdSet), dimType);
			for (LogDimDis one : recordList) {
				String appId = one.getAppId();
				String entityId = one.getEntityId();
				String permItemId = one.getPermItemId();
				// The cloud is looked up by app id, and its id and name are read from the bizcloud
				// reference.
				cloudId = "";
				cloudName = "";
				DynamicObject cloudObj = allCloudMap.get(appId);
				if (null != cloudObj){
					cloudId = cloudObj.getString("bizcloud.id");
					cloudName = cloudObj.getString("bizcloud.name");
				}
				appName = allAppIdNameMap.get(appId);
				entityName = entityNameMap.get(entityId);
				permItemName = allPermItemMap.get(permItemId);
				String includesuborg = one.getIncludesuborg();
				// "1" maps to the include text, any other non-empty value to the not-include text,
				// and an empty value to "".
				includesuborgDesc = StringUtils.isEmpty(includesuborg) ? "" : "1".equals(includesuborg) ? includeDesc : notIncludeDesc;
				PermCtrlType permCtrlType = entPermCtrlTypeMap.get(dimType);
				// A dimension type unknown to the control type map gets a single space as its
				// description.
				dimTypeDesc = null == permCtrlType ? " " : permCtrlType.getName();
				Long dimId = one.getDimId();
				dimName = "";
				dimNumber = "";
				Dim dim = dimMap.get(dimId);
				if (null != dim) {
					dimName = dim.getDimName();
					dimNumber = dim.getDimNumber();
				}
				Long userIdOne = one.getUserId();
				trueName = "";
				userNumber = "";
				userName = "";
				User user = userInfoMap.get(userIdOne);
				if (null != user) {
					trueName = StrUtil.nullAbleStr(user.getFtruename());
					userNumber = StrUtil.nullAbleStr(user.getFnumber());
					userName = StrUtil.nullAbleStr(user.getFusername());
				}
				// The app id is turned into a non-null string before it is written and used as the
				// key for the app's original number.
				String nullAbleStr = StrUtil.nullAbleStr(appId);
				entityId = StrUtil.nullAbleStr(entityId);

				// Column order follows the insert statement; the change type is written both as
				// its numeric type and as that number's String.valueOf in the description column.
				obj = new Object[]{
						ids[i]
						, fid, userIdOne, trueName, userNumber, userName
						, StrUtil.nullAbleStr(cloudId), StrUtil.nullAbleStr(cloudName)
						, nullAbleStr, StrUtil.nullAbleStr(appIdOriNumMap.get(nullAbleStr))
						, StrUtil.nullAbleStr(appName), entityId, StrUtil.nullAbleStr(entityName)
						, StrUtil.nullAbleStr(permItemId), StrUtil.nullAbleStr(permItemName)
						, dimId, StrUtil.nullAbleStr(dimNumber), StrUtil.nullAbleStr(dimName)
						, StrUtil.nullAbleStr(includesuborg), StrUtil.nullAbleStr(includesuborgDesc)
						, StrUtil.nullAbleStr(one.getDimType()), StrUtil.nullAbleStr(dimTypeDesc)
						, StrUtil.nullAbleStr(one.getOpDesc())
						, curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())
				};
				paramList.add(obj);
				// When a set is supplied, the entity id of every written record is added so the
				// caller learns which entities changed.
				if(null != influenceEntNumSet){
					influenceEntNumSet.add(entityId);
				}
				i++;
			}
		}

		// All rows go to the log database route in batches of SQL_INSERT_BATCH_NUM_5000 through
		// SqlUtil.syncInsert.
		SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
	}

	/**
	 * 构建与标的数据变更记录信息 (预处理数据)，计算权限差异
	 * 标的数据是：
	 * 目标对象：数据维度
	 * 标的内容：分发结果变更
	 *
	 * @param preList 原权限初始分发结果
	 * @param afterList 修改后的权限分发结果
	 * @return 权限差异数据集合，del:删除差异数据集合；add:新增差异数据集合
	 * key: del/add
	 * value: 对应key的记录集合
	 *
	 * @see LogDimDis
	 */
	public static Map<String, List<LogDimDis>> logCompare(List<LogDimDis> preList,
			List<LogDimDis> afterList) {
		Map<String, List<LogDimDis>> map = new HashMap<>(2);
		// del keeps the before records left after taking out the after records, and add the
		// reverse; before A, B and after B, C give del A and add C.
		List<LogDimDis> delList = ListUtil.removeAll(preList, afterList);
		List<LogDimDis> addList = ListUtil.removeAll(afterList, preList);
		map.put("del", delList);
		map.put("add", addList);
		return map;
	}


	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
