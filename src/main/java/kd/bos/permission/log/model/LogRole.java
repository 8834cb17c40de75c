/*
 * Base row of a common role (t_perm_role) as read for the role's log image.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

/**
 * Every column is held as a String except the three user ids, fcreatorid, fmodifierid and
 * fdisablerid, which are primitive longs. There is no equals or hashCode, so two instances are
 * equal only when they are the same object.
 */
public class LogRole implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * fid is a String, matching the String roleId used by LogCommonRole and LogOprExRole.
     */
    private String fid;
    private String fnumber;
    private String fname;
    private String fremark;
    /**
     * fenable and fstatus are kept as raw text. Nothing here maps them to a flag or a description,
     * unlike LogCommonRole, which has a separate enableDesc.
     */
    private String fenable;
    private String fstatus;
    private String ftype;
    private String fissystem;
    /**
     * fmasterid, fgroupid, frolegroupid and fparentroleid are all String ids, and no link between
     * them is checked.
     */
    private String fmasterid;
    private String fgroupid;
    private String frolegroupid;
    private String fparentroleid;
    private String flongnumber;
    private String fbizdomainid;
    private String fdimtypeid;
    /**
     * A primitive long, so an unset creator reads as 0 rather than null, and a caller cannot tell
     * 0 apart from a missing value.
     */
    private long fcreatorid;
    /**
     * The times are Strings, not Date as in LogUser, so they carry whatever text format the setter
     * receives and sort as text.
     */
    private String fcreatetime;
    private long fmodifierid;
    private String fmodifytime;
    /**
     * On a new instance, fdisablerid defaults to 0 and fdisabledate to null until they are set.
     */
    private long fdisablerid;
    private String fdisabledate;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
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

    public String getFremark() {
        return fremark;
    }

    public void setFremark(String fremark) {
        this.fremark = fremark;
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

    public String getFtype() {
        return ftype;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    public String getFissystem() {
        return fissystem;
    }

    public void setFissystem(String fissystem) {
        this.fissystem = fissystem;
    }

    public String getFmasterid() {
        return fmasterid;
    }

    public void setFmasterid(String fmasterid) {
        this.fmasterid = fmasterid;
    }

    public String getFgroupid() {
        return fgroupid;
    }

    public void setFgroupid(String fgroupid) {
        this.fgroupid = fgroupid;
    }

    public String getFrolegroupid() {
        return frolegroupid;
    }

    public void setFrolegroupid(String frolegroupid) {
        this.frolegroupid = frolegroupid;
    }

    public String getFparentroleid() {
        return fparentroleid;
    }

    public void setFparentroleid(String fparentroleid) {
        this.fparentroleid = fparentroleid;
    }

    public String getFlongnumber() {
        return flongnumber;
    }

    public void setFlongnumber(String flongnumber) {
        this.flongnumber = flongnumber;
    }

    public String getFbizdomainid() {
        return fbizdomainid;
    }

    public void setFbizdomainid(String fbizdomainid) {
        this.fbizdomainid = fbizdomainid;
    }

    public String getFdimtypeid() {
        return fdimtypeid;
    }

    public void setFdimtypeid(String fdimtypeid) {
        this.fdimtypeid = fdimtypeid;
    }

    /**
     * Returns 0 when setFcreatorid was never called, as the modifier and disabler getters also do.
     */
    public long getFcreatorid() {
        return fcreatorid;
    }

    /**
     * Accepts any long, including 0 and negatives, with no check.
     */
    public void setFcreatorid(long fcreatorid) {
        this.fcreatorid = fcreatorid;
    }

    public String getFcreatetime() {
        return fcreatetime;
    }

    public void setFcreatetime(String fcreatetime) {
        this.fcreatetime = fcreatetime;
    }

    /**
     * fmodifierid follows the same 0 default as fcreatorid, while fmodifytime stays null until
     * set.
     */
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
