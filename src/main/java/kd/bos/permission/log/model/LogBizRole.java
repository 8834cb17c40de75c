/*
 * Base row of a business role (t_perm_bizrole) as read for the role's log image.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

public class LogBizRole implements Serializable {
    private static final long serialVersionUID = 1L;

    private long fid;
    private String fnumber;
    private String fname;
    private String fdescription;
    private String fenable;
    private String fstatus;
    private String fusertype;
    private long fmasterid;
    private long fcreatorid;
    private String fcreatetime;
    private long fmodifierid;
    private String fmodifytime;
    private long fdisablerid;
    private String fdisabledate;

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getFdescription() {
        return fdescription;
    }

    public void setFdescription(String fdescription) {
        this.fdescription = fdescription;
    }

    public String getFenable() {
        return fenable;
    }

    public void setFenable(String fenable) {
        this.fenable = fenable;
    }

    public String getFstatus() {
        return fstatus;
    }

    public void setFstatus(String fstatus) {
        this.fstatus = fstatus;
    }

    public String getFusertype() {
        return fusertype;
    }

    public void setFusertype(String fusertype) {
        this.fusertype = fusertype;
    }

    public long getFmasterid() {
        return fmasterid;
    }

    public void setFmasterid(long fmasterid) {
        this.fmasterid = fmasterid;
    }

    public long getFcreatorid() {
        return fcreatorid;
    }

    public void setFcreatorid(long fcreatorid) {
        this.fcreatorid = fcreatorid;
    }

    public String getFcreatetime() {
        return fcreatetime;
    }

    public void setFcreatetime(String fcreatetime) {
        this.fcreatetime = fcreatetime;
    }

    public long getFmodifierid() {
        return fmodifierid;
    }

    public void setFmodifierid(long fmodifierid) {
        this.fmodifierid = fmodifierid;
    }

    public String getFmodifytime() {
        return fmodifytime;
    }

    public void setFmodifytime(String fmodifytime) {
        this.fmodifytime = fmodifytime;
    }

    public long getFdisablerid() {
        return fdisablerid;
    }

    public void setFdisablerid(long fdisablerid) {
        this.fdisablerid = fdisablerid;
    }

    public String getFdisabledate() {
        return fdisabledate;
    }

    public void setFdisabledate(String fdisabledate) {
        this.fdisabledate = fdisabledate;
    }
}
