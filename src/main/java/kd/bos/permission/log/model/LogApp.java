/*
 * Application granted to an admin group.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import kd.bos.permission.log.model.common.App;

public class LogApp extends App implements Serializable {
    private static final long serialVersionUID = 1L;

}
