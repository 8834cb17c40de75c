/*
 * Models one field-permission entry tied to an isolation dimension, finds which entries were added
 * or removed between two snapshots, and writes those changes as rows of t_perm_log_diff_dimfield.
 * logCompareMutiThread groups dimension ids by dimension type and passes small batches to
 * logCompare. logCompare keeps only controlled entries, splits them into removed and added lists,
 * and stamps each record with its operation description and change type. save2DB then adds cloud,
 * app, entity, field and dimension names to each record and batch-inserts the rows. Records given
 * to save2DB must already carry a data change type, which logCompare sets.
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
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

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
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermMessage;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.EntityField;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Instances are mutated in place: logCompare writes the operation fields onto the records it
 * returns.
 */
public class LogDimField extends EntityField implements Serializable {
	private static final long serialVersionUID = -9115790724798537540L;
	private static final Log log = LogFactory.getLog(LogDimField.class);
	/** 维度id */
	private Long dimId;
	/** 维度编码 */
    private String dimNumber;
    /** 维度名称 */
    private String dimName;
    /** 包含下级 */
    private String includesuborg;
    /** 包含下级描述 */
    private String includesuborgDesc;
    /** 维度隔离类型 */
    private String dimType;
    /** 维度隔离类型描述 */
    private String dimTypeDesc;
    
