/*
 * User in a user group, how the user came in, and the group's standard.
 */
package kd.bos.permission.cache.model.log;

import java.io.Serializable;
import kd.bos.permission.model.perm.DataChangeType;

public class UsrGrpUser extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long usrGrpId;
    private String usrGrpNumber;
    private String usrGrpName;
    private String usrGrpStdId;
    private String usrGrpStdDesc;
    private Long userId;
    private String userNumber;
    private String userName;
    private String userUserName;
    private String phone;
    private String email;
    private String fromType;

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public void setUsrGrpNumber(String usrGrpNumber) {
        this.usrGrpNumber = usrGrpNumber;
    }

    public String getUsrGrpName() {
        return usrGrpName;
    }

    public void setUsrGrpName(String usrGrpName) {
        this.usrGrpName = usrGrpName;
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

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserUserName() {
        return userUserName;
    }

    public void setUserUserName(String userUserName) {
        this.userUserName = userUserName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFromType() {
        return fromType;
    }

    public void setFromType(String fromType) {
        this.fromType = fromType;
    }
}
