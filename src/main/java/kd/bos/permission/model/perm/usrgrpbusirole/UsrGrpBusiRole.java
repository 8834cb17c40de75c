/*
 * Business role assigned to a user group, with its validity period.
 */
package kd.bos.permission.model.perm.usrgrpbusirole;

import java.io.Serializable;
import java.util.Date;
import kd.bos.permission.model.perm.DataChangeType;

/**
 * Serializable bean pairing one user group, and the standard it falls under, with one business
 * role and a validity window.
 */
public class UsrGrpBusiRole extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The only group field the handler diff test sets; the written rows still show group names
     * such as Sales for 31, so userGroupNum and userGroupName may stay null.
     */
    private Long userGroupId;
    private String userGroupNum;
    private String userGroupName;
    /**
     * The standard is carried as an id and a description that are set independently of each other.
     */
    private String usrGrpStdId;
    private String usrGrpStdDesc;
    /**
     * May be left null: in the handler test, an entry with only a group id is still written, with
     * role id 0 and an empty role name.
     */
    private String busiRoleId;
    private String busiRoleNumber;
    private String busiRoleName;
    private Date startTime;
    private Date endTime;

    public Long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }

    public String getUserGroupNum() {
        return userGroupNum;
    }

    public void setUserGroupNum(String userGroupNum) {
        this.userGroupNum = userGroupNum;
    }

    public String getUserGroupName() {
        return userGroupName;
    }

    public void setUserGroupName(String userGroupName) {
        this.userGroupName = userGroupName;
    }

    public String getUsrGrpStdId() {
        return usrGrpStdId;
    }

    public void setUsrGrpStdId(String usrGrpStdId) {
        this.usrGrpStdId = usrGrpStdId;
    }

    public String getUsrGrpStdDesc() {
        return usrGrpStdDesc;
    }

    public void setUsrGrpStdDesc(String usrGrpStdDesc) {
        this.usrGrpStdDesc = usrGrpStdDesc;
    }

    public String getBusiRoleId() {
        return busiRoleId;
    }

    public void setBusiRoleId(String busiRoleId) {
        this.busiRoleId = busiRoleId;
    }

    public String getBusiRoleNumber() {
        return busiRoleNumber;
    }

    public void setBusiRoleNumber(String busiRoleNumber) {
        this.busiRoleNumber = busiRoleNumber;
    }

    public String getBusiRoleName() {
        return busiRoleName;
    }

    public void setBusiRoleName(String busiRoleName) {
        this.busiRoleName = busiRoleName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
