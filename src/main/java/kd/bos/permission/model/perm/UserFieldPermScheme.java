/*
 * Field permission scheme assigned to a user on a dimension member; equal when scheme, dimension
 * member, dimension type and include-sub flag match.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * Extends FieldPermScheme with the user and the dimension member the scheme is assigned on. It
 * replaces the parent's equality with a narrower key.
 */
public class UserFieldPermScheme extends FieldPermScheme implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * userId is part of equals, so the same scheme on the same member for two users gives two
     * distinct entries.
     */
    private Long userId;
    private Long dimId;
    private String dimType;
    private String includeSub;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(String includeSub) {
        this.includeSub = includeSub;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserFieldPermScheme that = (UserFieldPermScheme) o;
        // Compares scheme id, user, dimension member, dimension type and include-sub flag only.
        // The inherited number, name, sensitive flag, entity fields and field list are ignored, so
        // an edited scheme with the same id stays equal.
        return Objects.equals(getId(), that.getId())
                && Objects.equals(userId, that.userId)
                && Objects.equals(dimId, that.dimId)
                && Objects.equals(dimType, that.dimType)
                && Objects.equals(includeSub, that.includeSub);
    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals reads, replacing the eight-value hash of
        // FieldPermScheme.
        return Objects.hash(getId(), userId, dimId, dimType, includeSub);
    }
}
