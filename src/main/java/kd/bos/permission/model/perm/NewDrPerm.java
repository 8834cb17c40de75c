/*
 * Data rule set on a permission item of a common role.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * Extends PermItem, so each rule sits on one permission item of an entity.
 */
public class NewDrPerm extends PermItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This is boxed, so an unset rule reads null rather than 0.
     */
    private Long dataRuleId;
    private String dataRuleName;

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
}
