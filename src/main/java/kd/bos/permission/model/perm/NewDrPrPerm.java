/*
 * Data rule set on a base-data property of an entity of a common role.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * Extends Entity directly, not PermItem. Unlike NewDrPerm it has no permission item, and the rule
 * is keyed by a property of the entity instead.
 */
public class NewDrPrPerm extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * propKey and propEntNum are free strings; no check ties them to the inherited entity fields.
     */
    private String propKey;
    private String propEntNum;
    /**
     * dataRuleId is boxed and starts null until it is set.
     */
    private Long dataRuleId;
    private String dataRuleName;

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
    }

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
