/*
 * Compares two snapshots of users' function permission records, each tied to a dimension, and
 * stores the differences as log rows. logCompareMutiThread groups dim ids by dim type from both
 * snapshots, narrows each snapshot to those ids and passes the subsets to logCompare. logCompare
 * splits them into deleted and added records and stamps each with its change type and operation
 * text. save2DB then takes such a difference list, fetches user, app, cloud, entity, permission
 * item and dimension details in bulk, and batch-inserts one row per record into
 * t_perm_log_diff_dimfunc.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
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
import kd.bos.openapi.common.custom.annotation.ApiParam;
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
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.DimPermItem;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 描述：记录【按字段对比的功能维度权限】里一条记录
 */

public class LogDimFunc extends DimPermItem implements Serializable {

	
	private static final long serialVersionUID = 329906770577674420L;

	private static final Log log = LogFactory.getLog(LogDimFunc.class);

	/**
	 * Id of the user the record belongs to; it takes part in equals and hashCode, and save2DB uses
	 * it as the key for looking up name details.
	 */
	@ApiParam("用户id::LogDimFunc_1::bos-permission-log")
	private Long userId;
	/**
	 * 姓名
	 */
	@ApiParam("姓名::LogDimFunc_2::bos-permission-log")
	private String trueName;
	/**
	 * 工号
	 */
	@ApiParam("工号::LogDimFunc_3::bos-permission-log")
	private String userNumber;
	/**
	 * 用户名
	 */
	@ApiParam("用户名::LogDimFunc_4::bos-permission-log")
	private String userName;

	public LogDimFunc() {
		super();
	}

