/*
 * Member of an isolation dimension (an organization or other base data record).
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * A dimension member identified by dimId alone; dimNumber and dimName are display values.
 */
public class Dim implements Serializable {
    private static final long serialVersionUID = 1L;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Only dimId is compared, so two members with the same id but a different number or name
        // are equal. Two members whose dimId is null are also equal.
        return Objects.equals(dimId, ((Dim) o).dimId);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals reads, which keeps HashSet and HashMap lookups
        // consistent; a null dimId hashes to 0.
        return Objects.hashCode(dimId);
    }
}
