/*
 * Holds one administrative organization for permission logging as an id, number and name, and
 * inherits its data change type from DataChangeType. Equality and hashing rest on the id alone, so
 * a renamed or renumbered organization still counts as the same record when lists of these are
 * compared or put in sets.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.model.perm.DataChangeType;

/**
 * 行政组织日志记录
 */
public class LogAdmOrg extends DataChangeType implements Serializable {
    private static final long serialVersionUID = -8808088624227733107L;

    private Long admOrgId;

    private String admOrgNumber;

    private String admOrgName;

    public LogAdmOrg(){}

    public LogAdmOrg(Long admOrgId, String admOrgNumber, String admOrgName) {
        this.admOrgId = admOrgId;
        this.admOrgNumber = admOrgNumber;
        this.admOrgName = admOrgName;
    }


    @Deprecated
    public static void logCompareMutiThread(Long fid, List<LogAdmOrg> preList, List<LogAdmOrg> afterList){

    }

    @Deprecated
    public static boolean logCompareMutiThreadReturn(Long fid, List<LogAdmOrg> preList, List<LogAdmOrg> afterList){
        return true;
    }


    @Deprecated
    public static List<LogAdmOrg> logCompare(List<LogAdmOrg> preList, List<LogAdmOrg> afterList){
        return new ArrayList<>(0);
    }


    /**
     * Only admOrgId decides equality: number, name and the inherited change type are ignored, so
     * records with id 5 named "A" and "B" are equal, while the getClass check keeps a subclass
     * instance from ever equalling this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogAdmOrg logAdmOrg = (LogAdmOrg) o;
        return Objects.equals(admOrgId, logAdmOrg.admOrgId);
    }

    /**
     * Hashes only admOrgId so that equal records always share a hash; all records with a null id
     * hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(admOrgId);
    }

    public Long getAdmOrgId() {
        return admOrgId;
    }

    public void setAdmOrgId(Long admOrgId) {
        this.admOrgId = admOrgId;
    }

    public String getAdmOrgNumber() {
        return admOrgNumber;
    }

    public void setAdmOrgNumber(String admOrgNumber) {
        this.admOrgNumber = admOrgNumber;
    }

    public String getAdmOrgName() {
        return admOrgName;
    }

    public void setAdmOrgName(String admOrgName) {
        this.admOrgName = admOrgName;
    }
}
