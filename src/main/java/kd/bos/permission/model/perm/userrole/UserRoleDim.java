/*
 * Common role assigned to a user on a dimension member, with its validity period.
 */
package kd.bos.permission.model.perm.userrole;

import java.io.Serializable;
import java.util.Date;
import kd.bos.permission.model.perm.DataChangeType;

/**
 * Serializable bean for one user's common role on one dimension member: user contact fields, role,
 * dimension and whether sub-members are included, plus a validity window.
 */
public class UserRoleDim extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long userId;
    private String userNumber;
    private String userName;
    private String trueName;
    private String phone;
    private String email;
    private String roleId;
    private String roleNumber;
    private String roleName;
    /**
     * The dimension member is keyed by a Long id, while roleId is a String; keep the types as they
     * are when copying between beans.
     */
    private Long dimId;
    private String dimNumber;
    private String dimName;
    /**
     * dimType holds the raw type and dimTypeDesc its display text; the two are set independently
     * and nothing here keeps them consistent.
     */
    private String dimType;
    private String dimTypeDesc;
    /**
     * A boxed Boolean, so it has three states: null means unset, as distinct from false;
     * includeSubDesc is separate display text and is not computed from it.
     */
    private Boolean includeSub;
    private String includeSubDesc;
    /**
     * The validity window as plain Dates, with no ordering check between start and end and no
     * default when they are null.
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

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getDimTypeDesc() {
        return dimTypeDesc;
    }

    public void setDimTypeDesc(String dimTypeDesc) {
        this.dimTypeDesc = dimTypeDesc;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public String getIncludeSubDesc() {
        return includeSubDesc;
    }

    public void setIncludeSubDesc(String includeSubDesc) {
        this.includeSubDesc = includeSubDesc;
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

    /**
     * Accessor order carries no meaning: email belongs with the phone and name fields declared
     * near the top.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
