/*
 * Organization with its number and name.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * OrgHelper.getAllOrgMap fills one of these from each t_org_org row and keys its map by orgId.
 */
public class Org implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so null until setOrgId is called.
     */
    private Long orgId;
    private String orgNumber;
    private String orgName;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
