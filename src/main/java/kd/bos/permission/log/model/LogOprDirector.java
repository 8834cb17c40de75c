/*
 * Director of an operation rule; logCompare returns the directors removed (DEL) or added (ADD).
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import kd.bos.permission.model.perm.DataChangeType;

/**
 * Only userId, orgId and position decide equals and hashCode. trueName, userNumber, userName,
 * phone, email and orgName are ignored.
 */
public class LogOprDirector extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long userId;
    private String trueName;
    private String userNumber;
    private String userName;
    private String phone;
    private String email;
    private String position;
    private Long orgId;
    private String orgName;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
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

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /**
     * Example: the same userId and orgId with position "A" versus "B" gives false, while two
     * entries that differ only in phone give true.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because of the getClass test, an instance of a subclass never equals a plain
        // LogOprDirector, even with the same key fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogOprDirector that = (LogOprDirector) o;
        // Objects.equals treats two nulls as equal, so entries whose userId, orgId and position
        // are all null match one another.
        return Objects.equals(userId, that.userId)
                && Objects.equals(orgId, that.orgId)
                && Objects.equals(position, that.position);
    }

    /**
     * Hashes the same three fields as equals, so the two methods must change together. Changing
     * one of these fields on an element already held in a HashSet, or used as a HashMap key, makes
     * it unfindable.
     */
    @Override
    public int hashCode() {
        return Objects.hash(userId, orgId, position);
    }

    /**
     * Delegates to the static compare inherited from DataChangeType, passing the before list first
     * and the after list second.
     */
    public static List<LogOprDirector> logCompare(List<LogOprDirector> preList, List<LogOprDirector> afterList) {
        return compare(preList, afterList);
    }
}
