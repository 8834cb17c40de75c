/*
 * Common role assigned to a user on a dimension member (t_perm_userrole row).
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;

public class PermUserRole implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long fuserid;
    private String froleid;
    private Long forgid;
    private String fdimtype;
    private String fisincludesuborg;
    private Date fstarttime;
    private Date fendtime;

    public Long getFuserid() {
        return fuserid;
    }

    public void setFuserid(Long fuserid) {
        this.fuserid = fuserid;
    }

    public String getFroleid() {
        return froleid;
    }

    public void setFroleid(String froleid) {
        this.froleid = froleid;
    }

    public Long getForgid() {
        return forgid;
    }

    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    public String getFdimtype() {
        return fdimtype;
    }

    public void setFdimtype(String fdimtype) {
        this.fdimtype = fdimtype;
    }

    public String getFisincludesuborg() {
        return fisincludesuborg;
    }

    public void setFisincludesuborg(String fisincludesuborg) {
        this.fisincludesuborg = fisincludesuborg;
    }

    public Date getFstarttime() {
        return fstarttime;
    }

    public void setFstarttime(Date fstarttime) {
        this.fstarttime = fstarttime;
    }

    public Date getFendtime() {
        return fendtime;
    }

    public void setFendtime(Date fendtime) {
        this.fendtime = fendtime;
    }
}
