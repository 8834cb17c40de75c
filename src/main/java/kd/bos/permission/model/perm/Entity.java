/*
 * Business entity of a permission record (id and number are both the entity's form number).
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * Extends App, so every subclass inherits whatever App holds. PermItem, NewDrPrPerm, FieldPerm and
 * FieldPermScheme all build on it.
 */
public class Entity extends App implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * entityId and entityNumber are separate fields, and FieldPerm and FieldPermScheme compare
     * both in equals. A record with only one of them set is therefore not equal to a record with
     * both set.
     */
    private String entityId;
    private String entityNumber;
    private String entityName;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
