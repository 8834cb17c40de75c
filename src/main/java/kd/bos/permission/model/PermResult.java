/*
 * Result of a permission call such as an IPermExt notification.
 */
package kd.bos.permission.model;

import java.io.Serializable;

public class PermResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private String msg;

    public PermResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public static PermResult ok() {
        return new PermResult(true, "");
    }
}
