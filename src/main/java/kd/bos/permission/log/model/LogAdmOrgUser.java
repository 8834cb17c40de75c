/*
 * User added to an administrative organization of an admin group, as logged in the group's permission image.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import kd.bos.permission.log.model.common.User;

public class LogAdmOrgUser extends User implements Serializable {
    private static final long serialVersionUID = 1L;

}
