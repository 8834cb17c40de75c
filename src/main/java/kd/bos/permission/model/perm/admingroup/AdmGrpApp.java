/*
 * Application granted to an admin group.
 */
package kd.bos.permission.model.perm.admingroup;

import java.io.Serializable;

/**
 * Pairs an admin group id with an application id. It declares no equals, so sets do not merge
 * duplicate pairs.
 */
public class AdmGrpApp implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long adminGroupId;
    /**
     * The application id is a String while the group id is a Long.
     */
    private String appId;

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
}
