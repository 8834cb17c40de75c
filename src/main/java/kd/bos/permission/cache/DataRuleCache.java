/*
 * Reads data rules (entity perm_datarule): each rule with its permission-item and base-data
 * property entries, whose own rule is read one level deep.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataRuleCache {

    /**
     * The rules matching the filters, in id order; processInfo gets one line naming how many were
     * found.
     */
    public static DataRuleInfo[] queryDataRule(QFilter[] filters, StringBuilder processInfo) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("perm_datarule", "id,number,name,permitementry,bdpropentry", filters);
        List<DataRuleInfo> list = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            DataRuleInfo info = toInfo(rule);
            for (DynamicObject row : rule.getDynamicObjectCollection("permitementry")) {
                info.getPermItemsDataRule().add(new DataRuleInfo.PermItemsDataRule(row.getString("permitem"), toInfo(row.getDynamicObject("datarule"))));
            }
            for (DynamicObject row : rule.getDynamicObjectCollection("bdpropentry")) {
                info.getBdPropsDataRule().add(new DataRuleInfo.BdPropsDataRule(row.getString("propkey"), row.getString("propentnum"),
                    toInfo(row.getDynamicObject("datarule"))));
            }
            list.add(info);
        }
        if (null != processInfo) {
            processInfo.append("queryDataRule: ").append(list.size()).append(" rule(s)\n");
        }
        return list.toArray(new DataRuleInfo[0]);
    }

    private static DataRuleInfo toInfo(DynamicObject rule) {
        DataRuleInfo info = new DataRuleInfo();
        if (null != rule) {
            info.setId(rule.getLong("id"));
            info.setNumber(rule.getString("number"));
            info.setName(new LocaleString(rule.getString("name")));
        }
        return info;
    }
}
