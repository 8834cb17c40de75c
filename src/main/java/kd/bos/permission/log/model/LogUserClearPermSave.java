/*
 * Image of a permission clear: the users the change affects.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.permission.cache.model.User;

/**
 * Serializable holder of the users affected by a permission clear; its User is the cache-model
 * type from kd.bos.permission.cache.model, not the log-model common User.
 */
public class LogUserClearPermSave implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so a new instance returns an empty list rather than null until a
     * setter replaces it.
     */
    private List<User> affectUserList = new ArrayList<>();

    public List<User> getAffectUserList() {
        return affectUserList;
    }

    /**
     * Stores the given reference as is, so passing null makes getAffectUserList return null and
     * later changes to the caller's list show through the getter.
     */
    public void setAffectUserList(List<User> affectUserList) {
        this.affectUserList = affectUserList;
    }
}
