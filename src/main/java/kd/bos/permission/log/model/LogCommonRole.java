/*
 * Common role attached to a business role.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import kd.bos.permission.model.perm.DataChangeType;

/**
 * Unlike LogBusiUnit, the id here is a String rather than a Long, so ids from the two types cannot
 * be compared directly.
 */
public class LogCommonRole extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    private String roleId;
    private String roleNumber;
    private String roleName;
    /**
     * Held apart from enableDesc. Nothing here derives one from the other, so whoever sets enable
     * must also set a matching enableDesc.
     */
    private String enable;
    private String enableDesc;

    /**
     * Leaves all five fields null.
     */
    public LogCommonRole() {
    }

    /**
     * All five parameters are Strings, so swapping two arguments still compiles and silently
     * stores the values in the wrong fields.
     */
    public LogCommonRole(String roleId, String roleNumber, String roleName, String enable, String enableDesc) {
        this.roleId = roleId;
        this.roleNumber = roleNumber;
        this.roleName = roleName;
        this.enable = enable;
        this.enableDesc = enableDesc;
    }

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

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getEnableDesc() {
        return enableDesc;
    }

    public void setEnableDesc(String enableDesc) {
        this.enableDesc = enableDesc;
    }
}
