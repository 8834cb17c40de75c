/*
 * Data rule set on an entity property for a dimension member, with the rule before and after a change.
 * Equality adds dimension, property and rule id to Entity's, so a changed rule is a delete plus an add
 * that logCompare pairs into an update.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identity is Entity's cloudId, appId and entityId plus dimId, includesuborg, dimType, propKey,
 * propEntNum and dataRuleId. The before and after rule fields, names and descriptions play no
 * part.
 */
public class EntityDimNewDrPr extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These dimension fields are separate from Dim's and DimPermItem's, so an object of this class
     * never equals either of those.
     */
    private Long dimId;
    private String dimNumber;
    private String dimName;
    private String includesuborg;
    private String includesuborgDesc;
    private String dimType;
    private String dimTypeDesc;
    /**
     * propKey and propEntNum both count for equality, so the same property key under a different
     * propEntNum is a separate record.
     */
    private String propKey;
    private String propName;
    private String propEntNum;
    private String propEntName;
    /**
     * dataRuleId is the only rule id in equality, so two records that differ only in preDataRuleId
     * or afterDataRuleId compare equal.
     */
    private Long dataRuleId;
    private String dataRuleName;
    /**
     * The pre and after fields hold the rule before and after the change. Neither equals nor
     * hashCode reads them, so setting them does not move the object within a hash set.
     */
    private Long preDataRuleId;
    private String preDataRuleName;
    private Long afterDataRuleId;
    private String afterDataRuleName;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getIncludesuborg() {
        return includesuborg;
    }

    public void setIncludesuborg(String includesuborg) {
        this.includesuborg = includesuborg;
    }

    public String getIncludesuborgDesc() {
        return includesuborgDesc;
    }

    public void setIncludesuborgDesc(String includesuborgDesc) {
        this.includesuborgDesc = includesuborgDesc;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getDimTypeDesc() {
        return dimTypeDesc;
    }

    public void setDimTypeDesc(String dimTypeDesc) {
        this.dimTypeDesc = dimTypeDesc;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
    }

    public String getPropEntName() {
        return propEntName;
    }

    public void setPropEntName(String propEntName) {
        this.propEntName = propEntName;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }
        EntityDimNewDrPr that = (EntityDimNewDrPr) o;
        // Example: same entity, dimId 100 and property, with dataRuleId 1 versus 2, compare
        // unequal. With dataRuleId null on both, they compare equal, since Objects.equals treats
        // two nulls as a match.
        return Objects.equals(dimId, that.dimId)
                && Objects.equals(includesuborg, that.includesuborg)
                && Objects.equals(dimType, that.dimType)
                && Objects.equals(propKey, that.propKey)
                && Objects.equals(propEntNum, that.propEntNum)
                && Objects.equals(dataRuleId, that.dataRuleId);
    }

    @Override
    public int hashCode() {
        // Seven values feed Objects.hash, the first being Entity's hash, so the result covers
        // exactly the fields that equals compares.
        return Objects.hash(super.hashCode(), dimId, includesuborg, dimType, propKey, propEntNum, dataRuleId);
    }
}
