/*
 * User assigned to a business role with the validity period of the assignment.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.Date;
import kd.bos.permission.log.model.common.User;

public class LogUser extends User implements Serializable {
    private static final long serialVersionUID = 1L;

    private Date fstarttime;
    private Date fendtime;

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