    /**
     * Equality adds only dimId, includesuborg and dimType to the inherited fields, so two records
     * that differ only in dimension number, name or descriptions compare equal.
     */
    @Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		LogDimField that = (LogDimField) o;
		return Objects.equals(dimId, that.dimId) &&
				Objects.equals(includesuborg, that.includesuborg) &&
				Objects.equals(dimType, that.dimType);
	}
	
	/**
	 * Hashes the same fields that equals compares, keeping equal records in the same hash bucket.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), dimId, includesuborg, dimType);
	}
	
	/**
	 * Returns a map whose "del" and "add" keys hold removed and added records. It also holds
	 * "ELEMENTBYTES" and "ELEMENTCOUNT" once at least one record was seen. The batches run one
	 * after another on the calling thread.
	 */
	public static Map<String, Object> logCompareMutiThread(List<LogDimField> preList, List<LogDimField> afterList) {
		Map<String, Object> map = new HashMap<>(3);
		map.put("del", new LinkedList<>());
		map.put("add", new LinkedList<>());
		// 拼接变化
		try {
			// Pools the dimension ids from both snapshots per dimension type, so an id found on
			// only one side is still compared.
			Map<String, Set<Long>> dimTypeDimIdSetMap = new HashMap<String, Set<Long>>(8);
			for (LogDimField one : preList) {
				String dimType = one.getDimType();
				dimTypeDimIdSetMap.computeIfAbsent(dimType,k->new HashSet<>(8)).add(one.getDimId());
			}
			for (LogDimField one : afterList) {
				String dimType = one.getDimType();
				dimTypeDimIdSetMap.computeIfAbsent(dimType,k->new HashSet<>(8)).add(one.getDimId());
			}
			// Reached only when both input lists are empty; the map then holds just the two empty
			// lists, without the size keys.
			if (null == dimTypeDimIdSetMap || dimTypeDimIdSetMap.isEmpty()) {
				return map;
			}
			List<LogDimField> del = (List<LogDimField>) map.get("del");
			List<LogDimField> add = (List<LogDimField>) map.get("add");
			for (Map.Entry<String,Set<Long>> dimTypeDimIdSet : dimTypeDimIdSetMap.entrySet()) {
				Set<Long> dimIdSet = dimTypeDimIdSet.getValue();
				Iterator<Long> iterator = dimIdSet.iterator();
				// The counter restarts for each dimension type, so batches never span two types.
				int i = 0;
				int oneThreadDeal = 2;
				List<Long> list  = new ArrayList<>(oneThreadDeal);
				while (iterator.hasNext()) {
					Long dimId = iterator.next();
					list.add(dimId);
					// A batch is flushed after every second id: i=0 adds the first id and waits,
					// i=1 adds the second and compares the pair, i=2 starts a new batch.
					if (i % oneThreadDeal != 0) {
						List<Long> oneThreadList = list;
						// Picks every record from each snapshot whose dimId is in the current
						// batch, so logCompare sees both sides of those dimensions.
						List<LogDimField> onePreList = preList.stream().filter(ldf -> {
							return oneThreadList.contains(ldf.getDimId());
						}).collect(Collectors.toList());
						List<LogDimField> oneAfterList = afterList.stream().filter(ldf -> {
							return oneThreadList.contains(ldf.getDimId());
						}).collect(Collectors.toList());
						Map<String, List<LogDimField>> compare = logCompare(onePreList, oneAfterList);
						List<LogDimField> futureDel = compare.get("del");
						List<LogDimField> futureAdd = compare.get("add");
						del.addAll(futureDel);
						add.addAll(futureAdd);
						// Clearing reuses the same list object for the next batch; the filters
						// above have already collected their results, so later clearing does not
						// affect them.
						list.clear();
					}
					i++;
				}
				// Handles the last id left over when a type has an odd number of ids, e.g. three
				// ids give one pair plus this single one.
				if (!CollectionUtils.isEmpty(list)) {
					List<Long> oneThreadList = list;
					List<LogDimField> onePreList = preList.stream().filter(ldd -> {
						return oneThreadList.contains(ldd.getDimId());
					}).collect(Collectors.toList());
					List<LogDimField> oneAfterList = afterList.stream().filter(ldd -> {
						return oneThreadList.contains(ldd.getDimId());
					}).collect(Collectors.toList());
					Map<String, List<LogDimField>> compare = logCompare(onePreList, oneAfterList);
					List<LogDimField> futureDel = compare.get("del");
					List<LogDimField> futureAdd = compare.get("add");
					del.addAll(futureDel);
					add.addAll(futureAdd);
				}
			}
			// The per-element size estimate is taken from the first removed and first added
			// record, with null for a side that is empty.
			Long elementBytes = PermMessage.getListEleOccupyBytes(CollectionUtils.isEmpty(del)?null:del.get(0),CollectionUtils.isEmpty(add)?null:add.get(0),null);
			map.put("ELEMENTBYTES", elementBytes);
			map.put("ELEMENTCOUNT", del.size() + add.size());
		}catch (Exception e){
			// Any failure is logged with both input lists and rethrown as a KDBizException with
			// code "0" and the original message.
			log.error("LogDimField.logCompareMutiThread --> error, preList:{}, afterList:{}", preList, afterList,e);throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
		return map;
	}
    
    /**
     * Wraps logCompare in a task for an executor; errors inside the task are logged and converted
     * the same way as in logCompareMutiThread.
     */
    private static Callable<Map<String, List<LogDimField>>> diff(List<LogDimField> preList, List<LogDimField> afterList) {
        return new Callable<Map<String, List<LogDimField>>>() {
            public Map<String, List<LogDimField>> call() throws Exception {
                try {
                    return LogDimField.logCompare(preList, afterList);
                } catch (Exception ex) {
                    LogDimField.log.error("LogDimField.diff --> error, preList:{}, afterList:{}", preList, afterList, ex);
                    throw new KDBizException(new ErrorCode("0", ex.getMessage()));
                }
            }
        };
    }
    
    /**
     * Returns "del" (in the earlier snapshot only) and "add" (in the later snapshot only),
     * computed by ListUtil.removeAll over the filtered lists.
     */
    public static Map<String, List<LogDimField>> logCompare(List<LogDimField> preList, List<LogDimField> afterList) {
    	Map<String, List<LogDimField>> map = new HashMap<String, List<LogDimField>>(2);
    	// 拼接变化
    	List<LogDimField> preList_ =  preList.stream().filter(
                x -> StringUtils.isNotEmpty(x.getControlMode()) && !x.getControlMode().equals("0")).collect(Collectors.toList());
        // Records with an empty control mode or mode "0" are dropped from both sides, so they
        // never appear as added or removed.
        List<LogDimField> afterList_ = afterList.stream().filter(
                x -> StringUtils.isNotEmpty(x.getControlMode()) && !x.getControlMode().equals("0")).collect(Collectors.toList());

        List<LogDimField> delList = ListUtil.removeAll(preList_, afterList_);
        List<LogDimField> addList = ListUtil.removeAll(afterList_, preList_);
        // Sets the operation description, change type and its description on each removed record;
        // save2DB later reads the change type from these same fields.
        delList.stream().forEach(ldf -> {
            ldf.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getFieldPerm());
            ldf.setDataChangeType(EnumsDataChangeType.DEL);
            ldf.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(ldf -> {
            ldf.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getFieldPerm());
            ldf.setDataChangeType(EnumsDataChangeType.ADD);
            ldf.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        
        map.put("del", delList);
        map.put("add", addList);
        // 结束拼接变化
        return map;
    }
    
    /** 插入数据库 */
	@Deprecated
	@SdkInternal
	public static void save2DB(List<LogDimField> diffList, Long fid){
		// Same as the four-argument form with no prepared lookup parameters and no entity
		// collector.
		save2DB(diffList, fid,null);
	}
    @Deprecated
	@SdkInternal
	public static void save2DB(List<LogDimField> diffList, Long fid, Map<String,Object> paraMap){
    	// Same as the four-argument form without collecting affected entity numbers.
    	save2DB(diffList, fid, paraMap, null);
	}
	/**
	 * paraMap may be null, in which case the include and not-include texts and the
	 * permission-control-type map are loaded here. A caller that passes a map must supply all
	 * three keys. Entity ids of written rows are added to influenceEntNumSet when it is non-null.
	 */
	public static void save2DB(List<LogDimField> diffList, Long fid, Map<String,Object> paraMap,Set<String> influenceEntNumSet){
		//按隔离维度类型分批
		Map<String, List<LogDimField>> dimTypeRecordMap = new HashMap<String, List<LogDimField>>(8);
		// 应用和实体编码集合
		Set<String> appIdSet = new HashSet<>(8);
		// App ids and entity ids are gathered once over all records, so the cloud, app and entity
		// lookups below run one query per call, not one per record.
		Set<String> entNumSet = new HashSet<>(8);
		for (LogDimField one : diffList) {
			String dimType = one.getDimType();
			dimTypeRecordMap.computeIfAbsent(dimType, k->new ArrayList<>(10)).add(one);
			appIdSet.add(one.getAppId());
			entNumSet.add(one.getEntityId());
		}
		// Returns early with nothing written when diffList is empty.
		if (null == dimTypeRecordMap || dimTypeRecordMap.isEmpty()) {
			return;
		}
		// 提前填充下述三项数据
		if (null == paraMap) {
			paraMap = new HashMap<>(8);
			paraMap.put("includeDesc", ConstantsHelper.getInclude());
			paraMap.put("notIncludeDesc", ConstantsHelper.getNotInclude());
			paraMap.put("entPermCtrlTypeMap", IsoDimHelper.getEntPermCtrlTypeMap(null));
		}
		Map<String, PermCtrlType> entPermCtrlTypeMap = (Map<String, PermCtrlType>)paraMap.get("entPermCtrlTypeMap");
		String includeDesc = (String)paraMap.get("includeDesc");
		String notIncludeDesc = (String)paraMap.get("notIncludeDesc");
		// 应用id与云iD等信息
		Map<String, DynamicObject> appIdCloudMap = AppHelper.getCloudMap(new ArrayList<>(appIdSet));
		Map<String,String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);
		Map<String,String> allAppIdNameMap = AppHelper.getAllAppIdNameMap(appIdSet);
		Map<String, Object> ent_paraMap = new HashMap<String, Object>(8);
		ent_paraMap.put("paramEntNumSet", entNumSet);
		Map<String, Entity> entNumEntMap = FormHelper.getEntNumEntMap(ent_paraMap);
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append("t_perm_log_diff_dimfield");
		sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name, fentity_id, fentity_name,")
		  .append(" ffield_name, ffield_comment, fcontrol_mode, fcontrol_modedesc, fdim_id,")
		  .append(" fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fop_desc,")
		  .append(" fcreate_time, fdatachange_type, fdatachange_type_desc)");
		// The 24 placeholders match the 24 columns above and the 24 values built per record below;
		// changing either requires changing the other.
		sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		int size = diffList.size();
		// One id is generated per input record; i walks them across all groups, so records in
		// skipped groups leave trailing ids unused.
		long[] ids = ID.genLongIds(size);
		List<Object[]> paramList = new ArrayList<>(size);
		LocalDateTime curTime = LocalDateTime.now();
		Object[] obj = null;
		// These working values are shared across loop iterations, so each branch below assigns
		// them on every record to avoid carrying over a previous record's values.
		String cloudId = "", cloudName = "", appName = "", entityName = "", includesuborgDesc = "",
				dimTypeDesc = "", dimName = "", dimNumber = "", fieldComment = "";
		//单据内实体去重,避免多次sql
		//一个数据包里的字段按实体属性分割，实体、字段都重复的情况下，多次加载，保留字段的首次使用
		Map<String,Map<String,Object>> hasLoadMap = new HashMap<>(8);
		int i = 0;
		Map<String, String> pctMap = IsoDimHelper.permCtrlTypeMap();
		for (Map.Entry<String, List<LogDimField>> dimTypeRecord : dimTypeRecordMap.entrySet()) {
			String dimType = dimTypeRecord.getKey();
			// The raw dimension type is translated through the permission-control-type map; groups
			// with no translation are skipped entirely.
			dimType = pctMap.get(dimType);
			List<LogDimField> recordList = dimTypeRecord.getValue();
			if (StringUtils.isEmpty(dimType) || null == recordList || recordList.isEmpty()) {
				continue;
			}
			// 查询维度数据
			Set<Long> dimIdSet = recordList.stream().map(LogDimField::getDimId).collect(Collectors.toSet());
			// Dimension names and numbers are fetched once per group, using the translated type.
			Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(dimIdSet), dimType);
			for (LogDimField one : recordList) {
				String appId = StrUtil.nullAbleStr(one.getAppId());
				String entityId = StrUtil.nullAbleStr(one.getEntityId());
				// 应用id与云iD等信息
				DynamicObject cloudObj = appIdCloudMap.get(appId);
				// When the app has no cloud entry, the cloud id and name are written as empty
				// strings.
				if (null != cloudObj) {
					cloudId = StrUtil.nullAbleStr(cloudObj.getString("bizcloud.id"));
					cloudName = StrUtil.nullAbleStr(cloudObj.getString("bizcloud.name"));
				} else {
					cloudId = "";
					cloudName = "";
				}
				appName = StrUtil.nullAbleStr(allAppIdNameMap.get(appId));
				Entity entity = entNumEntMap.get(entityId);
				entityName = null == entity ? "" : entity.getEntityName();
				// 字段编码名称
				String fieldName = StrUtil.nullAbleStr(one.getFieldName());
				fieldComment = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityId, fieldName,true);
				// 字段控制模式+描述
				String controlMode = StrUtil.nullAbleStr(one.getControlMode());
				String controlModeDesc = ConstantsHelper.getControlModelDesc(controlMode);
				String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
				// "1" yields the include text, any other non-empty value yields the not-include
				// text, and an empty value yields "".
				includesuborgDesc = StringUtils.isEmpty(includesuborg) ? "" : ("1".equals(includesuborg) ? includeDesc : notIncludeDesc);
				// 维度类型描述
				PermCtrlType permCtrlType = entPermCtrlTypeMap.get(dimType);
				// A type with no entry in the control-type map is written with a single space as
				// its description.
				dimTypeDesc = null == permCtrlType ? " " : permCtrlType.getName();
				// 维度信息
				Long dimId = one.getDimId();
				Dim dim = dimMap.get(dimId);
				if (null != dim) {
					dimName = StrUtil.nullAbleStr(dim.getDimName());
					dimNumber = StrUtil.nullAbleStr(dim.getDimNumber());
				} else {
					dimName = "";
					dimNumber = "";
				}
				String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
				// The last two columns store the change type code and the same code as a string.
				obj = new Object[]{ids[i], fid, cloudId, cloudName, appId,
						StrUtil.nullAbleStr(appIdOriNumMap.get(appId)), appName, entityId,
						entityName, fieldName, fieldComment, controlMode, controlModeDesc, 
						one.getDimId(), dimNumber, dimName, includesuborg, includesuborgDesc, 
						dimType, dimTypeDesc, opDesc, curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())};
				paramList.add(obj);
				if(null != influenceEntNumSet) {influenceEntNumSet.add(entityId);}
				i++;
			}
		}
		// Rows are inserted in batches of PermHelperConst.SQL_INSERT_BATCH_NUM_5000 through the
		// log database route.
		SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log,true);
	}

	public Long getDimId() {
		return dimId;
	}

	public void setDimId(Long dimId) {
		this.dimId = dimId;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

	public String getDimName() {
		return dimName;
	}

	public void setDimName(String dimName) {
		this.dimName = dimName;
	}

	public String getIncludesuborg() {
		return includesuborg;
	}

	public void setIncludesuborg(String includesuborg) {
		this.includesuborg = includesuborg;
	}

	public String getIncludesuborgDesc() {
		return includesuborgDesc;
	}

	public void setIncludesuborgDesc(String includesuborgDesc) {
		this.includesuborgDesc = includesuborgDesc;
	}

	/**
	 * Raw type key used for grouping; save2DB translates it before any lookup.
	 */
	public String getDimType() {
		return dimType;
	}

	public void setDimType(String dimType) {
		this.dimType = dimType;
	}

	public String getDimTypeDesc() {
		return dimTypeDesc;
	}

	public void setDimTypeDesc(String dimTypeDesc) {
		this.dimTypeDesc = dimTypeDesc;
	}

}
