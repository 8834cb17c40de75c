/*
 * Function permission granted to an admin group.
 */
package kd.bos.permission.model.perm.admingroup;

import java.io.Serializable;

/**
 * One function permission row of an admin group, holding both the id and the number forms of the
 * app and the item.
 */
public class AdmGrpFunperm implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * adminGroupId is the only Long; all other fields are Strings.
     */
    private Long adminGroupId;
    /**
     * appId and appNum are kept side by side, and nothing keeps them in step.
     */
    private String appId;
    private String appNum;
    /**
     * entNum is the entity number the permission item belongs to.
     */
    private String entNum;
    /**
     * permItemId and permItemNum are paired the same way as the app id and number.
     */
    private String permItemId;
    private String permItemNum;

    public Long getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(Long adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getEntNum() {
        return entNum;
    }

    public void setEntNum(String entNum) {
        this.entNum = entNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemNum() {
        return permItemNum;
    }

    public void setPermItemNum(String permItemNum) {
        this.permItemNum = permItemNum;
    }
}
