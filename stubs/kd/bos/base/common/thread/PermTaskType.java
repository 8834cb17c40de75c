/*
 * Stand-in for the host platform's permission task kinds (not part of this module).
 */
package kd.bos.base.common.thread;

public enum PermTaskType {
    PERM_LOGQUERYHELPER,
    PERM_PERMDIRECTLOGHELPER
}
