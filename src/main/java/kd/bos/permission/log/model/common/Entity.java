/*
 * Business entity of a logged permission record; equality adds the entity id to App's.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identity is App's cloudId and appId plus entityId; entityName is display text. PermItem,
 * EntityField and EntityDimNewDrPr build their identity on this one.
 */
public class Entity extends App implements Serializable {
    private static final long serialVersionUID = 1L;

    private String entityId;
    private String entityName;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Since App.equals also requires the exact class, an Entity never equals a plain App, even
        // when cloud and app match.
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }
        Entity that = (Entity) o;
        return Objects.equals(entityId, that.entityId);
    }

    @Override
    public int hashCode() {
        // Example: with all three ids null, super.hashCode() is 961 and this returns 31 * (31 +
        // 961) = 30752.
        return Objects.hash(super.hashCode(), entityId);
    }
}
