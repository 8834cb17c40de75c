/*
 * User group excepted from an operation rule; logCompare returns the groups removed (DEL) or added (ADD).
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import kd.bos.permission.model.perm.DataChangeType;

/**
 * Only usrGrpId decides equals and hashCode. The number, name and description are ignored.
 */
public class LogOprExUsrGrp extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so a group without an id holds null, and two such groups are equal under
     * Objects.equals.
     */
    private Long usrGrpId;
    private String usrGrpNumber;
    private String usrGrpName;
    private String usrGrpDesc;

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public void setUsrGrpNumber(String usrGrpNumber) {
        this.usrGrpNumber = usrGrpNumber;
    }

    public String getUsrGrpName() {
        return usrGrpName;
    }

    public void setUsrGrpName(String usrGrpName) {
        this.usrGrpName = usrGrpName;
    }

    public String getUsrGrpDesc() {
        return usrGrpDesc;
    }

    public void setUsrGrpDesc(String usrGrpDesc) {
        this.usrGrpDesc = usrGrpDesc;
    }

    /**
     * Example: two groups with usrGrpId 5, one named "Ops" and one renamed "Operations", are
     * equal. Because of the getClass test, a subclass instance is never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogOprExUsrGrp that = (LogOprExUsrGrp) o;
        return Objects.equals(usrGrpId, that.usrGrpId);
    }

    /**
     * Hashes only usrGrpId, to match equals. Changing the id on a group already stored in a hash
     * set makes it unfindable.
     */
    @Override
    public int hashCode() {
        return Objects.hash(usrGrpId);
    }

    /**
     * Passes the before and after lists, in that order, to the inherited compare.
     */
    public static List<LogOprExUsrGrp> logCompare(List<LogOprExUsrGrp> preList, List<LogOprExUsrGrp> afterList) {
        return compare(preList, afterList);
    }
}
