/*
 * Records changes to dimension field-permission schemes in the permission log. logCompare diffs
 * the schemes before and after a change into a map with "del" and "add" lists plus size figures.
 * saveDimFpsDiff takes a map with those same two keys, converts both lists back into typed scheme
 * objects and stamps each with its change type and operation text. It then groups them by
 * dimension type, fetches cloud, app, entity, scheme and dimension names in batches, and inserts
 * one row per scheme into t_perm_log_diff_dimfps on the log database route. Its paraMap must
 * supply entPermCtrlTypeMap, includeDesc and notIncludeDesc.
 */
package kd.bos.permission.log.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermMessage;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.util.StringUtils;

/**
 * 权限日志，维度字段权限数据变更
 */
public class LogDimFps implements Serializable {

    private static final long     serialVersionUID = -6259981182005987805L;
    /**
     * Used only by saveDimFpsDiff to record a failure before it is rethrown.
     */
    private static final Log      log              = LogFactory.getLog(LogDimFps.class);

    /**
     * 维度字段权限 中间量比较，在内存中用集合求出删除和新增的数据。
     * @param preSet
     * @param afterSet
     * @return
     */
    public static Map<String, Object> logCompare(Set<UserFieldPermScheme> preSet, Set<UserFieldPermScheme> afterSet) {
        // A null set on either side counts as "no schemes" rather than causing a failure, so a
        // first grant with a null before set still yields an add list.
        preSet = null == preSet ? new HashSet<UserFieldPermScheme>(1) : preSet;
        afterSet = null == afterSet ? new HashSet<UserFieldPermScheme>(1) : afterSet;
        Map<String, Object> map = new HashMap<>(2);
        List<UserFieldPermScheme> pre = new ArrayList<>(preSet);
        List<UserFieldPermScheme> after = new ArrayList<>(afterSet);
        // Argument order decides the direction: delList comes from pre with after removed, and
        // addList from after with pre removed. Matching relies on UserFieldPermScheme's own
        // equality.
        List<UserFieldPermScheme> delList = ListUtil.removeAll(pre, after);
        List<UserFieldPermScheme> addList = ListUtil.removeAll(after, pre);
        map.put("del", delList);
        map.put("add", addList);
        // The first element of each list serves as the size sample. An empty list passes null for
        // its side.
        Long elementBytes = PermMessage.getListEleOccupyBytes(CollectionUtils.isEmpty(delList) ? null : delList.get(0), CollectionUtils.isEmpty(addList) ? null : addList.get(0), null);
        map.put("ELEMENTBYTES", elementBytes);
        // Counts entries on both sides, e.g. 2 deleted plus 3 added gives 5.
        map.put("ELEMENTCOUNT", delList.size() + addList.size());
        return map;
    }

