/*
 * Admin group that may use (or modify) a common role.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * Link between a role and an admin group, holding both sides as id, number and name strings plus a
 * modify flag. Because it extends DataChangeType, compare can mark an instance ADD or DEL. It
 * declares no equals or hashCode and inherits Object's identity. In compare, two instances
 * therefore count as the same entry only when they are the same object.
 */
public class ComRoleAdminGrp extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The role id is a String here, while admin group ids in the admingroup records are Long.
     */
    private String roleId;
    private String roleNumber;
    private String roleName;
    private String adminGroupId;
    private String adminGroupNumber;
    private String adminGroupName;
    /**
     * This is a primitive, so a new instance reads false until setModifiable is called.
     */
    private boolean modifiable;
    private String modifiableDesc;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(String adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public String getAdminGroupNumber() {
        return adminGroupNumber;
    }

    public void setAdminGroupNumber(String adminGroupNumber) {
        this.adminGroupNumber = adminGroupNumber;
    }

    public String getAdminGroupName() {
        return adminGroupName;
    }

    public void setAdminGroupName(String adminGroupName) {
        this.adminGroupName = adminGroupName;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    /**
     * This only sets the flag and leaves modifiableDesc untouched, so callers set the text
     * separately.
     */
    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    public String getModifiableDesc() {
        return modifiableDesc;
    }

    public void setModifiableDesc(String modifiableDesc) {
        this.modifiableDesc = modifiableDesc;
    }
}
