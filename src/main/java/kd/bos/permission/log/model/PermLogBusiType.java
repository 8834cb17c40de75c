/*
 * One row of permlog_busitype: the business type of a permission log, the handler that computes
 * its diff, the form showing its detail, whether the diff is saved directly, and its archive
 * period and retain days.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

/**
 * Serializable carrier for one business-type configuration. It overrides neither equals nor
 * hashCode, so two instances compare equal only when they are the same object, even with identical
 * field values.
 */
public class PermLogBusiType implements Serializable {
    private static final long serialVersionUID = 1L;

    private long fid;
    private String busiType;
    private String busiTypeDesc;
    /**
     * diffHandler and detailForm are plain strings here; this class only stores them and resolves
     * nothing from them.
     */
    private String diffHandler;
    private String detailForm;
    /**
     * directSaveDiff is kept as a String, not a boolean, so callers read its text and decide what
     * it means.
     */
    private String directSaveDiff;
    /**
     * archiveaPeriod and archiveaRetaindays are boxed Integers, so an unset value is null rather
     * than 0, and unboxing it into an int throws NullPointerException.
     */
    private Integer archiveaPeriod;
    private Integer archiveaRetaindays;
    /**
     * modifyTime is held as text, with no date parsing or checking done here.
     */
    private String modifyTime;

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getBusiType() {
        return busiType;
    }

    public void setBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getBusiTypeDesc() {
        return busiTypeDesc;
    }

    public void setBusiTypeDesc(String busiTypeDesc) {
        this.busiTypeDesc = busiTypeDesc;
    }

    public String getDiffHandler() {
        return diffHandler;
    }

    public void setDiffHandler(String diffHandler) {
        this.diffHandler = diffHandler;
    }

    public void setDetailForm(String detailForm) {
        this.detailForm = detailForm;
    }

    public String getDirectSaveDiff() {
        return directSaveDiff;
    }

    public void setDirectSaveDiff(String directSaveDiff) {
        this.directSaveDiff = directSaveDiff;
    }

    public Integer getArchiveaPeriod() {
        return archiveaPeriod;
    }

    public void setArchiveaPeriod(Integer archiveaPeriod) {
        this.archiveaPeriod = archiveaPeriod;
    }

    public Integer getArchiveaRetaindays() {
        return archiveaRetaindays;
    }

    public void setArchiveaRetaindays(Integer archiveaRetaindays) {
        this.archiveaRetaindays = archiveaRetaindays;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }
}