    /**
     * 日志表 t_perm_log_diff_dimfps , 维度字段权限变更记录写入
     *
     * @param fid         主表的id，字段 fid
     * @param diffDimFpsMap
     * @param langStr
     * @param paraMap
     * @return
     * @throws Exception
     */
    public static boolean saveDimFpsDiff(Long fid, Map<String, Object> diffDimFpsMap, String langStr, Map<String, Object> paraMap) throws Exception {
        // Delegates with no influence set, so the affected entity numbers are not collected for
        // the caller.
        return saveDimFpsDiff(fid, diffDimFpsMap, paraMap, null);
    }
    /**
     * 日志表 t_perm_log_diff_dimfps , 维度字段权限变更记录写入
     *
     * @param fid         主表的id，字段 fid
     * @param diffDimFpsMap
     * @param paraMap
     * @param influenceEntNumSet
     * @return
     * @throws Exception
     */
    public static boolean saveDimFpsDiff(Long fid, Map<String, Object> diffDimFpsMap, Map<String, Object> paraMap, Set<String> influenceEntNumSet) throws Exception {
        try {
            // A null or empty map writes nothing and reports false.
            if (CollectionUtils.isEmpty(diffDimFpsMap)) {
                return false;
            }

            //删除数据，转换对象
            ObjectMapper delUserDimFpsObjMapper = new ObjectMapper();
            // The Jackson write-then-read round trip turns whatever sits under "del" into fresh
            // UserFieldPermScheme objects. The setters below therefore change copies, not the
            // caller's objects. A missing key serialises as "null" and reads back as null, which
            // the next line replaces with an empty list.
            List<UserFieldPermScheme> delUserDimFpsList = delUserDimFpsObjMapper.readValue(delUserDimFpsObjMapper.writeValueAsString(diffDimFpsMap.get("del")),
                    delUserDimFpsObjMapper.getTypeFactory().constructParametricType(List.class, UserFieldPermScheme.class));
            delUserDimFpsList = null == delUserDimFpsList ? new ArrayList<UserFieldPermScheme>(0) : delUserDimFpsList;

            //新增数据，转换对象
            ObjectMapper addUserDimFpsObjMapper = new ObjectMapper();
            List<UserFieldPermScheme> addUserDimFpsList = addUserDimFpsObjMapper.readValue(addUserDimFpsObjMapper.writeValueAsString(diffDimFpsMap.get("add")),
                    addUserDimFpsObjMapper.getTypeFactory().constructParametricType(List.class, UserFieldPermScheme.class));
            addUserDimFpsList = null == addUserDimFpsList ? new ArrayList<UserFieldPermScheme>(0) : addUserDimFpsList;

            // Returns false when there is nothing to log on either side, so no lookups or insert
            // run.
            if (CollectionUtils.isEmpty(delUserDimFpsList) && CollectionUtils.isEmpty(addUserDimFpsList)) {
                return false;
            }

            //变量 - 逻辑判断处理区
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            String opDesc_ = ConstantsHelper.getFps();
            String opSeneitiveDesc_ = ConstantsHelper.getFpsSensitive();

            // 定义变量
            Map<String, Set<UserFieldPermScheme>> dimTypeUserFpsSetMap = new HashMap<String, Set<UserFieldPermScheme>>(8);
            Map<String, Set<Long>> dimTypeDimIdSetMap = new HashMap<String, Set<Long>>(8);
            Set<Long> fpsIdSet = new HashSet<Long>(8);
            Set<String> appIdSet = new HashSet<String>(8);
            Set<String> entNumSet = new HashSet<String>(8);

            // For each deleted scheme, this loop groups it by dimension type and gathers that
            // type's dimension ids so dimensions are fetched once per type. It also tags the
            // scheme as a deletion and builds its operation text. When sensitive is "1", that text
            // is the delete word plus the sensitive-field wording; otherwise it is the delete word
            // plus the plain field-permission wording.
            for (UserFieldPermScheme one : delUserDimFpsList) {
                dimTypeUserFpsSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<UserFieldPermScheme>(8)).add(one);
                dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<Long>(8)).add(one.getDimId());
                fpsIdSet.add(one.getId());
                one.setDataChangeType(delDCTEnum);
                one.setDataChangeTypeDesc(delDescConst);
                String sensitive = one.getSensitive();
                String opDescSuffix = StringUtils.isNotEmpty(sensitive) && Objects.equals("1", sensitive) ? opSeneitiveDesc_ : opDesc_;
                one.setOpDesc(delDescConst + opDescSuffix);
                appIdSet.add(one.getAppId());
                entNumSet.add(one.getEntityNumber());
            }

