/*
 * Writes the changed data rules a user holds on base-data properties per dimension member: each
 * changed rule gets its cloud, application, form, property, dimension member and type names and is
 * stored in t_perm_log_diff_dimnewdrp; the forms it touches go to influenceEntNumSet.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.log.model.LogDimNewDrPr;
import kd.bos.permission.model.perm.DimNewDrPrPerm;

public class DimNewDrPrPermHelper {

    public static void saveLogDiff2DB(List<DimNewDrPrPerm> diffList, Long fid, String langStr, Map<String, Object> paraMap,
            Set<String> influenceEntNumSet) {
        Map<String, Set<Long>> dimIdsByType = new HashMap<>();
        diffList.forEach(x -> dimIdsByType.computeIfAbsent(x.getDimType(), k -> new HashSet<>()).add(x.getDimId()));
        DimNewDrPermHelper.Names names = new DimNewDrPermHelper.Names(langStr, paraMap, dimIdsByType);
        Map<String, Map<String, Object>> hasLoadMap = new HashMap<>();
        List<LogDimNewDrPr> rows = new ArrayList<>(diffList.size());
        for (DimNewDrPrPerm one : diffList) {
            LogDimNewDrPr row = new LogDimNewDrPr();
            names.fill(row, one, one.getDimId(), one.getDimType(), one.getIncludeSub());
            row.setPropKey(one.getPropKey());
            row.setPropName(FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, one.getEntityNumber(), one.getPropKey(), false));
            row.setPropEntNum(one.getPropEntNum());
            row.setPropEntName(names.entityNameMap.get(one.getPropEntNum()));
            row.setPreDataRuleId(one.getPreDataRuleId());
            row.setPreDataRuleName(one.getPreDataRuleName());
            row.setAfterDataRuleId(one.getAfterDataRuleId());
            row.setAfterDataRuleName(one.getAfterDataRuleName());
            rows.add(row);
            influenceEntNumSet.add(one.getEntityNumber());
        }
        LogDimNewDrPr.save2DB(rows, fid);
    }
}
