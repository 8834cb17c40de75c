/*
 * Role excepted from an operation rule; logCompare returns the roles removed (DEL) or added (ADD).
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import kd.bos.permission.model.perm.DataChangeType;

/**
 * Only roleId decides equals and hashCode. roleNumber, roleName and roleRemark are ignored.
 */
public class LogOprExRole extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    private String roleId;
    private String roleNumber;
    private String roleName;
    private String roleRemark;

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

    public String getRoleRemark() {
        return roleRemark;
    }

    public void setRoleRemark(String roleRemark) {
        this.roleRemark = roleRemark;
    }

    /**
     * Example: two entries with roleId "R1", one named "Sales" and one "Sales Lead", are equal.
     * Because of the getClass test, a subclass instance never equals one of this exact class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogOprExRole that = (LogOprExRole) o;
        // Objects.equals makes two null roleIds equal, so all entries without an id match one
        // another.
        return Objects.equals(roleId, that.roleId);
    }

    /**
     * Must hash exactly the fields that equals compares. roleId is mutable, so changing it on an
     * element held in a hash set breaks lookups.
     */
    @Override
    public int hashCode() {
        return Objects.hash(roleId);
    }

    public static List<LogOprExRole> logCompare(List<LogOprExRole> preList, List<LogOprExRole> afterList) {
        return compare(preList, afterList);
    }
}
