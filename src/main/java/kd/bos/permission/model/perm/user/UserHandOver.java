/*
 * Permission hand-over from one user to another.
 */
package kd.bos.permission.model.perm.user;

import java.io.Serializable;
import kd.bos.permission.enums.EnumsDataChangeType;

/**
 * Serializable bean naming a hand-over's source user and receiving user, each by id and number,
 * with a change type. The setters do no checks, so any field may stay null.
 */
public class UserHandOver implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long that is null until set; the number fields beside each id are carried separately
     * and never derived from it.
     */
    private Long fromUserId;
    private String fromUserNum;
    private Long toUserId;
    private String toUserNum;
    /**
     * In the hand-over diff test, each entry's type ends up in its detail row as the enum's
     * getType() text, with ADD and DEL entries kept as separate rows.
     */
    private EnumsDataChangeType enumsDataChangeType;

    public Long getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserNum() {
        return fromUserNum;
    }

    public void setFromUserNum(String fromUserNum) {
        this.fromUserNum = fromUserNum;
    }

    public Long getToUserId() {
        return toUserId;
    }

    public void setToUserId(Long toUserId) {
        this.toUserId = toUserId;
    }

    public String getToUserNum() {
        return toUserNum;
    }

    public void setToUserNum(String toUserNum) {
        this.toUserNum = toUserNum;
    }

    public EnumsDataChangeType getEnumsDataChangeType() {
        return enumsDataChangeType;
    }

    public void setEnumsDataChangeType(EnumsDataChangeType enumsDataChangeType) {
        this.enumsDataChangeType = enumsDataChangeType;
    }
}
