/*
 * Common role attached to a business role.
 */
package kd.bos.permission.model.perm.busirole;

import java.io.Serializable;

/**
 * A common role attached to a business role, with a copy of its number, name and enable flag.
 */
public class BusiRoleComRole implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The business role id is a Long, while comRoleId is a String.
     */
    private Long busiRoleId;
    /**
     * comRoleNumber and comRoleName are copies held beside the id, and nothing here refreshes
     * them.
     */
    private String comRoleId;
    private String comRoleNumber;
    private String comRoleName;
    /**
     * comRoleEnable is a String, so callers compare it as text rather than as a boolean.
     */
    private String comRoleEnable;

    public Long getBusiRoleId() {
        return busiRoleId;
    }

    public void setBusiRoleId(Long busiRoleId) {
        this.busiRoleId = busiRoleId;
    }

    public String getComRoleId() {
        return comRoleId;
    }

    public void setComRoleId(String comRoleId) {
        this.comRoleId = comRoleId;
    }

    public String getComRoleNumber() {
        return comRoleNumber;
    }

    public void setComRoleNumber(String comRoleNumber) {
        this.comRoleNumber = comRoleNumber;
    }

    public String getComRoleName() {
        return comRoleName;
    }

    public void setComRoleName(String comRoleName) {
        this.comRoleName = comRoleName;
    }

    public String getComRoleEnable() {
        return comRoleEnable;
    }

    public void setComRoleEnable(String comRoleEnable) {
        this.comRoleEnable = comRoleEnable;
    }
}
