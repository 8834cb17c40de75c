/*
 * Target user of a permission copy, as logged in the copy's after image.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import kd.bos.permission.log.model.common.User;

public class LogCopyTarUser extends User implements Serializable {
    private static final long serialVersionUID = 1L;

}
