/*
 * Field permission of a common role.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import kd.bos.permission.log.model.common.EntityField;

public class LogFieldPerm extends EntityField implements Serializable {
    private static final long serialVersionUID = 1L;

}
