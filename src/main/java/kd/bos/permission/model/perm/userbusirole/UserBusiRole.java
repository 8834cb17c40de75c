/*
 * Business role assigned to a user, with its validity period.
 */
package kd.bos.permission.model.perm.userbusirole;

import java.io.Serializable;
import java.util.Date;
import kd.bos.permission.model.perm.DataChangeType;

/**
 * Serializable bean pairing one user with one business role and the assignment's validity window;
 * it adds no logic to what it inherits from DataChangeType.
 */
public class UserBusiRole extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * In the handler diff test only userId and busiRoleId are set; the role number and name in the
     * written rows still come out as B41/Ops and B42/Audit, so the descriptive fields may stay
     * null.
     */
    private Long userId;
    private String userNumber;
    private String userName;
    private String trueName;
    private String phone;
    private String email;
    /**
     * Kept as a String even where the business role keys in the tests are numbers, so callers pass
     * "41" rather than 41.
     */
    private String busiRoleId;
    private String busiRoleNumber;
    private String busiRoleName;
    /**
     * The window is two plain java.util.Date values; nothing here requires startTime to precede
     * endTime, and either may be null.
     */
    private Date startTime;
    private Date endTime;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBusiRoleId() {
        return busiRoleId;
    }

    public void setBusiRoleId(String busiRoleId) {
        this.busiRoleId = busiRoleId;
    }

    public String getBusiRoleNumber() {
        return busiRoleNumber;
    }

    public void setBusiRoleNumber(String busiRoleNumber) {
        this.busiRoleNumber = busiRoleNumber;
    }

    public String getBusiRoleName() {
        return busiRoleName;
    }

    public void setBusiRoleName(String busiRoleName) {
        this.busiRoleName = busiRoleName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
