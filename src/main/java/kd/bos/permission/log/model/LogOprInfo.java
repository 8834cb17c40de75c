/*
 * Base information of an operation rule; two infos are equal when every attribute matches.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Unlike the director and excepted types, it neither extends DataChangeType nor offers a
 * logCompare.
 */
public class LogOprInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each id field and its name field are separate strings, and nothing here keeps a name in step
     * with its id.
     */
    private String cloudId;
    private String cloudName;
    private String appId;
    private String appName;
    private String entityId;
    private String entityName;
    /**
     * name is part of equals, while cloudName, appName and entityName are not.
     */
    private String name;
    private String operation;
    private String operationKey;
    private String operationType;
    /**
     * The yes-or-no flags are held as Strings, so equals compares them as text, and two different
     * spellings of one flag compare unequal.
     */
    private String publicYesOrNo;
    private String presetYesOrNo;
    /**
     * ruleText takes part in equals as a whole string, so any change to the text, even in
     * whitespace, makes two infos unequal.
     */
    private String ruleText;
    private String operationRuleObjId;
    private String objenabled;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getPublicYesOrNo() {
        return publicYesOrNo;
    }

    public void setPublicYesOrNo(String publicYesOrNo) {
        this.publicYesOrNo = publicYesOrNo;
    }

    public String getPresetYesOrNo() {
        return presetYesOrNo;
    }

    public void setPresetYesOrNo(String presetYesOrNo) {
        this.presetYesOrNo = presetYesOrNo;
    }

    public String getRuleText() {
        return ruleText;
    }

    public void setRuleText(String ruleText) {
        this.ruleText = ruleText;
    }

    public String getOperationRuleObjId() {
        return operationRuleObjId;
    }

    public void setOperationRuleObjId(String operationRuleObjId) {
        this.operationRuleObjId = operationRuleObjId;
    }

    public String getObjenabled() {
        return objenabled;
    }

    public void setObjenabled(String objenabled) {
        this.objenabled = objenabled;
    }

    /**
     * Compares twelve fields: cloudId, appId, entityId, name, operation, operationKey,
     * operationType, both flags, ruleText, operationRuleObjId and objenabled. cloudName, appName
     * and entityName are left out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because of the getClass test, a subclass instance is unequal to a plain LogOprInfo even
        // when all twelve fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogOprInfo that = (LogOprInfo) o;
        // Example: two infos alike except for appName "Finance" versus "Accounting" are equal,
        // while a different objenabled makes them unequal. Objects.equals lets null match null in
        // every field.
        return Objects.equals(cloudId, that.cloudId)
                && Objects.equals(appId, that.appId)
                && Objects.equals(entityId, that.entityId)
                && Objects.equals(name, that.name)
                && Objects.equals(operation, that.operation)
                && Objects.equals(operationKey, that.operationKey)
                && Objects.equals(operationType, that.operationType)
                && Objects.equals(publicYesOrNo, that.publicYesOrNo)
                && Objects.equals(presetYesOrNo, that.presetYesOrNo)
                && Objects.equals(ruleText, that.ruleText)
                && Objects.equals(operationRuleObjId, that.operationRuleObjId)
                && Objects.equals(objenabled, that.objenabled);
    }

    /**
     * Hashes the same twelve fields as equals. A field added to hashCode but not to equals would
     * give equal infos different hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(cloudId, appId, entityId, name, operation, operationKey, operationType, publicYesOrNo, presetYesOrNo, ruleText, operationRuleObjId, objenabled);
    }
}
