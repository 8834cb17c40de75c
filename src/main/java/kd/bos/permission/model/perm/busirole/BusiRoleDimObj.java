/*
 * Dimension member in a business role's range.
 */
package kd.bos.permission.model.perm.busirole;

import java.io.Serializable;

/**
 * A dimension member in a business role's range. It declares no equals, so duplicate members are
 * not merged.
 */
public class BusiRoleDimObj implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long busiRoleId;
    private Long dimId;
    /**
     * dimTypeSmall is a String naming the dimension type.
     */
    private String dimTypeSmall;
    /**
     * This is a boxed Boolean and starts null. Unboxing it in a condition without a null check
     * throws NullPointerException.
     */
    private Boolean includeSub;

    public Long getBusiRoleId() {
        return busiRoleId;
    }

    public void setBusiRoleId(Long busiRoleId) {
        this.busiRoleId = busiRoleId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimTypeSmall() {
        return dimTypeSmall;
    }

    public void setDimTypeSmall(String dimTypeSmall) {
        this.dimTypeSmall = dimTypeSmall;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }
}
