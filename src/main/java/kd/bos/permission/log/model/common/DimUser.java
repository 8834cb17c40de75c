/*
 * User assigned on a dimension member; equality adds the user id to Dim's.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identity is Dim's dimId, includesuborg and dimType plus userId. trueName, userNumber, userName,
 * phone and email are ignored, so the same user on the same dimension member counts as one entry
 * however those details differ.
 */
public class DimUser extends Dim implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long userId;
    private String trueName;
    private String userNumber;
    private String userName;
    private String phone;
    private String email;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }
        DimUser that = (DimUser) o;
        // Only userId is compared here because super.equals has already matched the dimension
        // fields; a null userId matches only another null userId.
        return Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        // Combines Dim's hash with userId, so changing any of the four identity fields while the
        // object is a hash key leaves it unreachable.
        return Objects.hash(super.hashCode(), userId);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
