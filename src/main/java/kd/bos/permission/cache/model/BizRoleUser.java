/*
 * User assigned to a business role, with its validity period.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds one user's assignment to a business role, with the dates that bound it.
 */
public class BizRoleUser implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Ids are boxed Longs, so an unset role or user is null, not zero.
     */
    private Long fbizroleid;
    private Long fuserid;
    /**
     * The getters return the stored Date objects themselves, not copies, so changing a returned
     * Date changes this object too.
     */
    private Date fstarttime;
    private Date fendtime;

    public Long getFbizroleid() {
        return fbizroleid;
    }

    public void setFbizroleid(Long fbizroleid) {
        this.fbizroleid = fbizroleid;
    }

    public Long getFuserid() {
        return fuserid;
    }

    public void setFuserid(Long fuserid) {
        this.fuserid = fuserid;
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
