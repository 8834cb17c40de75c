/*
 * Business role assigned to a user with its validity period. logCompare returns the assignments
 * that were removed (DEL) or added (ADD); a changed period counts as both.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import kd.bos.permission.model.perm.DataChangeType;

public class LogBusiRole extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    private String bizRoleId;
    private String roleNumber;
    private String roleName;
    private Date starTime;
    private Date endTime;

    public String getBizRoleId() {
        return bizRoleId;
    }

    public void setBizRoleId(String bizRoleId) {
        this.bizRoleId = bizRoleId;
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

    public Date getStarTime() {
        return starTime;
    }

    public void setStarTime(Date starTime) {
        this.starTime = starTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogBusiRole that = (LogBusiRole) o;
        return Objects.equals(bizRoleId, that.bizRoleId)
                && Objects.equals(roleNumber, that.roleNumber)
                && Objects.equals(starTime, that.starTime)
                && Objects.equals(endTime, that.endTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bizRoleId, roleNumber, starTime, endTime);
    }

    public static List<LogBusiRole> logCompare(List<LogBusiRole> preList, List<LogBusiRole> afterList) {
        return compare(preList, afterList);
    }
}