            // Same handling as the deletion loop, tagged as additions. A scheme appearing in both
            // lists joins the same dimension-type group and gets its own row.
            for (UserFieldPermScheme one : addUserDimFpsList) {
                dimTypeUserFpsSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<UserFieldPermScheme>(8)).add(one);
                dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<Long>(8)).add(one.getDimId());
                fpsIdSet.add(one.getId());
                one.setDataChangeType(addDCTEnum);
                one.setDataChangeTypeDesc(addDescConst);
                String sensitive = one.getSensitive();
                String opDescSuffix = StringUtils.isNotEmpty(sensitive) && Objects.equals("1", sensitive) ? opSeneitiveDesc_ : opDesc_;
                one.setOpDesc(addDescConst + opDescSuffix);
                appIdSet.add(one.getAppId());
                entNumSet.add(one.getEntityNumber());
            }

            if (null == dimTypeUserFpsSetMap || dimTypeUserFpsSetMap.isEmpty() || null == fpsIdSet || fpsIdSet.isEmpty()) {
                return false;
            }

            // 获取关联 其他变量
            Map<Long, FieldPermScheme> fpsMap = FieldPermSchemeHelper.getFpsMap(fpsIdSet);
            Map<String, DynamicObject> appIdCloudMap = AppHelper.getCloudMap(new ArrayList<String>(appIdSet));
            Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);
            Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap(appIdSet);

            Map<String, Object> ent_paraMap = new HashMap<String, Object>(8);
            ent_paraMap.put("paramEntNumSet", entNumSet);
            // The entity lookup expects its entity numbers under the parameter key
            // "paramEntNumSet".
            Map<String, Entity> entNumEntMap = FormHelper.getEntNumEntMap(ent_paraMap);

            // paraMap 参数获取
            Map<String, PermCtrlType> entPermCtrlTypeMap = (Map<String, PermCtrlType>) paraMap.get("entPermCtrlTypeMap");
            String includeDesc = (String) paraMap.get("includeDesc");
            String notIncludeDesc = (String) paraMap.get("notIncludeDesc");

            // 插入值 参数数据 初始化
            int size = delUserDimFpsList.size() + addUserDimFpsList.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<Object[]>(size);
            // Every row of one call shares the same creation time.
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            // 定义变量 - object[] 中维度字段权限下的
            String cloudId = "";
            String cloudName = "";
            String appName = "";
            String entityName = "";
            String fpsName = "";
            String includeSubDesc = "";
            String dimTypeDesc = "";
            String dimName = "";
            String dimNumber = "";
            int i = 0;

            for (Map.Entry<String, Set<UserFieldPermScheme>> dimTypeUserFpsSet : dimTypeUserFpsSetMap.entrySet()) {
                String dimType = dimTypeUserFpsSet.getKey();
                Set<UserFieldPermScheme> value = dimTypeUserFpsSet.getValue();
                // Groups without a dimension type or without entries produce no rows.
                if (StringUtils.isEmpty(dimType) || null == value || value.isEmpty()) {
                    continue;
                }

                // 同维度类型 ，获取一次维度
                Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<Long>(dimTypeDimIdSetMap.get(dimType)), dimType);
                PermCtrlType permCtrlType = entPermCtrlTypeMap.get(dimType);
                // An unknown dimension type is written with a single space as its description.
                dimTypeDesc = null == permCtrlType ? " " : permCtrlType.getName();

                for (UserFieldPermScheme x : value) {
                    Long dimId = x.getDimId();
                    dimName = "";
                    dimNumber = "";
                    Dim dim = dimMap.get(dimId);
                    if (null != dim) {
                        dimName = dim.getDimName();
                        dimNumber = dim.getDimNumber();
                    }

                    String appId = x.getAppId();
                    String entityNumber = x.getEntityNumber();

                    // The cloud id and name start as the ones carried on the scheme. The app's
                    // business cloud, when found, replaces both.
                    cloudId = x.getCloudId();
                    cloudName = x.getCloudName();
                    DynamicObject cloud = appIdCloudMap.get(appId);
                    if (null != cloud) {
                        cloudId = cloud.getString("bizcloud.id");
                        cloudName = cloud.getString("bizcloud.name");
                    }

                    appName = StrUtil.nullAbleStr(allAppIdNameMap.get(appId));
                    Entity entity = entNumEntMap.get(entityNumber);
                    entityName = null == entity ? "" : entity.getEntityName();

                    Long fpsId = x.getId();
                    FieldPermScheme fieldPermScheme = fpsMap.get(fpsId);
                    fpsName = null == fieldPermScheme ? "" : fieldPermScheme.getName();
                    String includeSub = StrUtil.nullAbleStr(x.getIncludeSub());
                    // An includeSub of "1" maps to includeDesc and any other non-empty value to
                    // notIncludeDesc. For example, "0" gives notIncludeDesc, while an empty value
                    // stays empty.
                    includeSubDesc = StringUtils.isEmpty(includeSub) ? "" : "1".equals(includeSub) ? includeDesc : notIncludeDesc;

                    // The 23 values must stay in the same order as the column list of the insert
                    // statement. For instance, ids[i] fills fid and the caller's fid fills
                    // fperm_logid.
                    obj = new Object[]{
                            ids[i], fid, cloudId, cloudName, appId, StrUtil.nullAbleStr(appIdOriNumMap.get(appId)), appName, entityNumber, entityName, fpsId, fpsName
                            , StrUtil.nullAbleStr(x.getSensitive()), dimId, dimNumber, dimName, includeSub, includeSubDesc, dimType, dimTypeDesc, x.getOpDesc()
                            , curTime, x.getDataChangeType().getType(), x.getDataChangeTypeDesc()
                    };
                    paramList.add(obj);
                    // When the caller passes a set, it receives each entity number touched by a
                    // logged row.
                    if (null != influenceEntNumSet) {
                        influenceEntNumSet.add(entityNumber);
                    }
                    i++;
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_dimfps");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name, fentity_num, fentity_name, ffpschemeid, ffpschemename, fsensitive, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // All rows go in one batch insert against the log route. One placeholder is needed per
            // array element.
            SqlUtil.syncInsert(paramList, sb.toString(), null, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.error("LogDimFps.saveDimFpsDiff error", e);
            // Any failure in conversion, lookup or insert is logged and rethrown as a business
            // exception with code "0" and the original message. A false return therefore means
            // only that there was nothing to log.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }

    }

}
