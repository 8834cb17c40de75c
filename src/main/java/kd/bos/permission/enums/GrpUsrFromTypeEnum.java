/*
 * How a user came into a user group; getDesc gives the text for a stored value, or null for an
 * unknown one.
 */
package kd.bos.permission.enums;

import kd.bos.dataentity.resource.ResManager;

public enum GrpUsrFromTypeEnum {
    MANUAL("1", "手工添加"),
    RULE("2", "规则生成");

    private final String value;
    private final String desc;

    GrpUsrFromTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public static String getDesc(String value) {
        for (GrpUsrFromTypeEnum one : values()) {
            if (one.value.equals(value)) {
                return ResManager.loadKDString(one.desc, "GrpUsrFromTypeEnum_" + value, "bos-permission-log");
            }
        }
        return null;
    }
}
