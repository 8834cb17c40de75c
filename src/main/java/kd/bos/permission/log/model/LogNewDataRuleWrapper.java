/*
 * A role's data rules: those on permission items and those on entity properties.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogNewDataRuleWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both lists start as empty ArrayLists, so the getters on a new wrapper return non-null lists.
     * The setters accept and store null as well.
     */
    private List<LogNewDataRule> ruleList = new ArrayList<>();
    private List<LogNewDataRuleProp> propList = new ArrayList<>();

    /**
     * Returns the live list rather than a copy, so callers that add rules change this wrapper.
     */
    public List<LogNewDataRule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<LogNewDataRule> ruleList) {
        this.ruleList = ruleList;
    }

    public List<LogNewDataRuleProp> getPropList() {
        return propList;
    }

    public void setPropList(List<LogNewDataRuleProp> propList) {
        this.propList = propList;
    }
}
