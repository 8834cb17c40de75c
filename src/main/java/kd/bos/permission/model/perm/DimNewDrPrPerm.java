/*
 * Data rule set on an entity property for a user on a dimension member, with the rule before and after.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * Extends NewDrPrPerm, so it inherits the entity, propKey, propEntNum and the dataRuleId and
 * dataRuleName pair. The pre and after pairs here record a rule change on one dimension member.
 */
public class DimNewDrPrPerm extends NewDrPrPerm implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * dimId is a Long like Dim.dimId, while dimType is a String.
     */
    private Long dimId;
    private String dimType;
    /**
     * includeSub is a String here, whereas BusiRoleDimObj holds the same idea as a Boolean.
     */
    private String includeSub;
    /**
     * preDataRuleId and preDataRuleName hold the rule before the change; both start as null.
     */
    private Long preDataRuleId;
    private String preDataRuleName;
    /**
     * The after pair holds the rule after the change. Nothing checks it against the pre pair or
     * the inherited dataRuleId.
     */
    private Long afterDataRuleId;
    private String afterDataRuleName;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(String includeSub) {
        this.includeSub = includeSub;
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
