/*
 * Computes the difference between two snapshots of dimension data-rule permission rows and stores
 * it as log rows. logCompare splits the rows into deleted, added and updated ones, and fills each
 * row's before/after rule fields and change-type fields in place. logCompareMutiThread groups
 * dimension ids in pairs, runs logCompare on each group and merges the results under its own map
 * keys. save2DB writes already-annotated rows into t_perm_log_diff_dimnewdr under one log id,
 * reading the change-type and before/after fields that logCompare sets.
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
import kd.bos.permission.log.model.common.App;
import kd.bos.permission.log.model.common.EntityDimNewDrPr;
import kd.bos.permission.log.model.common.PermItemDimNewDr;

@Deprecated
public class LogDimNewDr extends PermItemDimNewDr implements Serializable {

    private static final long serialVersionUID = 6397744293909162343L;

    private static final Log log = LogFactory.getLog(LogDimNewDr.class);

    /**
     * Returns the merged del/add/update lists under the keys delDr, addDr and updateDr, which
     * differ from the keys logCompare uses, or an empty map when there is no difference, so
     * callers reading a key must expect null.
     */
    @Deprecated
    public static Map<String, Object> logCompareMutiThread(List<LogDimNewDr> preList, List<LogDimNewDr> afterList) {
        try {
            List<LogDimNewDr> del = new LinkedList<>();
            List<LogDimNewDr> add = new LinkedList<>();
            List<LogDimNewDr> update = new LinkedList<>();

            // Takes the union of dimension ids from both sides, so an id present only before or
            // only after is still compared.
            Set<Long> dimIdSet = preList.stream().map(EntityDimNewDrPr :: getDimId).collect(Collectors.toSet());
            Set<Long> afterDimIdSet = afterList.stream().map(EntityDimNewDrPr :: getDimId).collect(Collectors.toSet());
            dimIdSet.addAll(afterDimIdSet);
            Iterator<Long> iterator = dimIdSet.iterator();
            int i = 0;
            // Group size: logCompare only ever sees the rows of this many dimension ids at a time.
            int oneThreadDeal = 2;
            List<Long> list = new ArrayList<>(oneThreadDeal);
            List<Future> futureList = new ArrayList<>(dimIdSet.size() / oneThreadDeal + 1);
            if (CollectionUtils.isEmpty(dimIdSet)) {
                return new HashMap<>(1);
            }
            while (iterator.hasNext()) {
                Long dimId = iterator.next();
                list.add(dimId);
                // Flushes on every odd index: i=0 only collects, i=1 compares ids 0 and 1, i=3
                // compares ids 2 and 3; an odd count leaves one id for the tail block below.
                if (i % oneThreadDeal != 0) {
                    // 每2个dimId比较一次
                    List<Long> oneThreadList = list;
                    List<LogDimNewDr> onePreList = preList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    List<LogDimNewDr> oneAfterList = afterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    Map<String, List<LogDimNewDr>> compare = logCompare(onePreList, oneAfterList);
                    List<LogDimNewDr> futureDel = compare.get("del");
                    List<LogDimNewDr> futureAdd = compare.get("add");
                    List<LogDimNewDr> futureUpdate = compare.get("update");

                    del.addAll(futureDel);
                    add.addAll(futureAdd);
                    update.addAll(futureUpdate);
                    // Cleared only after the filtered lists are collected and merged, so the next
                    // group starts empty without altering results already copied into
                    // del/add/update.
                    list.clear();
                }
                i++;
            }
            // 处理剩余的dimId
            if (!CollectionUtils.isEmpty(list)) {
                // Handles the last id left over when the number of distinct ids is odd.
                List<Long> oneThreadList = list;
                List<LogDimNewDr> onePreList = preList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                List<LogDimNewDr> oneAfterList = afterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                Map<String, List<LogDimNewDr>> compare = logCompare(onePreList, oneAfterList);
                List<LogDimNewDr> futureDel = compare.get("del");
                List<LogDimNewDr> futureAdd = compare.get("add");
                List<LogDimNewDr> futureUpdate = compare.get("update");

                del.addAll(futureDel);
                add.addAll(futureAdd);
                update.addAll(futureUpdate);
            }
            if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add) && CollectionUtils.isEmpty(update)) {
                return new HashMap<>(1);
            }

            Map<String, Object> map = new HashMap<String, Object>(3);
            map.put("delDr", del);
            map.put("addDr", add);
            map.put("updateDr", update);
            return map;
        } catch(Exception e) {
            // Logs both input lists with the cause, then rethrows as a business exception with
            // code "0" and the original message.
            log.error("LogDimNewDr.logCompareMutiThread --> error, preList:{}, afterList:{}", preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Returns a map with keys del, add and update; the row objects put in it are the ones it takes
     * from the input lists, with their before/after and change-type fields set here.
     */
    @Deprecated
    public static Map<String, List<LogDimNewDr>> logCompare(List<LogDimNewDr> preList, List<LogDimNewDr> afterList){
        Map<String, List<LogDimNewDr>> map = new HashMap<>(3);

        // 比较数据规则差异
        List<LogDimNewDr> delList_ = ListUtil.removeAll(preList, afterList);

        // A CopyOnWriteArrayList is used because the forEach below removes from both lists while
        // streaming them; its iterators work on a snapshot, so the removals don't throw
        // ConcurrentModificationException.
        CopyOnWriteArrayList<LogDimNewDr> delList = new CopyOnWriteArrayList<>(delList_);

        List<LogDimNewDr> addList_ = ListUtil.removeAll(afterList, preList);
        CopyOnWriteArrayList<LogDimNewDr> addList = new CopyOnWriteArrayList<>(addList_);
        List<LogDimNewDr> updateList = new ArrayList<>(8);

        // Pairs each deleted row with the first added row that matches on every key field except
        // the data rule, so a changed rule is logged as one update instead of a delete plus an
        // add.
        delList.stream().forEach(x -> {
            Optional<LogDimNewDr> first = addList.stream()
                    .filter(y -> y.getCloudId().equals(x.getCloudId()) &&
                            y.getAppId().equals(x.getAppId()) &&
                            y.getEntityId().equals(x.getEntityId()) &&
                            y.getPermItemId().equals(x.getPermItemId()) &&
                            y.getDimType().equals(x.getDimType()) &&
                            y.getDimId().equals(x.getDimId()) &&
                            y.getIncludesuborg().equals(x.getIncludesuborg()))
                    .findFirst();
            // Example: before holds dim 7 with rule 100 and after holds dim 7 with rule 200, other
            // keys equal; the added row becomes an update with pre rule 100 and after rule 200.
            if (first.isPresent()) {
                LogDimNewDr ldnd = first.get();
                ldnd.setPreDataRuleId(x.getDataRuleId());
                ldnd.setPreDataRuleName(x.getDataRuleName());
                ldnd.setAfterDataRuleId(ldnd.getDataRuleId());
                ldnd.setAfterDataRuleName(ldnd.getDataRuleName());
                ldnd.setDataChangeType(EnumsDataChangeType.UPDATE);
                ldnd.setDataChangeTypeDesc(ConstantsHelper.getUpdate());
                ldnd.setOpDesc(ConstantsHelper.getUpdate() + ConstantsHelper.getDataRule());
                updateList.add(ldnd);

                // Removing both rows of the pair leaves only unmatched rows for the del and add
                // passes, and because the added row leaves addList, it cannot pair with a second
                // deleted row.
                delList.remove(x);
                addList.remove(ldnd);
            }
        });
        // Unmatched deletions keep their rule as the pre value; the after rule is set to 0 with a
        // blank name.
        delList.stream().forEach(ldnd -> {
            ldnd.setPreDataRuleId(ldnd.getDataRuleId());
            ldnd.setPreDataRuleName(ldnd.getDataRuleName());
            ldnd.setAfterDataRuleId(0L);
            ldnd.setAfterDataRuleName(" ");
            ldnd.setDataChangeType(EnumsDataChangeType.DEL);
            ldnd.setDataChangeTypeDesc(ConstantsHelper.getDel());
            ldnd.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getDataRule());
        });
        // Unmatched additions mirror deletions: pre rule 0 with a blank name, after rule taken
        // from the row itself.
        addList.stream().forEach(ldnd -> {
            ldnd.setPreDataRuleId(0L);
            ldnd.setPreDataRuleName(" ");
            ldnd.setAfterDataRuleId(ldnd.getDataRuleId());
            ldnd.setAfterDataRuleName(ldnd.getDataRuleName());
            ldnd.setDataChangeType(EnumsDataChangeType.ADD);
            ldnd.setDataChangeTypeDesc(ConstantsHelper.getAdd());
            ldnd.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getDataRule());
        });
        map.put("del", delList);
        map.put("add", addList);
        map.put("update", updateList);
        return map;
    }

    /**
     * Inserts one row per diff entry, all tied to the log record fid; the rows should already
     * carry their change type and before/after fields.
     */
    @Deprecated
    public static void save2DB(List<LogDimNewDr> diffList, Long fid) {
        // 存储下跟app相关的信息，插入时使用
        Set<String> appIdSet = diffList.stream().map(App :: getAppId).collect(Collectors.toSet());
        // Maps each app id to its app number, stored in fapp_num.
        Map<String, String> appIdOriNumMap = AppHelper.getAppIdOriNumMap(appIdSet);
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append("t_perm_log_diff_dimnewdr");
        sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_num, fapp_name, fentity_id, fentity_name, " +
                "fperm_item_id, fperm_item_name, fdim_id, fdim_number, fdim_name, " +
                "finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fpre_data_ruleid, fpre_data_rulename, " +
                "fafter_data_ruleid, fafter_data_rulename, " +
                "fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
        // Twenty-six placeholders, one per listed column; the parameter array below must keep
        // exactly this column order.
        sb.append(" values(?,?,?,?,?,?,?,?,?," +
                "?,?,?,?,?," +
                "?,?,?,?,?,?," +
                "?,?," +
                "?,?,?,?)");
        int size = diffList.size();
        // One generated id per row, used as the primary key fid, while the method argument fid
        // goes into fperm_logid.
        long[] ids = ID.genLongIds(size);
        List<Object[]> paramList = new ArrayList<>(size);
        // Taken once, so every row of the batch gets the same create time.
        LocalDateTime curTime = LocalDateTime.now();
        Object[] obj = null;
        for (int i = 0; i < size; i++) {
            LogDimNewDr one = diffList.get(i);
            // Text fields go through StrUtil.nullAbleStr before binding; dimId and the two rule
            // ids are bound as they are.
            String cloudId = StrUtil.nullAbleStr(one.getCloudId());
            String cloudName = StrUtil.nullAbleStr(one.getCloudName());
            String appId = StrUtil.nullAbleStr(one.getAppId());
            String appName = StrUtil.nullAbleStr(one.getAppName());
            String entityId = StrUtil.nullAbleStr(one.getEntityId());
            String entityName = StrUtil.nullAbleStr(one.getEntityName());
            String permItemId = StrUtil.nullAbleStr(one.getPermItemId());
            String permItemName = StrUtil.nullAbleStr(one.getPermItemName());
            Long dimId = one.getDimId();
            String dimNumber = StrUtil.nullAbleStr(one.getDimNumber());
            String dimName = StrUtil.nullAbleStr(one.getDimName());
            String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());

            String includesuborgDesc = StrUtil.nullAbleStr(one.getIncludesuborgDesc());
            String dimType = StrUtil.nullAbleStr(one.getDimType());
            String dimTypeDesc = StrUtil.nullAbleStr(one.getDimTypeDesc());
            String preDataRuleName = StrUtil.nullAbleStr(one.getPreDataRuleName());
            String afterDataRuleName = StrUtil.nullAbleStr(one.getAfterDataRuleName());
            String opDesc = StrUtil.nullAbleStr(one.getOpDesc());

            // The position of each value matches its column in the insert statement above,
            // starting with the row id and the log id.
            obj = new Object[]{ids[i], fid, cloudId, cloudName, appId, StrUtil.nullAbleStr(appIdOriNumMap.get(appId)), appName, entityId, entityName,
                    permItemId, permItemName, dimId, dimNumber, dimName,
                    includesuborg, includesuborgDesc, dimType, dimTypeDesc, one.getPreDataRuleId(), preDataRuleName,
                    one.getAfterDataRuleId(), afterDataRuleName,
                    opDesc, curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())
            };
            paramList.add(obj);
        }
        // Writes the rows in batches of at most 5000 through the log database route.
        SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
    }

}
