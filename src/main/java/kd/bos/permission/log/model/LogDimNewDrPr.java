/*
 * Compares permission rule combinations from before and after an edit, where each entry ties a
 * dimension member, entity and property to a data rule, and writes the differences to the log
 * database. logCompareMutiThread's loop slices both lists by pairs of dimension ids, hands each
 * slice to logCompare and merges the per-slice del, add and update lists. logCompare mutates the
 * entries it is given, stamping pre and after rule ids and names, change type and operation text
 * on them. save2DB then turns each stamped entry into one row, so entries must pass through a
 * comparison before they are saved.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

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
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.EntityDimNewDrPr;

@Deprecated
public class LogDimNewDrPr extends EntityDimNewDrPr implements Serializable {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -8429086046248019879L;

    private static final Log log = LogFactory.getLog(LogDimNewDrPr.class);

    public LogDimNewDrPr() {
    }

    /**
     * 新增与修改权限规则组合的对比，支持3种情况：新增、修改、删除
     */
    @Deprecated
    public static Map<String, Object> logCompareMutiThread(List<LogDimNewDrPr> preList, List<LogDimNewDrPr> afterList) {
        // Any failure, including a null input list, is logged with both lists and rethrown as a
        // KDBizException with error code "0" and the original message.
        try {
            List<LogDimNewDrPr> del = new LinkedList<>();
            List<LogDimNewDrPr> add = new LinkedList<>();
            List<LogDimNewDrPr> update = new LinkedList<>();

            //以dimId分组
            Set<Long> dimIdSet = preList.stream().map(LogDimNewDrPr::getDimId).collect(Collectors.toSet());
            Set<Long> afterDimIdSet = afterList.stream().map(LogDimNewDrPr::getDimId).collect(Collectors.toSet());
            dimIdSet.addAll(afterDimIdSet);


            Iterator<Long> iterator = dimIdSet.iterator();
            int i = 0;
            // Batch size for the loop below: dimension ids are grouped two at a time.
            int oneThreadDeal = 2;
            List<Long> list = new ArrayList<>(oneThreadDeal);
            List<Future> futureList = new ArrayList<>(dimIdSet.size() / oneThreadDeal + 1);
            if (CollectionUtils.isEmpty(dimIdSet)) {
                return new HashMap<>(1);
            }

            while (iterator.hasNext()) {
                Long dimId = iterator.next();
                list.add(dimId);

                // The counter is tested after the id is added, so a batch closes on every odd i:
                // i=0 adds id1 and waits, i=1 adds id2 and flushes {id1,id2}, i=2 adds id3 and
                // waits, i=3 adds id4 and flushes.
                if (i % oneThreadDeal != 0) {
                    // The alias gives the lambdas an effectively final reference; both filters
                    // collect eagerly, so the later clear of the shared list does not empty the
                    // slices already built.
                    List<Long> oneThreadList = list;
                    // All entries whose dimId is in the current pair are taken from each list, so
                    // a pre and after entry with the same dimId always land in the same slice and
                    // can still be paired as an update.
                    List<LogDimNewDrPr> onePreList = preList.stream()
                            .filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    List<LogDimNewDrPr> oneAfterList = afterList.stream()
                            .filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());

                    Map<String, List<LogDimNewDrPr>> compare = logCompare(onePreList, oneAfterList);
                    List<LogDimNewDrPr> futureDel = compare.get("del");
                    List<LogDimNewDrPr> futureAdd = compare.get("add");
                    List<LogDimNewDrPr> futureUpdate = compare.get("update");

                    del.addAll(futureDel);
                    add.addAll(futureAdd);
                    update.addAll(futureUpdate);

                    // The same list object is reused for the next pair, which only works because
                    // the slices above were already materialised.
                    list.clear();
                }
                ++i;
            }
            // Handles an odd id count: with five ids, pairs {1,2} and {3,4} are flushed inside the
            // loop and id 5 is compared here on its own.
            if (!CollectionUtils.isEmpty(list)) {
                List<Long> oneThreadList = list;
                List<LogDimNewDrPr> onePreList = preList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                List<LogDimNewDrPr> oneAfterList = afterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());

                Map<String, List<LogDimNewDrPr>> compare = logCompare(onePreList, oneAfterList);
                List<LogDimNewDrPr> futureDel = compare.get("del");
                List<LogDimNewDrPr> futureAdd = compare.get("add");
                List<LogDimNewDrPr> futureUpdate = compare.get("update");

                del.addAll(futureDel);
                add.addAll(futureAdd);
                update.addAll(futureUpdate);
            }
            // When nothing changed an empty map is returned rather than three empty lists, so
            // callers see missing keys in that case.
            if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add) && CollectionUtils.isEmpty(update)) {
                return new HashMap<>(1);
            }
            // Result keys are delDrPr, addDrPr and updateDrPr, not the del, add and update keys
            // that logCompare uses.
            Map<String, Object> map = new HashMap<>(3);
            map.put("delDrPr", del);
            map.put("addDrPr", add);
            map.put("updateDrPr", update);
            return map;
        } catch (Exception e) {
            log.error("LogDimNewDrPr.logCompareMutiThread --> error, preList:{}, afterList:{}",
                    preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Wraps logCompare in a Callable whose failures are logged with both lists and rethrown as a
     * KDBizException with error code "0".
     */
    @Deprecated
    private static Callable<Map<String, List<LogDimNewDrPr>>> diff(List<LogDimNewDrPr> preList, List<LogDimNewDrPr> afterList) {
        return new Callable<Map<String, List<LogDimNewDrPr>>>() {
            public Map<String, List<LogDimNewDrPr>> call() throws Exception {
                try {
                    return logCompare(preList, afterList);
                } catch (Exception ex) {
                    log.error("LogDimNewDrPr.diff --> error, preList:{}, afterList:{}", preList, afterList, ex);
                    throw new KDBizException(new ErrorCode("0", ex.getMessage()));
                }
            }

        };
    }

    /**
     * 对比两个list，找出新增、删除、变更的数据
     */
    @Deprecated
    public static Map<String, List<LogDimNewDrPr>> logCompare(List<LogDimNewDrPr> preList, List<LogDimNewDrPr> afterList) {
        // Entries are classified in three passes: pairs of deleted and added entries with the same
        // key become updates, leftover deletions are stamped DEL, leftover additions are stamped
        // ADD. The entries are modified in place and returned under the keys del, add and update.
        Map<String, List<LogDimNewDrPr>> map = new HashMap<>(3);
        // 去掉权限方案都在的数据，列出剩余数据
        List<LogDimNewDrPr> delList_ = ListUtil.removeAll(preList, afterList);
        // Copy-on-write lists are needed because the pass below removes from both delList and
        // addList while streaming delList; their iterators walk a snapshot, so no
        // ConcurrentModificationException is thrown.
        CopyOnWriteArrayList<LogDimNewDrPr> delList = new CopyOnWriteArrayList<>(delList_);
        // addList holds what ListUtil.removeAll leaves of the after list once the pre entries are
        // taken out, the mirror of delList.
        List<LogDimNewDrPr> addList_ = ListUtil.removeAll(afterList, preList);
        CopyOnWriteArrayList<LogDimNewDrPr> addList = new CopyOnWriteArrayList<>(addList_);

        // Update entries reuse the after-side objects, with the pre-side rule copied onto them.
        List<LogDimNewDrPr> updateList = new ArrayList<>(8);
        // 删除
        delList.stream().forEach(x -> {
            // 维度成员+实体+实体属性都一样，则为变更
            Optional<LogDimNewDrPr> first = addList.stream()
                    .filter(y -> y.getCloudId().equals(x.getCloudId())
                            && y.getAppId().equals(x.getAppId())
                            && y.getEntityId().equals(x.getEntityId())
                            && y.getPropKey().equals(x.getPropKey())
                            && y.getPropEntNum().equals(x.getPropEntNum())
                            && y.getDimType().equals(x.getDimType())
                            && y.getDimId().equals(x.getDimId())
                            && y.getIncludesuborg().equals(x.getIncludesuborg())
                    ).findFirst();
            // A match means only the data rule differs; for example pre rule 10 and after rule 20
            // on the same cloud, app, entity, property and dimension give one UPDATE entry with
            // pre 10 and after 20. findFirst takes the first candidate in addList order.
            if (first.isPresent()) {
                LogDimNewDrPr lddp = first.get();
                lddp.setPreDataRuleId(x.getDataRuleId());
                lddp.setPreDataRuleName(x.getDataRuleName());
                // The after values come from the matched after entry's own current rule id and
                // name.
                lddp.setAfterDataRuleId(lddp.getDataRuleId());
                lddp.setAfterDataRuleName(lddp.getDataRuleName());
                lddp.setDataChangeType(EnumsDataChangeType.UPDATE);
                lddp.setDataChangeTypeDesc(ConstantsHelper.getUpdate());
                lddp.setOpDesc(ConstantsHelper.getUpdate() + ConstantsHelper.getDataRule());
                updateList.add(lddp);
                // Both sides are removed so the pair is not also reported as a deletion and an
                // addition, and so the after entry cannot be matched a second time.
                delList.remove(x);
                addList.remove(lddp);
            }
        });

        delList.stream().forEach(lddp -> {
            lddp.setPreDataRuleId(lddp.getDataRuleId());
            lddp.setPreDataRuleName(lddp.getDataRuleName());
            // Deletions have no after rule, so the after rule id is set to 0 and the name to a
            // single space.
            lddp.setAfterDataRuleId(0L);
            lddp.setAfterDataRuleName(" ");
            lddp.setDataChangeType(EnumsDataChangeType.DEL);
            lddp.setDataChangeTypeDesc(ConstantsHelper.getDel());
            lddp.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getDataRule());
        });

        // 新增
        addList.stream().forEach(lddp -> {
            // Additions have no pre rule, so the pre rule id is set to 0 and the name to a single
            // space.
            lddp.setPreDataRuleId(0L);
            lddp.setPreDataRuleName(" ");
            lddp.setAfterDataRuleId(lddp.getDataRuleId());
            lddp.setAfterDataRuleName(lddp.getDataRuleName());
            lddp.setDataChangeType(EnumsDataChangeType.ADD);
            lddp.setDataChangeTypeDesc(ConstantsHelper.getAdd());
            lddp.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getDataRule());
        });

        map.put("del", delList);
        map.put("add", addList);
        map.put("update", updateList);
        return map;
    }

    /**
     * 日志保存至LOG库
     */
    @Deprecated
    public static void save2DB(List<LogDimNewDrPr> diffList, Long fid) {
        // App ids are collected once so a single AppHelper lookup fills the fapp_num column for
        // every row.
        Set<String> appIdSet = diffList.stream().map(LogDimNewDrPr::getAppId).collect(Collectors.toSet());
        Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);

        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append("t_perm_log_diff_dimnewdrp");
        sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name");
        sb.append(", fentity_id, fentity_name, fprop_key, fprop_name, fprop_entnum, fprop_entname");
        sb.append(", fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc");
        sb.append(", fdimtype, fpre_data_ruleid, fpre_data_rulename, fafter_data_ruleid, fafter_data_rulename");
        sb.append(", fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc");
        sb.append(")");
        // There are 27 placeholders, one per column listed above; the Object array built below
        // must keep exactly this column order.
        sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        int size = diffList.size();
        // One generated id is used per row, indexed by the same i as diffList.
        long[] ids = ID.genLongIds(size);
        List<Object[]> paramList = new ArrayList<>(size);

        // Every row of one save shares the same creation time.
        LocalDateTime curTime = LocalDateTime.now();
        Object[] obj = null;
        for (int i = 0; i < size; i++) {
            LogDimNewDrPr one = diffList.get(i);
            // Every string field is passed through StrUtil.nullAbleStr before binding.
            String cloudId = StrUtil.nullAbleStr(one.getCloudId());
            String cloudName = StrUtil.nullAbleStr(one.getCloudName());
            String appId = StrUtil.nullAbleStr(one.getAppId());
            String appName = StrUtil.nullAbleStr(one.getAppName());
            String entityId = StrUtil.nullAbleStr(one.getEntityId());
            String entityName = StrUtil.nullAbleStr(one.getEntityName());
            String propKey = StrUtil.nullAbleStr(one.getPropKey());
            String propName = StrUtil.nullAbleStr(one.getPropName());
            String propEntNum = StrUtil.nullAbleStr(one.getPropEntNum());
            String propEntName = StrUtil.nullAbleStr(one.getPropEntName());
            String dimNumber = StrUtil.nullAbleStr(one.getDimNumber());
            String dimName = StrUtil.nullAbleStr(one.getDimName());
            String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
            String includesuborgDesc = StrUtil.nullAbleStr(one.getIncludesuborgDesc());
            String dimType = StrUtil.nullAbleStr(one.getDimType());
            String preDataRuleName = StrUtil.nullAbleStr(one.getPreDataRuleName());
            String afterDataRuleName = StrUtil.nullAbleStr(one.getAfterDataRuleName());
            String opDesc = StrUtil.nullAbleStr(one.getOpDesc());


            // The values follow the column order. fdatachange_type and fdatachange_type_desc both
            // take the change type's code, the second one as String.valueOf of it. Each entry must
            // already have a change type set, as logCompare does, or getDataChangeType() throws.
            obj = new Object[]{ids[i], fid, cloudId, cloudName, appId, StrUtil.nullAbleStr(appIdOriNumMap.get(appId)), appName,
                    entityId, entityName, propKey, propName, propEntNum, propEntName,
                    one.getDimId(), dimNumber, dimName, includesuborg, includesuborgDesc, dimType,
                    one.getPreDataRuleId(), preDataRuleName, one.getAfterDataRuleId(), afterDataRuleName, opDesc,
                    curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())
            };
            paramList.add(obj);
        }

        // Rows are inserted into the log database through SqlUtil.syncInsert in batches of up to
        // PermHelperConst.SQL_INSERT_BATCH_NUM_5000.
        SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
    }


}
