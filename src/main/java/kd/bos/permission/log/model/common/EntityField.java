/*
 * Field of an entity under field permission control; equality adds the field and its control mode.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identity is Entity's cloudId, appId and entityId plus fieldName and controlMode; fieldComment
 * and controlModeDesc are display text ignored by equals and hashCode.
 */
public class EntityField extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String fieldComment;
    private String controlMode;
    private String controlModeDesc;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldComment() {
        return fieldComment;
    }

    public void setFieldComment(String fieldComment) {
        this.fieldComment = fieldComment;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    public String getControlModeDesc() {
        return controlModeDesc;
    }

    public void setControlModeDesc(String controlModeDesc) {
        this.controlModeDesc = controlModeDesc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }
        EntityField that = (EntityField) o;
        // Because controlMode is part of identity, one field under two control modes yields two
        // unequal records rather than one record with a changed value.
        return Objects.equals(fieldName, that.fieldName)
                && Objects.equals(controlMode, that.controlMode);
    }

    @Override
    public int hashCode() {
        // Hashes Entity's value together with fieldName and controlMode, in step with equals;
        // changing either field while the object is a hash key leaves it unreachable.
        return Objects.hash(super.hashCode(), fieldName, controlMode);
    }
}
