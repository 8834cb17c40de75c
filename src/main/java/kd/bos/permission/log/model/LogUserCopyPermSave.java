/*
 * Image of a permission copy: its target users, and the users the change affects.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.permission.cache.model.User;

/**
 * Carries both sides of a permission copy: the copy targets as LogCopyTarUser entries and the
 * affected users as cache-model User objects. It has no equals or hashCode of its own.
 */
public class LogUserCopyPermSave implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<LogCopyTarUser> tarUserList = new ArrayList<>();
    /**
     * Both lists start empty, but the one-argument constructor replaces only tarUserList, so
     * affectUserList stays empty until setAffectUserList is called.
     */
    private List<User> affectUserList = new ArrayList<>();

    public LogUserCopyPermSave() {
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through getTarUserList.
     */
    public LogUserCopyPermSave(List<LogCopyTarUser> tarUserList) {
        this.tarUserList = tarUserList;
    }

    public List<LogCopyTarUser> getTarUserList() {
        return tarUserList;
    }

    public void setTarUserList(List<LogCopyTarUser> tarUserList) {
        this.tarUserList = tarUserList;
    }

    public List<User> getAffectUserList() {
        return affectUserList;
    }

    public void setAffectUserList(List<User> affectUserList) {
        this.affectUserList = affectUserList;
    }
}
