/*
 * Data rule of a permission item in a role's data permission, with the rule before and after a change.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import kd.bos.permission.log.model.common.PermItem;

/**
 * Each of the three rule id and name pairs is set on its own. No setter updates its partner field,
 * so setting preDataRuleId leaves preDataRuleName unchanged.
 */
public class LogNewDataRule extends PermItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, like the other two rule ids, so an unset rule reads back as null rather than
     * 0.
     */
    private Long dataRuleId;
    private String dataRuleName;
    /**
     * Nothing here checks that this id and preDataRuleName name the same rule.
     */
    private Long preDataRuleId;
    private String preDataRuleName;
    /**
     * As with the pre pair, the after id and name are stored independently. A change that sets
     * only afterDataRuleId leaves afterDataRuleName at its earlier value.
     */
    private Long afterDataRuleId;
    private String afterDataRuleName;

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getDataRuleName() {
        return dataRuleName;
    }

    public void setDataRuleName(String dataRuleName) {
        this.dataRuleName = dataRuleName;
    }

    public Long getPreDataRuleId() {
        return preDataRuleId;
    }

    public void setPreDataRuleId(Long preDataRuleId) {
        this.preDataRuleId = preDataRuleId;
    }

    public String getPreDataRuleName() {
        return preDataRuleName;
    }

    public void setPreDataRuleName(String preDataRuleName) {
        this.preDataRuleName = preDataRuleName;
    }

    public Long getAfterDataRuleId() {
        return afterDataRuleId;
    }

    public void setAfterDataRuleId(Long afterDataRuleId) {
        this.afterDataRuleId = afterDataRuleId;
    }

    public String getAfterDataRuleName() {
        return afterDataRuleName;
    }

    public void setAfterDataRuleName(String afterDataRuleName) {
        this.afterDataRuleName = afterDataRuleName;
    }
}
