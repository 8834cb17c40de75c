/*
 * Reads and maintains the permission audit log in perm_log / t_perm_log and its configuration
 * entity permlog_busitype. Business-type rows are turned into PermLogBusiType objects keyed by
 * busitype. The per-type day counts on those objects decide which log rows are due for archiving,
 * counted from operation time, and which archive rows are due for cleanup, counted from filing
 * time. Those scans, del and delChildTab all run on the log database route. Other helpers read
 * chosen fields of one log record, map business types to their primary object, write entity-number
 * child rows, and send multi-select field rewriting on a bill list to the matching helper.
 */
package kd.bos.permission.log.service;

import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.BDDataRangeHelper;
import kd.bos.permission.cache.helper.FieldHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.time.DateUtils;

public class PermLogService {

    private static final Log log = LogFactory.getLog(PermLogService.class);
    
    
	/**
	 * Map keys are the names returned to the caller and map values are the perm_log fields to
	 * read; all values are joined into one comma-separated select list for a single loadSingle
	 * call. It returns null when no fields are given and an empty map when no record has this id,
	 * so callers must tell these two cases apart.
	 */
	public static Map<String, String> selectSingleFromPermLog(Map<String, String> copyObjNameAndselectField, Long id)
    {
        Collection<String> fieldSet = copyObjNameAndselectField.values();
        if (CollectionUtils.isEmpty(fieldSet)) {
            return null;
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(id, "perm_log",
                fieldSet.stream().collect(Collectors.joining(",")));
        if (null == dyn) {
            return new HashMap<>(0);
        }
        Map<String, String> map = new HashMap<>(8);
        for (Map.Entry<String, String> one : copyObjNameAndselectField.entrySet()) {
            String key = one.getKey();
            String field = one.getValue();
            String value = dyn.getString(field);
            // Only the "operTime" entry is cut to its first 19 characters, leaving the date and
            // time to the second; this relies on the stored text being at least that long.
            if ("operTime".equals(key) && StringUtils.isNotEmpty(value)) {
                // 时间参数去掉毫秒值，保证一般的时分秒，yyyy-MM-dd HH:mm:ss 19位
                String timeStr = value.substring(0, 19);
                map.put(key, timeStr);
            } else {
                map.put(key, value);
            }
        }
        return map;
    }
	
	/**
	 * A null or empty filter list becomes a null filter array, which queries every business type.
	 * The select list is id plus every field the permlog_busitype metadata declares.
	 */
	public static Map<String, PermLogBusiType> loadBusiTypeMapFromDB(List<QFilter> qFilterList) {
        QFilter[] filters = (null != qFilterList && !qFilterList.isEmpty()) 
                ? qFilterList.toArray(new QFilter[qFilterList.size()]) : null;

        Map<String, IDataEntityProperty> allFields = EntityMetadataCache
            .getDataEntityType("permlog_busitype").getAllFields();
        DynamicObjectCollection objects = QueryServiceHelper.query("permlog_busitype",
            "id," + String.join(",", allFields.keySet()), filters, "id asc");
        // The shared Collections.EMPTY_MAP is returned here, so callers must not add to the result
        // when nothing matched.
        if (null == objects || objects.isEmpty()) {
            return Collections.EMPTY_MAP;
        }
        // LinkedHashMap keeps the "id asc" query order; if two rows share a busitype, the later
        // row replaces the earlier value but keeps the key's first position.
        Map<String, PermLogBusiType> result = new LinkedHashMap<>(16);
        PermLogBusiType one = null;
        for (DynamicObject object : objects) {
            one = new PermLogBusiType();
            one.setFid(object.getLong("id"));
            String busitype = object.getString("busitype");
            one.setBusiType(busitype);
            one.setBusiTypeDesc(object.getString("busitype_desc"));
            one.setDiffHandler(object.getString("diff_handler"));
            one.setDetailForm(object.getString("detail_form"));
            // The flag is unboxed and stored as the text "1" or "0" rather than as a boolean.
            Boolean direct_savediff = object.getBoolean("direct_savediff");
            one.setDirectSaveDiff(direct_savediff ? "1" : "0");
            one.setArchiveaPeriod(object.getInt("archivea_period"));
            one.setArchiveaRetaindays(object.getInt("archivea_retaindays"));
            one.setModifyTime(object.getString("modify_time"));
            
            result.put(busitype, one);
        }
        return result;
    }


    /**
     * 按业务类型查询
     * @param busiType
     * @return
     */
    public static PermLogBusiType getPermLogBusiType(String busiType) {
        // Same as the two-argument form with careEnablePermLog true, so this returns null whenever
        // the permission log is switched off.
        return getPermLogBusiType(busiType, true);
    }
    
    /**
     * 按业务类型查询
     * @param busiType
     * @return
     */
    public static PermLogBusiType getPermLogBusiType(String busiType, boolean careEnablePermLog) {
        // When the caller cares about the global switch and logging is off, no database query is
        // made at all.
        if (careEnablePermLog && !PermCommonUtil.isEnablePermLog()) {
            return null;
        }
        if (StringUtils.isEmpty(busiType)) {
            log.warn(ResManager.loadKDString("权限日志业务类型为空，请检查相关配置是否正确。", "PermLogService_0", 
                    "bos-permission-log", new Object[0]));
            return null;
        }
        // The filter limits the load to this one business type, so the returned map normally has
        // at most this key.
        Map<String, PermLogBusiType> map = loadBusiTypeMapFromDB(
                Collections.singletonList(new QFilter("busitype", "=", busiType)));
        if (null == map || map.isEmpty()) {
            log.warn(ResManager.loadKDString("权限日志业务类型为空，请检查相关配置是否正确。", "PermLogService_0", 
                    "bos-permission-log", new Object[0]));
            return null;
        }
        return map.get(busiType);
    }
    
    /**
     * 获取需要归档的日志
     * @return
     */
    @Deprecated
    public static List<Long> getNeedArchievePermLogId() {
        // Uses the current time, loads every business type and excludes no ids.
        return getNeedArchievePermLogId(new Date(), null, null);
    }
    
    /**
     * 获取需要归档的日志
     * @param curTime 判断那条记录需要归档的时间点（大于等于此时间表示需要归档）
     * @param busiTypeArchiveaPeriodMap 业务事件表
     * @param forTestPermLogId 排除的permLogId
     * @return
     */
    public static List<Long> getNeedArchievePermLogId(Date curTime,
        Map<String, PermLogBusiType> busiTypeArchiveaPeriodMap, Long[] forTestPermLogId) {
        
        // A null map triggers a fresh load of all business types; an empty result means nothing
        // can be judged, so an empty list is returned without querying the log table.
        if (null == busiTypeArchiveaPeriodMap) {
            busiTypeArchiveaPeriodMap = PermLogService.loadBusiTypeMapFromDB(null);
        }
        if (null == busiTypeArchiveaPeriodMap || busiTypeArchiveaPeriodMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        
        long curTimeL = curTime.getTime();
        // The anonymous handler below can only capture an effectively final variable, hence this
        // copy of the possibly reassigned parameter.
        Map<String, PermLogBusiType> finalBusiTypeArchiveaPeriodMap = busiTypeArchiveaPeriodMap;
        List<Object> paramList = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fbusi_type, foper_time ");
        sb.append(" from t_perm_log ");
        sb.append(" where 1=1 ");
        // Excluded ids are turned into placeholders by SqlUtil.wrapInParam, which also appends
        // their values to paramList; that list becomes the bind parameters of DB.query.
        if (null != forTestPermLogId && forTestPermLogId.length > 0) {
            String inStr = SqlUtil.wrapInParam(
                Arrays.stream(forTestPermLogId).map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and fid not in (").append(inStr).append(") ");
            }
        }
        // 由近及远排列
        sb.append(" order by fid desc");
        return DB.query(DBRoute.log, sb.toString(), paramList.toArray(new Object[paramList.size()]), 
            new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> list = new ArrayList<>(10);
                while (rs.next()) {
                    Long permLogId = rs.getLong("fid");
                    String busiType = rs.getString("fbusi_type");
                    String foper_timeStr = rs.getString("foper_time");
                    // The time text is cut to 19 characters and parsed as yyyy-MM-dd HH:mm:ss,
                    // which drops any fractional seconds.
                    Date operaTime = (StringUtils.isEmpty(foper_timeStr) ? null 
                        : DateUtil.toDate(foper_timeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss"));
                    PermLogBusiType permLogBusiType = finalBusiTypeArchiveaPeriodMap.get(busiType);
                    // Rows whose business type is not in the map, whose type has no archive period,
                    // or that have no operation time are logged and skipped, so they are never
                    // returned for archiving.
                    if (null == permLogBusiType) {
                        log.warn("PermLogService.getNeedArchievePermLogId, permLogBusiType is null, permLogId:{}, busiType:{}", 
                            permLogId, busiType);
                        continue;
                    }
                    Integer archiveaPeriod = permLogBusiType.getArchiveaPeriod();
                    if (null == archiveaPeriod) {
                        log.warn("PermLogService.getNeedArchievePermLogId, archiveaPeriod is null, permLogId:{}, busiType:{}", 
                            permLogId, busiType);
                        continue;
                    }
                    // Due when operation time plus archiveaPeriod days is at or before curTime:
                    // with a period of 30 days and a row operated 40 days before curTime, the
                    // threshold lies 10 days back and the row is added; with a period of 50 days
                    // it is not.
                    if (null == operaTime) {
                        log.warn("PermLogService.getNeedArchievePermLogId, operaTime is null, permLogId:{}, busiType:{}", 
                            permLogId, busiType);
                        continue;
                    }
                    long time = DateUtils.addDays(operaTime, archiveaPeriod).getTime();
                    if (curTimeL >= time) {
                        // 需要归档
                        list.add(permLogId);
                        if (PermHelperConst.CONST_10000 == list.size()) {
                            return list;
                        }
                    }
                }
                return list;
            }
        });
    }
    
    
    /**
     * 获取需要清理的归档日志
     * @return
     */
    @Deprecated
    public static List<Long> getNeedArchieveCleanPermLogId() {
        // Uses the current time and loads every business type.
        return getNeedArchieveCleanPermLogId(new Date(), null);
    }
    
    /**
     * 获取需要清理的归档日志
     * @param curTime 判断那条记录需要清理的时间点（大于等于此时间表示需要清理）
     * @return
     */
    public static List<Long> getNeedArchieveCleanPermLogId(Date curTime,
        Map<String, PermLogBusiType> busiTypeArchiveaPeriodMap) {
        
        // Same fallback as the archive scan: a null map is loaded from the database, and an empty
        // map returns an empty list with no query.
        if (null == busiTypeArchiveaPeriodMap) {
            busiTypeArchiveaPeriodMap = PermLogService.loadBusiTypeMapFromDB(null);
        }
        if (null == busiTypeArchiveaPeriodMap || busiTypeArchiveaPeriodMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        
        long curTimeL = curTime.getTime();
        Map<String, PermLogBusiType> finalBusiTypeArchiveaPeriodMap = busiTypeArchiveaPeriodMap;
        // The whole archive table is scanned from the highest fid down, with no ids excluded and
        // no bind parameters.
        return DB.query(DBRoute.log, "select fid, fbusi_type, ffiling_time from t_perm_log_archive order by fid desc", 
            new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> list = new ArrayList<>(10);
                while (rs.next()) {
                    long permLogId = rs.getLong("fid");
                    String busiType = rs.getString("fbusi_type");
                    String ffiling_timeStr = rs.getString("ffiling_time");
                    Date ffiling_time = (StringUtils.isEmpty(ffiling_timeStr) ? null 
                        : DateUtil.toDate(ffiling_timeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss"));
                    // Rows with an unknown business type, no retention days or no filing time are
                    // logged and left out of the cleanup list.
                    PermLogBusiType permLogBusiType = finalBusiTypeArchiveaPeriodMap.get(busiType);
                    if (null == permLogBusiType) {
                        log.warn("PermLogService.getNeedArchieveCleanPermLogId, permLogBusiType is null, permLogId:{}, busiType:{}", 
                            permLogId, busiType);
                        continue;
                    }
                    Integer archiveaRetaindays = permLogBusiType.getArchiveaRetaindays();
                    if (null == archiveaRetaindays) {
                        log.warn("PermLogService.getNeedArchieveCleanPermLogId, archiveaRetaindays is null, permLogId:{}, busiType:{}", 
                            permLogId, busiType);
                        continue;
                    }
                    // Due when filing time plus archiveaRetaindays days is at or before curTime:
                    // with 90 retention days, a row filed 100 days before curTime passes the
                    // check, and one filed 80 days before does not.
                    if (null == ffiling_time) {
                        log.warn("PermLogService.getNeedArchieveCleanPermLogId, ffiling_time is null, permLogId:{}, busiType:{}", 
                            permLogId, busiType);
                        continue;
                    }
                    long time = DateUtils.addDays(ffiling_time, archiveaRetaindays).getTime();
                    if (curTimeL >= time) {
                        // 需要清理
                        list.add(permLogId);
                        // The same PermHelperConst.CONST_10000 cap as the archive scan bounds each
                        // returned batch.
                        if (PermHelperConst.CONST_10000 == list.size()) {
                            return list;
                        }
                    }
                }
                return list;
            }
        });
    }
    
    
    /**
     * 批量删除权限日志
     * @param fidSet
     */
    public static void del(Set<Long> fidSet) {
        // A null or empty set is a no-op, so no statement with an empty IN list is ever sent.
        if (null == fidSet || fidSet.isEmpty()) {
            return;
        }
        // Ids are written into the IN list as literal numbers, and the whole set is deleted in one
        // statement on the log route.
        List<String> fidStrList = fidSet.stream().map(String::valueOf).collect(Collectors.toList());
        String fidStr = String.join(",", fidStrList);
        StringBuilder delSql = new StringBuilder();
        delSql.append("delete from ").append("t_perm_log");
        delSql.append(" where fid in (").append(fidStr).append(')');
        DB.execute(DBRoute.log, delSql.toString());
    }
    
    /**
     * 删除子表
     * @param tableName
     * @param fidStr
     */
    public static void delChildTab(String tableName, String fidStr) {
        // fidStr is put into the IN list unchanged, so it must already be a comma-separated id
        // list like the one del builds, and tableName must have an fperm_logid column.
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ").append(tableName);
        sb.append(" where fperm_logid in (").append(fidStr).append(')');
        DB.execute(DBRoute.log, sb.toString());
    }
    
    /**
     * 获取日志业务类型与业务单据映射关系
     * @return
     */
    public static Map<String, String> getBusiTypeBdMap() {
        // The DataSet is closed by try-with-resources; there is no filter and no ordering, so if a
        // busitype repeats, the last row read wins.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PermLogService.getBusiTypeBdMap", "permlog_busitype", 
                "busitype, primary_obj", null, "")) {
            Map<String, String> busiTypeBdMap = new HashMap<>(8);
            for (Row row : dataSet) {
                busiTypeBdMap.put(row.getString("busitype"), row.getString("primary_obj"));
            }
            return busiTypeBdMap;
        }
    }
    
    /**
     * 保存一对多权限日志实体编码子表
     * 
     * @param permLogId
     * @param entNumSet
     */
    public static boolean saveInfluenceEnt(Long permLogId, Set<String> entNumSet) {
        try {
            // Returns false and writes nothing when there are no entity numbers; true means the
            // batch insert was issued.
            if (CollectionUtils.isEmpty(entNumSet)) {
                return false;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_ent");
            sb.append("(fid, fperm_logid, fent_num, fcreate_time)");
            sb.append(" values(?,?,?,?)");

            int size = entNumSet.size();
            // One new id is made for each set element and paired by position with entNumList, the
            // list copy that fixes an iteration order for that pairing.
            long[] ids = ID.genLongIds(size);

            List<Object[]> paramList = new ArrayList<>(size);

            // Every row written by this call gets the same creation time.
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            List<String> entNumList = new ArrayList<>(entNumSet);
            for (int i = 0; i < size; i++) {
                String entNum = entNumList.get(i);
                // Blank entity numbers are skipped; the id at that position is simply left unused.
                if (StringUtils.isEmpty(entNum)) {
                    continue;
                }
                obj = new Object[] {ids[i], permLogId, entNum, curTime};
                paramList.add(obj);
            }
            // Rows are inserted on the log route in batches of 5000.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.error("PermLogService.saveInfluenceEnt tx error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    
    /**
     * 为多选基础资料类型的字段赋新值
     * @param bill
     * @param billKey
     * @param dimTypeControlFlag 
     */
    public static void multiL(BillList bill, String billKey, String dimTypeControlFlag) {
        // 未指定表单标识时不处理
        if (null == billKey || StringUtils.isEmpty(billKey)) {
            return;
        }
        // Without an entity id there is no metadata to check, so the bill is left untouched.
        String entityId = bill.getEntityId();
        if (StringUtils.isEmpty(entityId)) {
            return;
        }
        // 获取实体的所有字段
        Map<String, Object> allFieldsMap = FormHelper.getAllFields(entityId);
        if (null == allFieldsMap || allFieldsMap.isEmpty()) {
            return;
        }
        Map<String, IDataEntityProperty> allFields = 
            (null == allFieldsMap.get("allFields") ? null : (Map<String, IDataEntityProperty>)allFieldsMap.get("allFields"));
        if (null == allFields || allFields.isEmpty()) {
            return;
        }
        
        // 字段权限  多选字段处理
        if (Objects.equals("fieldperm", billKey)
            && (allFields.containsKey("field_name") || allFields.containsKey("fieldname"))) {
            FieldHelper.multiL(bill);
        }
        
        // 业务范围  多选字段处理
        if (Objects.equals("datarange", billKey)
            && (allFields.containsKey("prop_key") || allFields.containsKey("prop_entnum"))) {
            BDDataRangeHelper.multiL(bill);
        }
        
        // 维度权限，特定的数据类型更新处理
        if (allFields.containsKey(dimTypeControlFlag) && StringUtils.isNotEmpty(dimTypeControlFlag)) {
            IsoDimHelper.reWriteMultiBasedataType(bill, dimTypeControlFlag);
        }
    }
    
}
