/*
 * Image of the business roles assigned to a user, and the users the change affects.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.permission.cache.model.User;

public class LogUserAsignBusiRole implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * busiRoleList starts empty, but the one-argument constructor replaces it. affectUserList
     * always starts empty.
     */
    private List<LogBusiRole> busiRoleList = new ArrayList<>();
    /**
     * Holds kd.bos.permission.cache.model.User, not the log.model.common.User that LogUser
     * extends.
     */
    private List<User> affectUserList = new ArrayList<>();

    public LogUserAsignBusiRole() {
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show here. Passing
     * null leaves busiRoleList null.
     */
    public LogUserAsignBusiRole(List<LogBusiRole> busiRoleList) {
        this.busiRoleList = busiRoleList;
    }

    public List<LogBusiRole> getBusiRoleList() {
        return busiRoleList;
    }

    public void setBusiRoleList(List<LogBusiRole> busiRoleList) {
        this.busiRoleList = busiRoleList;
    }

    public List<User> getAffectUserList() {
        return affectUserList;
    }

    public void setAffectUserList(List<User> affectUserList) {
        this.affectUserList = affectUserList;
    }
}
