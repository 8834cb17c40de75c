/*
 * Finds dimension members that were added to or removed from a permission range and logs them to
 * t_perm_log_diff_dimrange. logCompareMutiThreadReturn groups dimension ids by dimension type from
 * both lists and loads each type's member data and display name. It then works through each type's
 * ids in pairs, and for every pair doDiffAndSave runs the private logCompare on the matching
 * slices and inserts the resulting rows. The public logCompare does the same add/delete
 * classification without saving, labelling entries as organisation range changes.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.Dim;

/**
 * Dimension member entry (id, number, name, include-suborg flag and description, dimension type)
 * inherited from Dim; the compare methods stamp the operation description and change type onto
 * these objects in place.
 */
public class LogDimRange extends Dim implements Serializable {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -7040775850282392236L;

    private static final Log log = LogFactory.getLog(LogDimRange.class);

    public LogDimRange() {
        super();
    }

    public LogDimRange(Long dimId, String dimNumber, String dimName, String includesuborg, String includesuborgDesc,
                       String dimType) {
        super(dimId, dimNumber, dimName, includesuborg, includesuborgDesc, dimType);
    }

    /**
     * LogDimRange对比，每2个维度成员一组，支持两种情况：新增、删除
     */
    public static void logCompareMutiThread(Long fid, List<LogDimRange> preList, List<LogDimRange> afterList) {
        // Same as logCompareMutiThreadReturn, but the saved/not-saved result is discarded.
        logCompareMutiThreadReturn(fid, preList, afterList);
    }

