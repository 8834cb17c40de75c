/*
 * Before or after image of an operation rule: its base information, directors, excepted users,
 * user groups and roles, and the users the change affects.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.permission.cache.model.User;

/**
 * The affected users are kd.bos.permission.cache.model.User, a different type from the
 * kd.bos.permission.log.model.common.User that log classes such as LogUser extend.
 */
public class LogOprEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until setBaseInfo is called. Unlike the lists it has no default, so readers must handle
     * missing base information.
     */
    private LogOprInfo baseInfo;
    /**
     * Each list starts empty, so the getters on a new event return non-null lists. The setters
     * replace the list and accept null.
     */
    private List<LogOprDirector> directorList = new ArrayList<>();
    private List<LogOprExUsr> exusrList = new ArrayList<>();
    private List<LogOprExUsrGrp> exusrgrpList = new ArrayList<>();
    private List<LogOprExRole> exroleList = new ArrayList<>();
    private List<User> affectUserList = new ArrayList<>();

    public LogOprInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(LogOprInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    /**
     * Returns the held list itself, so adding directors to it changes this event. The same holds
     * for every list getter here.
     */
    public List<LogOprDirector> getDirectorList() {
        return directorList;
    }

    public void setDirectorList(List<LogOprDirector> directorList) {
        this.directorList = directorList;
    }

    public List<LogOprExUsr> getExusrList() {
        return exusrList;
    }

    public void setExusrList(List<LogOprExUsr> exusrList) {
        this.exusrList = exusrList;
    }

    public List<LogOprExUsrGrp> getExusrgrpList() {
        return exusrgrpList;
    }

    public void setExusrgrpList(List<LogOprExUsrGrp> exusrgrpList) {
        this.exusrgrpList = exusrgrpList;
    }

    public List<LogOprExRole> getExroleList() {
        return exroleList;
    }

    public void setExroleList(List<LogOprExRole> exroleList) {
        this.exroleList = exroleList;
    }

    public List<User> getAffectUserList() {
        return affectUserList;
    }

    public void setAffectUserList(List<User> affectUserList) {
        this.affectUserList = affectUserList;
    }
}
