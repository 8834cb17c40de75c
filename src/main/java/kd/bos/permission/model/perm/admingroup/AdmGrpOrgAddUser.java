/*
 * User added to an admin group's administrative organizations.
 */
package kd.bos.permission.model.perm.admingroup;

import java.io.Serializable;

/**
 * Pairs an admin group id with a user id. It declares no equals, so sets do not merge duplicate
 * pairs.
 */
public class AdmGrpOrgAddUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long adminGroupId;
    /**
     * userId is a Long, like the group id.
     */
    private Long userId;

    public Long getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(Long adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