    /**
     * LogDimRange对比，每2个维度成员一组，支持两种情况：新增、删除；保存了差异数据时返回true
     */
    public static boolean logCompareMutiThreadReturn(Long fid, List<LogDimRange> preList, List<LogDimRange> afterList) {
        // Any failure is logged with fid and both lists and rethrown as a KDBizException with
        // error code "0".
        try {
            // 先以维度类型分组
            Map<String, Set<Long>> dimTypeDimIdSetMap = new HashMap<>(8);
            // Ids are grouped per dimension type, because the same id can belong to different
            // types and each type needs its own member lookup and display name.
            for (LogDimRange logDimRange : preList) {
                dimTypeDimIdSetMap.computeIfAbsent(logDimRange.getDimType(), k -> new HashSet<>(8))
                        .add(logDimRange.getDimId());
            }
            for (LogDimRange logDimRange : afterList) {
                dimTypeDimIdSetMap.computeIfAbsent(logDimRange.getDimType(), k -> new HashSet<>(8))
                        .add(logDimRange.getDimId());
            }
            // With both lists empty there is nothing to compare and nothing is saved.
            if (null == dimTypeDimIdSetMap || dimTypeDimIdSetMap.isEmpty()) {
                return false;
            }

            // 分2个一组
            Map<String, Map<String, Object>> permCtrlTypeMap =
                    IsoDimHelper.getPermCtrlTypeMap(RequestContext.get().getLang().name());

            // Change types and their texts are resolved once here and passed down, so every batch
            // reuses them instead of looking them up again.
            EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
            EnumsDataChangeType updateEnum = EnumsDataChangeType.UPDATE;
            String delDesc = ConstantsHelper.getDel();
            String addDesc = ConstantsHelper.getAdd();
            String updateDesc = ConstantsHelper.getUpdate();

            boolean existsDiff = false;
            for (Map.Entry<String, Set<Long>> dimTypeDimIdSet : dimTypeDimIdSetMap.entrySet()) {
                String key = dimTypeDimIdSet.getKey();
                Set<Long> dimIdSet = dimTypeDimIdSet.getValue();
                // Member numbers and names for every id of this type are loaded in one call;
                // doSave reads numbers and names from this map, not from the entries.
                Map<Long, kd.bos.permission.cache.model.Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(dimIdSet), key);
                Map<String, Object> dimTypeMap = permCtrlTypeMap.get(key);
                // The type's display name is the fname value of its permission control type entry;
                // the dimension type must be present in permCtrlTypeMap for the current language.
                String dimTypeName = (String) dimTypeMap.get("fname");

                Iterator<Long> iterator = dimIdSet.iterator();
                int i = 0;
                int oneThreadDeal = 2;
                List<Long> list = new ArrayList<>(oneThreadDeal);

                while (iterator.hasNext()) {
                    list.add(iterator.next());

                    // Same pairing as elsewhere: the counter is tested after adding, so {id1,id2}
                    // flushes at i=1, {id3,id4} at i=3.
                    if (i % oneThreadDeal != 0) {

                        List<Long> oneThreadList = list;
                        // Slices are filtered by both type and id, so an id shared by two types is
                        // compared only within the type being processed.
                        List<LogDimRange> onePreList =
                                preList.stream().filter(x -> Objects.equals(x.getDimType(), key) && oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                        List<LogDimRange> oneAfterList =
                                afterList.stream().filter(x -> Objects.equals(x.getDimType(), key) && oneThreadList.contains(x.getDimId())).collect(Collectors.toList());

                        Boolean b = doDiffAndSave(onePreList, oneAfterList, delEnum, delDesc, addEnum, addDesc, updateEnum, updateDesc, dimTypeName, dimMap, fid);
                        // A true result is remembered, and the remaining batches and dimension
                        // types are still compared.
                        if (Boolean.TRUE.equals(b)) {
                            existsDiff = true;
                        }


                        // The list is reused for the next pair; the slices above were already
                        // collected, so clearing it does not affect them.
                        list.clear();
                    }
                    ++i;
                }
                // Compares the single id left over when a type has an odd number of ids.
                if (!CollectionUtils.isEmpty(list)) {
                    List<Long> oneThreadList = list;
                    List<LogDimRange> onePreList =
                            preList.stream().filter(x -> Objects.equals(x.getDimType(), key) && oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    List<LogDimRange> oneAfterList =
                            afterList.stream().filter(x -> Objects.equals(x.getDimType(), key) && oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    Boolean b = doDiffAndSave(onePreList, oneAfterList, delEnum, delDesc, addEnum, addDesc, updateEnum, updateDesc, dimTypeName, dimMap, fid);
                    if (Boolean.TRUE.equals(b)) {
                        existsDiff = true;
                    }
                }
            }

            // True when any batch saved rows.
            return existsDiff;
        } catch (Exception e) {
            log.error("LogDimRange.logCompareMutiThreadReturn --> error, fid:{}, preList:{}, afterList:{}",
                    fid, preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Returns TRUE only after rows for this slice were inserted, and FALSE when the slice has no
     * additions or deletions. updateEnum and updateDesc are forwarded, but the comparison only
     * produces DEL and ADD entries.
     */
    private static Boolean doDiffAndSave(List<LogDimRange> preList, List<LogDimRange> afterList,
                                     EnumsDataChangeType delEnum, String delDesc,
                                     EnumsDataChangeType addEnum, String addDesc,
                                     EnumsDataChangeType updateEnum, String updateDesc,
                                     String dimTypeName, Map<Long, kd.bos.permission.cache.model.Dim> dimMap, Long fid) {
        try {
            List<LogDimRange> diffList =
                    logCompare(preList, afterList, delEnum, delDesc, addEnum, addDesc, updateEnum, updateDesc, dimTypeName);
            if (CollectionUtils.isEmpty(diffList)) {
                return Boolean.FALSE;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_dimrange");
            sb.append("(fid, fperm_logid, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc, fdimtypedesc)");
            // There are 13 placeholders matching the 13 columns, in the order the Object array
            // below follows.
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = diffList.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);

            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogDimRange one = diffList.get(i);
                Long dimId = one.getDimId();
                // Every dimId in the diff must be in dimMap, otherwise dim is null and the next
                // line throws; number and name always come from this lookup.
                kd.bos.permission.cache.model.Dim dim = dimMap.get(dimId);
                String dimNumber = StrUtil.nullAbleStr(dim.getDimNumber());
                String dimName = StrUtil.nullAbleStr(dim.getDimName());
                String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
                String includesuborgDesc = StrUtil.nullAbleStr(one.getIncludesuborgDesc());
                String dimType = StrUtil.nullAbleStr(one.getDimType());

                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                String dimTypeDesc = StrUtil.nullAbleStr(one.getDimTypeDesc());
                // fdatachange_type and fdatachange_type_desc both receive the change type's code,
                // the second as a string. fdimtypedesc takes the type name that logCompare
                // stamped.
                obj = new Object[] {ids[i], fid, dimId, dimNumber, dimName, includesuborg, includesuborgDesc, dimType,
                                    opDesc, curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType()), dimTypeDesc};
                paramList.add(obj);
            }

            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
            return Boolean.TRUE;
        } catch (Exception ex) {
            log.error("LogDimRange.diffAndSave --> error, preList:{}, afterList:{}", preList, afterList, ex);
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }

    /**
     * 对比两个list，找出新增、删除的数据
     */
    private static List<LogDimRange> logCompare(List<LogDimRange> preList, List<LogDimRange> afterList,
                                                EnumsDataChangeType delEnum, String delDesc,
                                                EnumsDataChangeType addEnum, String addDesc,
                                                EnumsDataChangeType updateEnum, String updateDesc,
                                                String dimTypeName) {

        // Deletions are what ListUtil.removeAll leaves of the pre list once after entries are
        // taken out, and additions are the reverse; no update pairing is done here.
        List<LogDimRange> delList = ListUtil.removeAll(preList, afterList);
        List<LogDimRange> addList = ListUtil.removeAll(afterList, preList);
        List<LogDimRange> finalList = new ArrayList<>(8);

        delList.stream().forEach(ldr -> {
            ldr.setDimTypeDesc(dimTypeName);
            // The operation text is the change text followed by the dimension type name, for
            // example the delete text plus the type's fname.
            ldr.setOpDesc(delDesc + dimTypeName);
            ldr.setDataChangeType(delEnum);
            ldr.setDataChangeTypeDesc(delDesc);
        });

        addList.stream().forEach(ldr -> {
            ldr.setDimTypeDesc(dimTypeName);
            ldr.setOpDesc(addDesc + dimTypeName);
            ldr.setDataChangeType(addEnum);
            ldr.setDataChangeTypeDesc(addDesc);
        });

        // Deletions come first, then additions; the input objects themselves are returned, already
        // modified.
        finalList.addAll(delList);
        finalList.addAll(addList);
        return finalList;
    }

    /**
     * 对比两个list，找出新增、删除的数据
     */
    public static List<LogDimRange> logCompare(List<LogDimRange> preList, List<LogDimRange> afterList) {

        // Unlike the private overload, this version does not set dimTypeDesc and labels every
        // change with the organisation range text instead of a dimension type name.
        List<LogDimRange> delList = ListUtil.removeAll(preList, afterList);
        List<LogDimRange> addList = ListUtil.removeAll(afterList, preList);
        List<LogDimRange> finalList = new ArrayList<>(8);

        delList.stream().forEach(ldr -> {
            ldr.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getOrgRange());
            ldr.setDataChangeType(EnumsDataChangeType.DEL);
            ldr.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });

        addList.stream().forEach(ldr -> {
            ldr.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getOrgRange());
            ldr.setDataChangeType(EnumsDataChangeType.ADD);
            ldr.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });

        finalList.addAll(delList);
        finalList.addAll(addList);
        return finalList;
    }


}
