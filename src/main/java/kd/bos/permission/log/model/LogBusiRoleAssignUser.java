/*
 * Image of a business role's assigned users, and the users the change affects.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.permission.cache.model.User;

public class LogBusiRoleAssignUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private String roleNumber;
    private String roleName;
    private List<LogUser> userList = new ArrayList<>();
    private List<User> affectUserList = new ArrayList<>();

    public LogBusiRoleAssignUser() {
    }

    public LogBusiRoleAssignUser(String roleNumber, String roleName, List<LogUser> userList) {
        this.roleNumber = roleNumber;
        this.roleName = roleName;
        this.userList = userList;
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

    public List<LogUser> getUserList() {
        return userList;
    }

    public void setUserList(List<LogUser> userList) {
        this.userList = userList;
    }

    public List<User> getAffectUserList() {
        return affectUserList;
    }

    public void setAffectUserList(List<User> affectUserList) {
        this.affectUserList = affectUserList;
    }
}
