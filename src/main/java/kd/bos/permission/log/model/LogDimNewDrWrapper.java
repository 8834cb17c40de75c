/*
 * A user's dimension data rules: those on permission items and those on entity properties.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogDimNewDrWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both lists start empty, so the getters on a new wrapper never return null. A setter can
     * still replace either list with null.
     */
    private List<LogDimNewDr> ruleList = new ArrayList<>();
    private List<LogDimNewDrPr> propList = new ArrayList<>();

    /**
     * Returns the held list itself, so adding to it changes this wrapper.
     */
    public List<LogDimNewDr> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<LogDimNewDr> ruleList) {
        this.ruleList = ruleList;
    }

    public List<LogDimNewDrPr> getPropList() {
        return propList;
    }

    public void setPropList(List<LogDimNewDrPr> propList) {
        this.propList = propList;
    }
}
