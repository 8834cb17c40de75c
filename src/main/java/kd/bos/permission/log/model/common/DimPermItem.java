/*
 * Permission item granted on an isolation dimension member; equality adds the dimension id,
 * the include-sub-org flag and the dimension type to PermItem's.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Extends PermItem, so identity is cloudId, appId, entityId and permItemId from the chain plus
 * dimId, includesuborg and dimType. Numbers, names and description texts play no part.
 */
public class DimPermItem extends PermItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These dimension fields are this class's own and are separate from Dim's, so a DimPermItem is
     * never equal to a Dim holding the same values.
     */
    private Long dimId;
    private String dimNumber;
    private String dimName;
    private String includesuborg;
    private String includesuborgDesc;
    private String dimType;
    private String dimTypeDesc;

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
        // super.equals runs the PermItem, Entity and App checks in turn, so a mismatch in any
        // ancestor field returns false before the dimension fields are compared.
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }
        DimPermItem that = (DimPermItem) o;
        return Objects.equals(dimId, that.dimId)
                && Objects.equals(includesuborg, that.includesuborg)
                && Objects.equals(dimType, that.dimType);
    }

    @Override
    public int hashCode() {
        // Puts the PermItem hash first and then the three dimension fields, so the hash covers
        // every field that equals checks.
        return Objects.hash(super.hashCode(), dimId, includesuborg, dimType);
    }
}
