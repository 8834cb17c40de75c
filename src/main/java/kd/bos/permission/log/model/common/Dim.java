/*
 * Isolation dimension member of a logged record; equal when id, include-sub-org flag and type match.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;
import kd.bos.permission.model.perm.DataChangeType;

/**
 * Identity is dimId, includesuborg and dimType; dimNumber, dimName and both description fields are
 * display text ignored by equals and hashCode. DimUser extends this class and adds the user id.
 */
public class Dim extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long compared through Objects.equals, so two Dims with null dimId match on that field.
     */
    private Long dimId;
    private String dimNumber;
    private String dimName;
    private String includesuborg;
    private String includesuborgDesc;
    private String dimType;
    private String dimTypeDesc;

    public Dim() {
    }

    /**
     * Sets every field except dimTypeDesc, which stays null until setDimTypeDesc is called.
     */
    public Dim(Long dimId, String dimNumber, String dimName, String includesuborg, String includesuborgDesc, String dimType) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.includesuborg = includesuborg;
        this.includesuborgDesc = includesuborgDesc;
        this.dimType = dimType;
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

    public String getIncludesuborg() {
        return includesuborg;
    }

    public void setIncludesuborg(String includesuborg) {
        this.includesuborg = includesuborg;
    }

    public String getIncludesuborgDesc() {
        return includesuborgDesc;
    }

    public void setIncludesuborgDesc(String includesuborgDesc) {
        this.includesuborgDesc = includesuborgDesc;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Dim that = (Dim) o;
        // Example: two Dims with dimId 100 and the same dimType but different includesuborg
        // strings are unequal, so a set keeps both entries for that one member. With all three
        // fields null, two Dims are equal.
        return Objects.equals(dimId, that.dimId)
                && Objects.equals(includesuborg, that.includesuborg)
                && Objects.equals(dimType, that.dimType);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal Dims hash alike; DimUser folds this value
        // into its own hash.
        return Objects.hash(dimId, includesuborg, dimType);
    }
}