	/**
	 * Two records are equal when the inherited DimPermItem fields match and userId and userNumber
	 * are equal; trueName and userName are left out, so records that differ only in those names
	 * are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		LogDimFunc that = (LogDimFunc) o;
		return Objects.equals(userId, that.userId)
				&& Objects.equals(userNumber, that.userNumber);
	}

	/**
	 * Hashes exactly the fields equals compares, so equal records always produce the same hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), userId, userNumber);
	}

	/**
	 * 按维度分批对比数据
	 */
	public static Map<String, Object> logCompareMutiThread(List<LogDimFunc> preList,
			List<LogDimFunc> afterList) {
		// The result map later also gets ELEMENTBYTES and ELEMENTCOUNT; on empty input only the
		// two empty lists come back.
		Map<String, Object> map = new HashMap<>(3);
		map.put("del", new LinkedList<>());
		map.put("add", new LinkedList<>());
		try {
			// Dim ids are collected from both snapshots so that a dimension present on only one
			// side is still compared, which is how wholly added or removed dimensions appear in
			// the result.
			Map<String, Set<Long>> dimTypeDimIdSetMap = new HashMap<>(8);
			for (LogDimFunc one : preList) {
				dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<>(8))
						.add(one.getDimId());
			}
			for (LogDimFunc one : afterList) {
				dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<>(8))
						.add(one.getDimId());
			}
			// The map is empty only when both input lists are empty, so the early return carries
			// no size entries.
			if (null == dimTypeDimIdSetMap || dimTypeDimIdSetMap.isEmpty()) {
				return map;
			}
			List<LogDimFunc> del = (List<LogDimFunc>) map.get("del");
			List<LogDimFunc> add = (List<LogDimFunc>) map.get("add");
			// 很明显，第一个参数即为维度类型，第二个参数即为维度的ID
			for (Map.Entry<String, Set<Long>> dimTypeDimIdSet : dimTypeDimIdSetMap.entrySet()) {
				Set<Long> dimIdSet = dimTypeDimIdSet.getValue();
				Iterator<Long> iterator = dimIdSet.iterator();
				// With oneThreadDeal at 1, i % 1 is 0 for every i, so the branch inside the loop
				// never runs; list gathers every dim id of this dim type, and the block after the
				// loop compares them in one pass.
				int i = 0;
				int oneThreadDeal = 1;
				List<Long> list = new ArrayList<>(oneThreadDeal);
				while (iterator.hasNext()) {
					Long dimId = iterator.next();
					list.add(dimId);
					if (i % oneThreadDeal != 0) {
						List<Long> oneThreadList = list;
						List<LogDimFunc> onePreList = preList.stream()
								.filter(ldf -> oneThreadList.contains(ldf.getDimId()))
								.collect(Collectors.toList());
						List<LogDimFunc> oneAfterList = afterList.stream()
								.filter(ldf -> oneThreadList.contains(ldf.getDimId()))
								.collect(Collectors.toList());
						Map<String, List<LogDimFunc>> compare = logCompare(onePreList,
								oneAfterList);
						List<LogDimFunc> futureDel = compare.get("del");
						List<LogDimFunc> futureAdd = compare.get("add");
						del.addAll(futureDel);
						add.addAll(futureAdd);
						list.clear();
					}
					i++;
				}
				// Compares the ids still held in list, after narrowing each snapshot to records
				// whose dim id is among them; with the current batch size this is the only
				// comparison per dim type.
				if (!CollectionUtils.isEmpty(list)) {
					List<Long> oneThreadList = list;
					List<LogDimFunc> onePreList = preList.stream()
							.filter(ldd -> oneThreadList.contains(ldd.getDimId()))
							.collect(Collectors.toList());
					List<LogDimFunc> oneAfterList = afterList.stream()
							.filter(ldd -> oneThreadList.contains(ldd.getDimId()))
							.collect(Collectors.toList());
					Map<String, List<LogDimFunc>> compare = logCompare(onePreList, oneAfterList);
					List<LogDimFunc> futureDel = compare.get("del");
					List<LogDimFunc> futureAdd = compare.get("add");
					del.addAll(futureDel);
					add.addAll(futureAdd);
				}
			}
			// The size estimate uses one sample record from each side and passes null for an empty
			// side; ELEMENTCOUNT is the total of both lists, e.g. 3 deletions and 2 additions give
			// 5.
			Long elementBytes = PermMessage.getListEleOccupyBytes(
					CollectionUtils.isEmpty(del) ? null : del.get(0),
					CollectionUtils.isEmpty(add) ? null : add.get(0), null);
			map.put("ELEMENTBYTES", elementBytes);
			map.put("ELEMENTCOUNT", (del.size() + add.size()));
		} catch (Exception e) {
			log.error("LogDimFunc.logCompareMutiThread --> error, preList:{}, afterList:{}",
					preList, afterList, e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
		return map;
	}

	/**
	 * 对比数据，根据缩小范围后的数据
	 */
	public static Map<String, List<LogDimFunc>> logCompare(List<LogDimFunc> preList,
			List<LogDimFunc> afterList) {
		Map<String, List<LogDimFunc>> map = new HashMap<>(2);
		// ListUtil.removeAll is called in both directions: preList against afterList yields the
		// deletions, and afterList against preList yields the additions.
		List<LogDimFunc> delList = ListUtil.removeAll(preList, afterList);
		List<LogDimFunc> addList = ListUtil.removeAll(afterList, preList);
		String dimFuncDelDesc = ConstantsHelper.getDel();
		EnumsDataChangeType delDFC = EnumsDataChangeType.DEL;
		String funcPermDesc = ConstantsHelper.getFuncPerm();
		// The operation text is the change word followed by the function-permission word, built
		// once and shared by every record in the list.
		String delOpDesc = dimFuncDelDesc + funcPermDesc;
		// save2DB reads the change type and op text set here, so a record must pass through
		// logCompare before it is saved.
		delList.stream().forEach(ldf -> {
			ldf.setOpDesc(delOpDesc);
			ldf.setDataChangeType(delDFC);
			ldf.setDataChangeTypeDesc(dimFuncDelDesc);
		});
		String dimFuncAddDesc = ConstantsHelper.getAdd();
		EnumsDataChangeType addDFC = EnumsDataChangeType.ADD;

		String addOpDesc = dimFuncAddDesc + funcPermDesc;
		addList.stream().forEach(ldf -> {
			ldf.setOpDesc(addOpDesc);
			ldf.setDataChangeType(addDFC);
			ldf.setDataChangeTypeDesc(dimFuncAddDesc);
		});
		map.put("del", delList);
		map.put("add", addList);
		return map;
	}

	/**
	 * Delegates with neither a parameter map nor an influence set, so defaults are built inside
	 * save2DB.
	 */
	@Deprecated
	@SdkInternal
	public static void save2DB(List<LogDimFunc> diffList, Long fid) {
		save2DB(diffList, fid, null);
	}

	/**
	 * Delegates without an influence set, so the touched entity ids are not collected.
	 */
	@Deprecated
	@SdkInternal
	public static void save2DB(List<LogDimFunc> diffList, Long fid, Map<String, Object> paraMap) {
		save2DB(diffList, fid, paraMap, null);
	}

	/**
	 * 保存到数据库中
	 */
	public static void save2DB(List<LogDimFunc> diffList, Long fid, Map<String, Object> paraMap,
			Set<String> influenceEntNumSet) {
		// Records are grouped by dim type because dimension details are fetched per type, while
		// user, app, entity and permission item ids are gathered across all records for one bulk
		// lookup each.
		Map<String, List<LogDimFunc>> dimTypeRecordMap = new HashMap<>(8);
		Set<Long> userIdSet = new HashSet<>(8);
		Set<String> appIdSet = new HashSet<>(8);
		Set<String> entNumSet = new HashSet<>(8);
		Set<String> permItemIdSet = new HashSet<>(8);
		for (LogDimFunc logDimFunc : diffList) {
			userIdSet.add(logDimFunc.getUserId());
			dimTypeRecordMap.computeIfAbsent(logDimFunc.getDimType(), k -> new ArrayList<>(10))
					.add(logDimFunc);
			appIdSet.add(logDimFunc.getAppId());
			entNumSet.add(logDimFunc.getEntityId());
			permItemIdSet.add(logDimFunc.getPermItemId());
		}
		// An empty diffList returns here without touching the database.
		if (null == dimTypeRecordMap || dimTypeRecordMap.isEmpty()) {
			return;
		}
		// A caller-supplied paraMap must carry entPermCtrlTypeMap, which is dereferenced for every
		// row, plus the two include descriptions; supplying it lets repeated calls reuse them.
		if (null == paraMap) {
			paraMap = new HashMap<>(8);
			paraMap.put("includeDesc", ConstantsHelper.getInclude());
			paraMap.put("notIncludeDesc", ConstantsHelper.getNotInclude());
			paraMap.put("entPermCtrlTypeMap", IsoDimHelper.getEntPermCtrlTypeMap(null));
		}
		// 业务实体与维度对应关系
		Map<String, PermCtrlType> entPermCtrlTypeMap = (Map<String, PermCtrlType>) paraMap
				.get("entPermCtrlTypeMap");
		String includeDesc = (String) paraMap.get("includeDesc");
		String notIncludeDesc = (String) paraMap.get("notIncludeDesc");
		Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userIdSet, null);
		Map<String, DynamicObject> appIdCloudMap = AppHelper
				.getCloudMap(new ArrayList<>(appIdSet));
		Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);
		Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap(appIdSet);
		Map<String, Object> ent_paraMap = new HashMap<>(8);
		ent_paraMap.put("paramEntNumSet", entNumSet);
		Map<String, Entity> entNumEntMap = FormHelper.getEntNumEntMap(ent_paraMap);
		Map<String, PermItem> permItemMap = PermItemHelper.getPermItemMap(permItemIdSet);
		StringBuilder sb = new StringBuilder();
		// The column list and the 26 placeholders must stay in the same order as the Object array
		// built for each row.
		sb.append("insert into ").append("t_perm_log_diff_dimfunc");
		sb.append("(fid, fperm_logid, fuser_id, fuser_name, fuser_number, fuser_username, "
				+ "fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name, fentity_id, fentity_name, "
				+ "fperm_item_id, fperm_item_name, "
				+ "fdim_id, fdim_number, fdim_name, "
				+ "finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fop_desc, "
				+ "fcreate_time, fdatachange_type, fdatachange_type_desc)");
		sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		int size = diffList.size();
		// One id is generated per input record; ids of records skipped for a blank dim type stay
		// unused, because i advances only when a row is written.
		long[] ids = ID.genLongIds(size);
		List<Object[]> paramList = new ArrayList<>(size);
		// One timestamp is shared by every row written in this call.
		LocalDateTime curTime = LocalDateTime.now();
		Object[] obj = null;
		// Per-row values are declared outside the loop, but each one is reassigned on every
		// record, fallbacks included, so nothing carries over from the previous row.
		String cloudId = "";
		String cloudName = "";
		String appName = "";
		String entityName = "";
		String permItemName = "";
		String includesuborgDesc = "";
		String dimTypeDesc = "";
		String dimName = "";
		String dimNumber = "";
		String trueName = "";
		String userNumber = "";
		String userName = "";
		int i = 0;
		for (Map.Entry<String, List<LogDimFunc>> dimTypeRecord : dimTypeRecordMap.entrySet()) {
			String dimType = dimTypeRecord.getKey();
			List<LogDimFunc> recordList = dimTypeRecord.getValue();
			// Records whose dim type is null or empty are grouped but never written.
			if (StringUtils.isEmpty(dimType) || null == recordList || recordList.isEmpty()) {
				continue;
			}
			Set<Long> dimIdSet = recordList.stream().map(DimPermItem::getDimId)
					.collect(Collectors.toSet());
			// One dimension lookup per dim type, using only that type's ids.
			Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<Long>(dimIdSet), dimType);
			for (LogDimFunc one : recordList) {
				// 应用id
				String appId = one.getAppId();
				// 业务实体id
				String entityId = one.getEntityId();
				// 业务权限点id
				String permItemId = one.getPermItemId();
				// 填充云、应用、业务实体、业务权限点信息
				DynamicObject cloudObj = appIdCloudMap.get(appId);
				// Missing lookups fall back to empty strings, so a row is still written when
				// cloud, app, entity, item, dim or user details are absent.
				if (null != cloudObj) {
					cloudId = cloudObj.getString("bizcloud.id");
					cloudName = cloudObj.getString("bizcloud.name");
				} else {
					cloudId = "";
					cloudName = "";
				}
				appName = StrUtil.nullAbleStr(allAppIdNameMap.get(appId));
				Entity entity = entNumEntMap.get(entityId);
				entityName = (null == entity) ? "" : entity.getEntityName();
				PermItem permItem = permItemMap.get(permItemId);
				permItemName = (null == permItem) ? "" : permItem.getPermItemName();
				String includesuborg = one.getIncludesuborg();
				// An include-suborg flag of "1" maps to includeDesc, any other non-empty value to
				// notIncludeDesc, and an empty flag to an empty description.
				includesuborgDesc = StringUtils.isEmpty(includesuborg) ? ""
						: ("1".equals(includesuborg) ? includeDesc : notIncludeDesc);
				PermCtrlType permCtrlType = entPermCtrlTypeMap.get(dimType);
				// The dim type label falls back to a single space, not an empty string, when the
				// type has no control type entry.
				dimTypeDesc = (null == permCtrlType) ? " " : permCtrlType.getName();
				Long dimId = one.getDimId();
				Dim dim = dimMap.get(dimId);
				if (null != dim) {
					dimName = dim.getDimName();
					dimNumber = dim.getDimNumber();
				} else {
					dimName = "";
					dimNumber = "";
				}
				Long userIdOne = one.getUserId();
				User user = userInfoMap.get(userIdOne);
				if (null != user) {
					trueName = StrUtil.nullAbleStr(user.getFtruename());
					userNumber = StrUtil.nullAbleStr(user.getFnumber());
					userName = StrUtil.nullAbleStr(user.getFusername());
				} else {
					trueName = "";
					userNumber = "";
					userName = "";
				}
				String nullAbleAppId = StrUtil.nullAbleStr(appId);
				entityId = StrUtil.nullAbleStr(entityId);
				// The last two columns hold the numeric change type and its string form;
				// getDataChangeType must not be null here, as logCompare ensures.
				obj = new Object[] { ids[i], fid, userIdOne, trueName, userNumber, userName,
						StrUtil.nullAbleStr(cloudId), StrUtil.nullAbleStr(cloudName), nullAbleAppId,
						StrUtil.nullAbleStr(appIdOriNumMap.get(nullAbleAppId)),
						StrUtil.nullAbleStr(appName), entityId, StrUtil.nullAbleStr(entityName),
						StrUtil.nullAbleStr(permItemId), StrUtil.nullAbleStr(permItemName), dimId,
						StrUtil.nullAbleStr(dimNumber), StrUtil.nullAbleStr(dimName),
						StrUtil.nullAbleStr(includesuborg),
						StrUtil.nullAbleStr(includesuborgDesc),
						StrUtil.nullAbleStr(one.getDimType()), StrUtil.nullAbleStr(dimTypeDesc),
						StrUtil.nullAbleStr(one.getOpDesc()), curTime, one.getDataChangeType()
								.getType(), String.valueOf(one.getDataChangeType().getType()) };
				paramList.add(obj);
				// The optional set collects the entity ids touched by this save, in the same form
				// written to fentity_id.
				if (null != influenceEntNumSet) {
					influenceEntNumSet.add(entityId);
				}
				i++;
			}
		}
		// Rows are inserted in batches of PermHelperConst.SQL_INSERT_BATCH_NUM_5000 through the
		// log database route.
		SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000,
				DBRoute.log, true);
	}

	public Long getUserId() {
		return userId;
	}

	/**
	 * Changing userId or userNumber changes equals and hashCode, so do not change them while the
	 * record is held in a hash-based set or map.
	 */
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getTrueName() {
		return trueName;
	}

	public void setTrueName(String trueName) {
		this.trueName = trueName;
	}

	public String getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
