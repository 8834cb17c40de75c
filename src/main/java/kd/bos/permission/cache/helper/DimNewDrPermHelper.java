/*
 * Writes the changed data rules a user holds on permission items per dimension member: each
 * changed rule gets its cloud, application, form, permission item, dimension member and type names
 * and is stored in t_perm_log_diff_dimnewdr; the forms it touches go to influenceEntNumSet.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.log.model.LogDimNewDr;
import kd.bos.permission.log.model.common.EntityDimNewDrPr;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.DimNewDrPerm;

/**
 * Each saveLogDiff2DB call builds the name lookups first, then one log row per changed rule, and
 * then saves all the rows in one call.
 */
public class DimNewDrPermHelper {

    /** The names the change rows of one save share: clouds, applications, forms and dimension members. */
    static class Names {
        /**
         * All applications are loaded each time a Names is built. The map is keyed by app id, and
         * each object also carries its bizcloud.
         */
        final Map<String, DynamicObject> cloudMap = AppHelper.getAllCloudMap();
        final Map<String, String> entityNameMap;
        /**
         * This map is keyed by dimension type. It is null when paraMap lacks the entry, and fill
         * checks for that.
         */
        final Map<String, PermCtrlType> ctrlTypeMap;
        final String includeDesc;
        final String notIncludeDesc;
        /**
         * This holds dimension type, then dimension id, then the member. Only the types passed to
         * the constructor have an entry.
         */
        final Map<String, Map<Long, Dim>> dimMaps = new HashMap<>();

        /**
         * paraMap holds plain Objects, so a value of the wrong type fails only when it is read as
         * a PermCtrlType or a String.
         */
        @SuppressWarnings("unchecked")
        Names(String langStr, Map<String, Object> paraMap, Map<String, Set<Long>> dimIdsByType) {
            entityNameMap = FormHelper.getAllEntityNameMap(langStr);
            ctrlTypeMap = (Map<String, PermCtrlType>) paraMap.get("entPermCtrlTypeMap");
            includeDesc = (String) paraMap.get("includeDesc");
            notIncludeDesc = (String) paraMap.get("notIncludeDesc");
            // One query is made for each dimension type, covering all of its ids at once.
            dimIdsByType.forEach((type, ids) -> dimMaps.put(type, IsoDimHelper.getDimMap(new ArrayList<>(ids), type)));
        }

        /** Sets the change type, application, form and dimension member of row from source. */
        void fill(EntityDimNewDrPr row, Entity source, Long dimId, String dimType, String includeSub) {
            row.setDataChangeType(source.getDataChangeType());
            row.setDataChangeTypeDesc(source.getDataChangeTypeDesc());
            row.setOpDesc(source.getOpDesc());
            row.setAppId(source.getAppId());
            // An app id with no application leaves the app and cloud names null rather than
            // failing.
            DynamicObject cloud = cloudMap.get(source.getAppId());
            row.setAppName(null == cloud ? null : cloud.getString("name"));
            row.setCloudId(null == cloud ? null : cloud.getString("bizcloud.id"));
            row.setCloudName(null == cloud ? null : cloud.getString("bizcloud.name"));
            row.setEntityId(source.getEntityNumber());
            row.setEntityName(entityNameMap.get(source.getEntityNumber()));
            row.setDimId(dimId);
            row.setDimType(dimType);
            PermCtrlType type = null == ctrlTypeMap ? null : ctrlTypeMap.get(dimType);
            row.setDimTypeDesc(null == type ? null : type.getName());
            // getOrDefault covers a dimension type that had no ids, so the number and name are
            // simply left null.
            Dim dim = dimMaps.getOrDefault(dimType, new HashMap<>()).get(dimId);
            row.setDimNumber(null == dim ? null : dim.getDimNumber());
            row.setDimName(null == dim ? null : dim.getDimName());
            row.setIncludesuborg(includeSub);
            // "1" maps to includeDesc, and any other non-empty value, such as "0", maps to
            // notIncludeDesc. A null or empty value gives "".
            row.setIncludesuborgDesc(null == includeSub || includeSub.isEmpty() ? "" : ("1".equals(includeSub) ? includeDesc : notIncludeDesc));
        }
    }

    /**
     * An empty diffList still loads every application and form name and calls save2DB with no
     * rows.
     */
    public static void saveLogDiff2DB(List<DimNewDrPerm> diffList, Long fid, String langStr, Map<String, Object> paraMap,
            Set<String> influenceEntNumSet) {
        Map<String, Set<Long>> dimIdsByType = new HashMap<>();
        // Ids are grouped by dimension type so that each type is queried once. Repeated ids
        // collapse in the HashSet.
        diffList.forEach(x -> dimIdsByType.computeIfAbsent(x.getDimType(), k -> new HashSet<>()).add(x.getDimId()));
        Names names = new Names(langStr, paraMap, dimIdsByType);
        Map<String, String> permItemNameMap = PermItemHelper.getAllPermItemIdNameMap();
        List<LogDimNewDr> rows = new ArrayList<>(diffList.size());
        for (DimNewDrPerm one : diffList) {
            LogDimNewDr row = new LogDimNewDr();
            // A DimNewDrPerm is passed as the Entity source, so the change type, app and form come
            // from its Entity fields.
            names.fill(row, one, one.getDimId(), one.getDimType(), one.getIncludeSub());
            row.setPermItemId(one.getPermItemId());
            row.setPermItemName(permItemNameMap.get(one.getPermItemId()));
            row.setPreDataRuleId(one.getPreDataRuleId());
            row.setPreDataRuleName(one.getPreDataRuleName());
            row.setAfterDataRuleId(one.getAfterDataRuleId());
            row.setAfterDataRuleName(one.getAfterDataRuleName());
            rows.add(row);
            // The caller owns this set, and it is added to here. The form of every changed rule is
            // added, with duplicates ignored.
            influenceEntNumSet.add(one.getEntityNumber());
        }
        // All rows are saved together under the given fid.
        LogDimNewDr.save2DB(rows, fid);
    }
}
