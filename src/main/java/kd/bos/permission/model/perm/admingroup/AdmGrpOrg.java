/*
 * Administrative organization granted to an admin group.
 */
package kd.bos.permission.model.perm.admingroup;

import java.io.Serializable;

/**
 * Pairs an admin group id with an org id. It declares no equals, so sets do not merge duplicate
 * pairs.
 */
public class AdmGrpOrg implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long adminGroupId;
    /**
     * orgId is a Long, matching the group id type.
     */
    private Long orgId;

    public Long getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(Long adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
