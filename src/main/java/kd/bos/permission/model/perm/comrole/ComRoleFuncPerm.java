/*
 * Function permission granted to a common role.
 */
package kd.bos.permission.model.perm.comrole;

import java.io.Serializable;

/**
 * Same shape as the business role permission rows, except that the role id is a String. It
 * declares no equals, so duplicates are kept.
 */
public class ComRoleFuncPerm implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * roleId is a String here, unlike busiRoleId, which is a Long.
     */
    private String roleId;
    private String cloudId;
    private String appId;
    private String entityNumber;
    private String permItemId;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
