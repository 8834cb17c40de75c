/*
 * Stand-in for the host platform's business log types (not part of this module): each type is the
 * name of the log entity it writes to.
 */
package kd.bos.bd.log.enums;

public enum EnumBDLogType {
    PERM("perm_log", "权限日志");

    private final String type;
    private final String descri;

    EnumBDLogType(String type, String descri) {
        this.type = type;
        this.descri = descri;
    }

    public String getDescri() {
        return descri;
    }

    public static EnumBDLogType getEnum(String type) {
        for (EnumBDLogType one : values()) {
            if (one.type.equals(type)) {
                return one;
            }
        }
        return null;
    }

    public static boolean checkLogType(String type) {
        return getEnum(type) != null;
    }

    public static String getDescriByType(String type) {
        EnumBDLogType one = getEnum(type);
        return one == null ? "" : one.descri;
    }
}
