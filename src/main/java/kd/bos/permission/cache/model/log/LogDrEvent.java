/*
 * Before or after image of a data rule: its base information and the users the change affects.
 */
package kd.bos.permission.cache.model.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.perm.LogDrInfo;

public class LogDrEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private LogDrInfo baseInfo;
    private List<User> affectUserList = new ArrayList<>();

    public LogDrInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(LogDrInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public List<User> getAffectUserList() {
        return affectUserList;
    }

    public void setAffectUserList(List<User> affectUserList) {
        this.affectUserList = affectUserList;
    }
}
