/*
 * Records the detail of a direct user permission save from a precomputed, compressed diff payload,
 * so genLogDiff does nothing and saveLogDiff does all the work. The payload is decompressed and
 * parsed into four category maps: function permissions, field permissions, fps, and data rules
 * with their property rules. Each category is turned into typed lists and written by its own
 * helper. All helpers share one paraMap of lookup tables and add affected organization numbers to
 * one shared set. If any category wrote rows, the influenced users and organizations are saved,
 * the status is set to success and the decompressed JSON goes to permChangedExt; otherwise the
 * whole log record is deleted.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DimNewDrPermHelper;
import kd.bos.permission.cache.helper.DimNewDrPrPermHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFps;
import kd.bos.permission.log.model.LogDimFunc;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.DimNewDrPerm;
import kd.bos.permission.model.perm.DimNewDrPrPerm;

public class UserDirectSaveLogDiffHandler implements PermLogDiffHandler {
    private static final Log log = LogFactory.getLog(UserDirectSaveLogDiffHandler.class);

    @Override
    public void delChildTab(String fidStr) {
        // Seven child tables are cleared for the given fid string: the five diff detail tables
        // plus the influenced-user and influenced-organization tables.
        PermLogService.delChildTab("t_perm_log_diff_dimfunc", fidStr);
        PermLogService.delChildTab("t_perm_log_diff_dimfps", fidStr);
        PermLogService.delChildTab("t_perm_log_diff_dimfield", fidStr);
        PermLogService.delChildTab("t_perm_log_diff_dimnewdr", fidStr);
        PermLogService.delChildTab("t_perm_log_diff_dimnewdrp", fidStr);
        PermLogService.delChildTab("t_perm_log_user", fidStr);
        PermLogService.delChildTab("t_perm_log_ent", fidStr);

    }

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        // 差异在 saveLogDiff 阶段生成

    }

    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        // 虽然不是genlogdiff里生成日志差异，但是不管何时生成了日志差异都要标注
        try {
            String uncompress = StrUtil.uncompress(diffContent);
            ObjectMapper mapper = new ObjectMapper();
            // The payload is parsed into plain maps and lists; the typed conversion of each
            // category happens later in the per-category save methods.
            Map<String, Object> diffMap = mapper.readValue(uncompress, Map.class);
            Map<String, Object> diffDimFuncMap = (Map)diffMap.get("diffDimFuncMap");
            Map<String, Object> diffDimFieldMap = (Map)diffMap.get("diffDimFieldMap");
            Map<String, Object> diffDimFpsMap = (Map)diffMap.get("diffDimFpsMap");
            Map<String, Object> diffDrAndPrMap = (Map)diffMap.get("diffDrAndPrMap");
            List<String> influenceUsers = (List)diffMap.get("influenceUsers");
            String langStr = (String)diffMap.get("langStr");
            // This set starts empty and is filled as a side effect of saveDiffDetail, so it must
            // be read only after that call returns.
            Set<String> influenceEntNumSet = new HashSet<>(8);
            boolean existsDiff =
                saveDiffDetail(fid, diffDimFuncMap, diffDimFieldMap, diffDimFpsMap, diffDrAndPrMap, langStr, influenceEntNumSet);
            if (!existsDiff) {
                // 没有diff，删除diff日志
                PermLogService.del(Sets.newHashSet(fid));
                return;
            }
            // Influenced user ids arrive as strings and are converted with Long.valueOf, so "1001"
            // becomes 1001L; the Set also collapses duplicates before the user lookup.
            Set<Long> collect = influenceUsers.stream().map(x -> Long.valueOf(x)).collect(Collectors.toSet());
            List<User> userList = UserHelper.getUserListBySet(collect, langStr);
            saveInfluenceUser(fid, userList);
            // 保存影响组织机构
            PermLogService.saveInfluenceEnt(fid, influenceEntNumSet);

            // Success is recorded only once detail rows, users and organizations are all saved;
            // any exception above sends control to the catch, which stores the message instead.
            GenDiffService.updateHasGenDiff(fid, "success");

            permChangedExt("perm_userpermdetail", uncompress, fid);
        } catch (Exception e) {
            log.error("UserDirectSaveLogDiffHandler.saveLogDiff error", e);
            // 更新生成error
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }

    }

    /**
     * Returns true when at least one category wrote rows. Each save call is assigned to its own
     * variable before the OR, so all four run even after an earlier one reports a diff. Folding
     * them into one short-circuit expression would skip writing the later categories.
     */
    private boolean saveDiffDetail(Long fid, Map<String, Object> diffDimFuncMap, Map<String, Object> diffDimFieldMap,
        Map<String, Object> diffDimFpsMap, Map<String, Object> diffDrAndPrMap, String langStr,
        Set<String> influenceEntNumSet) throws Exception {

        // The three lookups are made once here and shared by every category helper, rather than
        // being fetched again per category.
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("entPermCtrlTypeMap", IsoDimHelper.getEntPermCtrlTypeMap(null));
        paraMap.put("includeDesc", ConstantsHelper.getInclude());
        paraMap.put("notIncludeDesc", ConstantsHelper.getNotInclude());

        boolean dimFuncPermDiff = saveDimFuncDiff(fid, diffDimFuncMap, paraMap, influenceEntNumSet);

        boolean dimFieldDiff = saveDimFieldDiff(fid, diffDimFieldMap, paraMap, influenceEntNumSet);
        boolean dimFpsDiff = LogDimFps.saveDimFpsDiff(fid, diffDimFpsMap, paraMap, influenceEntNumSet);

        boolean dimDrAndPrDiff = saveDrAndPrDiff(fid, diffDrAndPrMap, langStr, paraMap, influenceEntNumSet);
        return dimFuncPermDiff || dimFieldDiff || dimFpsDiff || dimDrAndPrDiff;

    }

    /**
     * Combines the data-rule and data-rule-property diffs. Both halves are evaluated before the
     * OR, so property-rule rows are written even when plain data-rule rows were also written.
     */
    private boolean saveDrAndPrDiff(Long fid, Map<String, Object> diffDrAndPrMap, String langStr,
        Map<String, Object> paraMap, Set<String> influenceEntNumSet) throws Exception {
        if (CollectionUtils.isEmpty(diffDrAndPrMap)) {
            return false;
        }
        // 取出原始dr记录反序列化
        Map<String, Object> newDrMap = (Map)diffDrAndPrMap.get("newDrMap");
        boolean drDiff = saveDrDiff(fid, newDrMap, langStr, paraMap, influenceEntNumSet);

        Map<String, Object> newDrPrMap = (Map)diffDrAndPrMap.get("newDrPrMap");
        boolean drprDiff = saveDrPrDiff(fid, newDrPrMap, langStr, paraMap, influenceEntNumSet);
        return drDiff || drprDiff;
    }

    /**
     * Converts the delDrPr, addDrPr and updateDrPr entries into DimNewDrPrPerm lists and saves
     * them as one batch. It returns false when the map is empty or all three lists are empty.
     */
    private boolean saveDrPrDiff(Long fid, Map<String, Object> newDrPrMap, String langStr, Map<String, Object> paraMap,
        Set<String> influenceEntNumSet) throws Exception {
        if (CollectionUtils.isEmpty(newDrPrMap)) {
            return false;
        }
        ObjectMapper delDrPrObjMapper = new ObjectMapper();
        // Each raw value is written back to JSON and read again with a parametric List type, which
        // turns the generic maps Jackson produced at the top level into typed objects.
        List<DimNewDrPrPerm> delDrPrList = delDrPrObjMapper
            .readValue(delDrPrObjMapper.writeValueAsString(newDrPrMap.get("delDrPr")),
                delDrPrObjMapper.getTypeFactory().constructParametricType(List.class, DimNewDrPrPerm.class));
        // A missing key yields null, which serializes to "null" and reads back as a null list;
        // replacing it with an empty list keeps the emptiness check and the merge below free of
        // null handling.
        delDrPrList = null == delDrPrList ? new ArrayList<>(0) : delDrPrList;
        ObjectMapper addDrPrObjMapper = new ObjectMapper();
        List<DimNewDrPrPerm> addDrPrList = addDrPrObjMapper
            .readValue(addDrPrObjMapper.writeValueAsString(newDrPrMap.get("addDrPr")),
                addDrPrObjMapper.getTypeFactory().constructParametricType(List.class, DimNewDrPrPerm.class));
        addDrPrList = null == addDrPrList ? new ArrayList<>(0) : addDrPrList;
        ObjectMapper updateDrPrObjMapper = new ObjectMapper();
        List<DimNewDrPrPerm> updateDrPrList = updateDrPrObjMapper
            .readValue(updateDrPrObjMapper.writeValueAsString(newDrPrMap.get("updateDrPr")),
                updateDrPrObjMapper.getTypeFactory().constructParametricType(List.class, DimNewDrPrPerm.class));
        updateDrPrList = null == updateDrPrList ? new ArrayList<>(0) : updateDrPrList;

        if (CollectionUtils.isEmpty(delDrPrList) && CollectionUtils.isEmpty(addDrPrList)
            && CollectionUtils.isEmpty(updateDrPrList)) {
            return false;
        }
        // The delete list is reused as the combined batch: its entries come first, followed by the
        // added entries and then the updated ones, and all go to one saveLogDiff2DB call.
        delDrPrList.addAll(addDrPrList);
        delDrPrList.addAll(updateDrPrList);
        DimNewDrPrPermHelper.saveLogDiff2DB(delDrPrList, fid, langStr, paraMap, influenceEntNumSet);
        return true;
    }

    /**
     * Handles plain data rules with the delDr, addDr and updateDr keys, using the same convert,
     * default-to-empty, merge and single-save steps as the property-rule method.
     */
    private boolean saveDrDiff(Long fid, Map<String, Object> newDrMap, String langStr, Map<String, Object> paraMap,
        Set<String> influenceEntNumSet) throws Exception {
        if (CollectionUtils.isEmpty(newDrMap)) {
            return false;
        }
        ObjectMapper delDrObjMapper = new ObjectMapper();
        List<DimNewDrPerm> delDrList = delDrObjMapper
            .readValue(delDrObjMapper.writeValueAsString(newDrMap.get("delDr")),
                delDrObjMapper.getTypeFactory().constructParametricType(List.class, DimNewDrPerm.class));
        delDrList = null == delDrList ? new ArrayList<>(0) : delDrList;
        ObjectMapper addDrObjMapper = new ObjectMapper();
        List<DimNewDrPerm> addDrList = addDrObjMapper
            .readValue(addDrObjMapper.writeValueAsString(newDrMap.get("addDr")),
                addDrObjMapper.getTypeFactory().constructParametricType(List.class, DimNewDrPerm.class));
        addDrList = null == addDrList ? new ArrayList<>(0) : addDrList;
        ObjectMapper updateDrObjMapper = new ObjectMapper();
        List<DimNewDrPerm> updateDrList = updateDrObjMapper
            .readValue(updateDrObjMapper.writeValueAsString(newDrMap.get("updateDr")),
                updateDrObjMapper.getTypeFactory().constructParametricType(List.class, DimNewDrPerm.class));
        updateDrList = null == updateDrList ? new ArrayList<>(0) : updateDrList;

        if (CollectionUtils.isEmpty(delDrList) && CollectionUtils.isEmpty(addDrList)
            && CollectionUtils.isEmpty(updateDrList)) {
            return false;
        }
        // Entries are merged in delete, add, update order into one list, so the helper receives
        // all three kinds together.
        delDrList.addAll(addDrList);
        delDrList.addAll(updateDrList);
        DimNewDrPermHelper.saveLogDiff2DB(delDrList, fid, langStr, paraMap, influenceEntNumSet);
        return true;
    }

    /**
     * Field permissions have only del and add keys, with no update list. The method returns false
     * when both lists are empty and otherwise saves their concatenation.
     */
    private boolean saveDimFieldDiff(Long fid, Map<String, Object> diffDimFieldMap, Map<String, Object> paraMap,
        Set<String> influenceEntNumSet) throws Exception {
        if (CollectionUtils.isEmpty(diffDimFieldMap)) {
            return false;
        }
        ObjectMapper delDimFieldObjMapper = new ObjectMapper();
        List<LogDimField> delDimFieldList = delDimFieldObjMapper
            .readValue(delDimFieldObjMapper.writeValueAsString(diffDimFieldMap.get("del")),
                delDimFieldObjMapper.getTypeFactory().constructParametricType(List.class, LogDimField.class));
        delDimFieldList = null == delDimFieldList ? new ArrayList<>(0) : delDimFieldList;
        ObjectMapper addDimFieldObjMapper = new ObjectMapper();
        List<LogDimField> addDimFieldList = addDimFieldObjMapper
            .readValue(addDimFieldObjMapper.writeValueAsString(diffDimFieldMap.get("add")),
                addDimFieldObjMapper.getTypeFactory().constructParametricType(List.class, LogDimField.class));
        addDimFieldList = null == addDimFieldList ? new ArrayList<>(0) : addDimFieldList;
        if (CollectionUtils.isEmpty(delDimFieldList) && CollectionUtils.isEmpty(addDimFieldList)) {
            return false;
        }
        delDimFieldList.addAll(addDimFieldList);
        // LogDimField.save2DB receives the shared paraMap and adds affected organization numbers
        // to influenceEntNumSet for the caller to persist later.
        LogDimField.save2DB(delDimFieldList, fid, paraMap, influenceEntNumSet);
        return true;
    }

    /**
     * Function permissions use del, add and update keys, converted to LogDimFunc lists and then
     * merged and saved in a single call.
     */
    private boolean saveDimFuncDiff(Long fid, Map<String, Object> diffDimFuncMap, Map<String, Object> paraMap,
        Set<String> influenceEntNumSet) throws Exception {
        if (CollectionUtils.isEmpty(diffDimFuncMap)) {
            return false;
        }
        ObjectMapper delDimFuncObjMapper = new ObjectMapper();
        List<LogDimFunc> delDimFuncList = delDimFuncObjMapper
            .readValue(delDimFuncObjMapper.writeValueAsString(diffDimFuncMap.get("del")),
                delDimFuncObjMapper.getTypeFactory().constructParametricType(List.class, LogDimFunc.class));
        // As in the other categories, an absent key comes back as a null list and is replaced with
        // an empty one before the emptiness test.
        delDimFuncList = null == delDimFuncList ? new ArrayList<>(0) : delDimFuncList;
        ObjectMapper addDimFuncObjMapper = new ObjectMapper();
        List<LogDimFunc> addDimFuncList = addDimFuncObjMapper
            .readValue(addDimFuncObjMapper.writeValueAsString(diffDimFuncMap.get("add")),
                addDimFuncObjMapper.getTypeFactory().constructParametricType(List.class, LogDimFunc.class));
        addDimFuncList = null == addDimFuncList ? new ArrayList<>(0) : addDimFuncList;
        ObjectMapper updateDimFuncObjMapper = new ObjectMapper();
        List<LogDimFunc> updateDimFuncList = updateDimFuncObjMapper
            .readValue(updateDimFuncObjMapper.writeValueAsString(diffDimFuncMap.get("update")),
                updateDimFuncObjMapper.getTypeFactory().constructParametricType(List.class, LogDimFunc.class));
        updateDimFuncList = null == updateDimFuncList ? new ArrayList<>(0) : updateDimFuncList;
        if (CollectionUtils.isEmpty(delDimFuncList) && CollectionUtils.isEmpty(addDimFuncList)
            && CollectionUtils.isEmpty(updateDimFuncList)) {
            return false;
        }
        if (null != addDimFuncList) {
            delDimFuncList.addAll(addDimFuncList);
        }
        if (null != updateDimFuncList) {
            delDimFuncList.addAll(updateDimFuncList);
        }
        // The delete entries come first in the combined list, followed by the added and then the
        // updated ones, and save2DB also adds organization numbers to the shared set.
        LogDimFunc.save2DB(delDimFuncList, fid, paraMap, influenceEntNumSet);
        return true;
    }

}
