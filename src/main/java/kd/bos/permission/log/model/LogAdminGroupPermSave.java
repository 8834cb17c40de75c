/*
 * Image of an admin group's permissions: function permissions, business units, administrative
 * organizations and their added users, applications, and the users the change affects.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.permission.cache.model.User;

public class LogAdminGroupPermSave implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<LogFuncPerm> funcPermList = new ArrayList<>();
    private List<LogBusiUnit> busiUnitList = new ArrayList<>();
    private List<LogAdmOrg> admOrgList = new ArrayList<>();
    private List<LogAdmOrgUser> admOrgUserList = new ArrayList<>();
    private List<LogApp> appList = new ArrayList<>();
    private List<User> affectUserList = new ArrayList<>();

    public LogAdminGroupPermSave() {
    }

    public LogAdminGroupPermSave(List<LogFuncPerm> funcPermList, List<LogBusiUnit> busiUnitList, List<LogAdmOrg> admOrgList, List<LogAdmOrgUser> admOrgUserList, List<LogApp> appList) {
        this.funcPermList = funcPermList;
        this.busiUnitList = busiUnitList;
        this.admOrgList = admOrgList;
        this.admOrgUserList = admOrgUserList;
        this.appList = appList;
    }

    public List<LogFuncPerm> getFuncPermList() {
        return funcPermList;
    }

    public void setFuncPermList(List<LogFuncPerm> funcPermList) {
        this.funcPermList = funcPermList;
    }

    public List<LogBusiUnit> getBusiUnitList() {
        return busiUnitList;
    }

    public void setBusiUnitList(List<LogBusiUnit> busiUnitList) {
        this.busiUnitList = busiUnitList;
    }

    public List<LogAdmOrg> getAdmOrgList() {
        return admOrgList;
    }

    public void setAdmOrgList(List<LogAdmOrg> admOrgList) {
        this.admOrgList = admOrgList;
    }

    public List<LogAdmOrgUser> getAdmOrgUserList() {
        return admOrgUserList;
    }

    public void setAdmOrgUserList(List<LogAdmOrgUser> admOrgUserList) {
        this.admOrgUserList = admOrgUserList;
    }

    public List<LogApp> getAppList() {
        return appList;
    }

    public void setAppList(List<LogApp> appList) {
        this.appList = appList;
    }

    public List<User> getAffectUserList() {
        return affectUserList;
    }

    public void setAffectUserList(List<User> affectUserList) {
        this.affectUserList = affectUserList;
    }
}
