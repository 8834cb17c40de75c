/*
 * Function permission forbidden to a business role.
 */
package kd.bos.permission.model.perm.busirole;

import java.io.Serializable;

/**
 * Same shape as BusiRoleBcFuncPerm, but it lists the items forbidden to the role. It declares no
 * equals, so duplicates are kept.
 */
public class BusiRoleDisFuncPerm implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * busiRoleId is the only Long; the cloud, app, entity and item are Strings.
     */
    private Long busiRoleId;
    /**
     * cloudId, appId, entityNumber and permItemId together locate the item, going from cloud down
     * to item.
     */
    private String cloudId;
    private String appId;
    private String entityNumber;
    private String permItemId;

    public Long getBusiRoleId() {
        return busiRoleId;
    }

    public void setBusiRoleId(Long busiRoleId) {
        this.busiRoleId = busiRoleId;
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
