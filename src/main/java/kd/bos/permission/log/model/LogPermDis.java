/*
 * Function permission item forbidden to a business role.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import kd.bos.permission.log.model.common.PermItem;

public class LogPermDis extends PermItem implements Serializable {
    private static final long serialVersionUID = 1L;

}
