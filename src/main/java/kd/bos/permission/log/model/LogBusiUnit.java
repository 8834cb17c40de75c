/*
 * Business unit granted to an admin group.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import kd.bos.permission.model.perm.DataChangeType;

/**
 * Inherits from DataChangeType, and neither constructor here sets any of that inherited state, so
 * it stays at whatever DataChangeType starts with.
 */
public class LogBusiUnit extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long busiUnitId;
    private String busiUnitNumber;
    private String busiUnitName;

    /**
     * Leaves the id, number and name null until the setters fill them.
     */
    public LogBusiUnit() {
    }

    /**
     * Stores the three values as given, with no checks. busiUnitId is a boxed Long, so a null id
     * is accepted and kept.
     */
    public LogBusiUnit(Long busiUnitId, String busiUnitNumber, String busiUnitName) {
        this.busiUnitId = busiUnitId;
        this.busiUnitNumber = busiUnitNumber;
        this.busiUnitName = busiUnitName;
    }

    public Long getBusiUnitId() {
        return busiUnitId;
    }

    public void setBusiUnitId(Long busiUnitId) {
        this.busiUnitId = busiUnitId;
    }

    public String getBusiUnitNumber() {
        return busiUnitNumber;
    }

    public void setBusiUnitNumber(String busiUnitNumber) {
        this.busiUnitNumber = busiUnitNumber;
    }

    public String getBusiUnitName() {
        return busiUnitName;
    }

    public void setBusiUnitName(String busiUnitName) {
        this.busiUnitName = busiUnitName;
    }
}
