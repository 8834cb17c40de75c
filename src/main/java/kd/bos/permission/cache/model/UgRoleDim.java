/*
 * Common role assigned to a user group on a dimension member, with its validity period.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;
import kd.bos.permission.model.perm.DataChangeType;

public class UgRoleDim extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long usrGrpId;
    private String usrGrpNumber;
    private String usrGrpName;
    private String roleId;
    private String roleNumber;
    private String roleName;
    private Long dimId;
    private String dimNumber;
    private String dimName;
    private String dimType;
    private String dimTypeDesc;
    private String includeSub;
    private String includeSubDesc;
    private Date starttime;
    private Date endtime;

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

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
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

    public String getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(String includeSub) {
        this.includeSub = includeSub;
    }

    public String getIncludeSubDesc() {
        return includeSubDesc;
    }

    public void setIncludeSubDesc(String includeSubDesc) {
        this.includeSubDesc = includeSubDesc;
    }

    public Date getStarttime() {
        return starttime;
    }

    public void setStarttime(Date starttime) {
        this.starttime = starttime;
    }

    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }
}
