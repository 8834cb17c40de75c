/*
 * Base information of a data rule; two infos are equal when every attribute matches.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * Has no id field, so a data rule is identified here by its entity and number together with its
 * content.
 */
public class LogDrInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String entityId;
    private String drNumber;
    private String drName;
    private String ruleText;
    /**
     * drEnable is held as a String, so equality compares its exact text rather than a boolean.
     */
    private String drEnable;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getDrNumber() {
        return drNumber;
    }

    public void setDrNumber(String drNumber) {
        this.drNumber = drNumber;
    }

    public String getDrName() {
        return drName;
    }

    public void setDrName(String drName) {
        this.drName = drName;
    }

    public String getRuleText() {
        return ruleText;
    }

    public void setRuleText(String ruleText) {
        this.ruleText = ruleText;
    }

    public String getDrEnable() {
        return drEnable;
    }

    public void setDrEnable(String drEnable) {
        this.drEnable = drEnable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogDrInfo that = (LogDrInfo) o;
        // All five fields take part, ruleText and drEnable included. For example, the same entity
        // and drNumber with only drEnable changed gives two unequal infos.
        return Objects.equals(entityId, that.entityId)
                && Objects.equals(drNumber, that.drNumber)
                && Objects.equals(drName, that.drName)
                && Objects.equals(ruleText, that.ruleText)
                && Objects.equals(drEnable, that.drEnable);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields, which matches equals; any of them may be null.
        return Objects.hash(entityId, drNumber, drName, ruleText, drEnable);
    }
}
