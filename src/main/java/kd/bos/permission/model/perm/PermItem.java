/*
 * Permission item on an entity.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * Extends Entity and adds a permission item's id and name; NewDrPerm builds on it.
 */
public class PermItem extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * permItemId is a String, like the permItemId fields of the role and admin group records.
     */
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
}
