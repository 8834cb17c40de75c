/*
 * Image of a business role: base row, common roles, granted and forbidden function permissions,
 * organization range, and the users the change affects.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.permission.cache.model.User;

public class LogBusiRoleSave implements Serializable {
    private static final long serialVersionUID = 1L;

    private LogBizRole baseInfo;
    private List<LogCommonRole> commonRoleList = new ArrayList<>();
    private List<LogPermBc> bcList = new ArrayList<>();
    private List<LogPermDis> forbidList = new ArrayList<>();
    private List<LogDimRange> orgRangeList = new ArrayList<>();
    private List<User> affectUserList = new ArrayList<>();

    public LogBusiRoleSave() {
    }

    public LogBusiRoleSave(LogBizRole baseInfo, List<LogCommonRole> commonRoleList, List<LogPermBc> bcList, List<LogPermDis> forbidList, List<LogDimRange> orgRangeList) {
        this.baseInfo = baseInfo;
        this.commonRoleList = commonRoleList;
        this.bcList = bcList;
        this.forbidList = forbidList;
        this.orgRangeList = orgRangeList;
    }

    public LogBizRole getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(LogBizRole baseInfo) {
        this.baseInfo = baseInfo;
    }

    public List<LogCommonRole> getCommonRoleList() {
        return commonRoleList;
    }

    public void setCommonRoleList(List<LogCommonRole> commonRoleList) {
        this.commonRoleList = commonRoleList;
    }

    public List<LogPermBc> getBcList() {
        return bcList;
    }

    public void setBcList(List<LogPermBc> bcList) {
        this.bcList = bcList;
    }

    public List<LogPermDis> getForbidList() {
        return forbidList;
    }

    public void setForbidList(List<LogPermDis> forbidList) {
        this.forbidList = forbidList;
    }

    public List<LogDimRange> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<LogDimRange> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public List<User> getAffectUserList() {
        return affectUserList;
    }

    public void setAffectUserList(List<User> affectUserList) {
        this.affectUserList = affectUserList;
    }
}
