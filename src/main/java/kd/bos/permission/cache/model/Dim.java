/*
 * Member of an isolation dimension with its number and name.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * IsoDimHelper.getDimMap fills one of these from a member's id, number and name, and keys its map
 * by dimId.
 */
public class Dim implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so null until set.
     */
    private Long dimId;
    private String dimNumber;
    private String dimName;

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
}
