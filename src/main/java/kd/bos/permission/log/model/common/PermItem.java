/*
 * Permission item of a logged record; equality adds the permission item id to Entity's.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identity is Entity's cloudId, appId and entityId plus permItemId; permItemName is display text.
 * DimPermItem extends this class and adds dimension fields.
 */
public class PermItem extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String permItemId;
    private String permItemName;

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact-class test keeps a PermItem from equalling a DimPermItem with the same ids,
        // even though DimPermItem is a subclass.
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }
        PermItem that = (PermItem) o;
        return Objects.equals(permItemId, that.permItemId);
    }

    @Override
    public int hashCode() {
        // Combines Entity's hash with permItemId, matching the fields that equals compares.
        return Objects.hash(super.hashCode(), permItemId);
    }
}
