/*
 * Control mode of a field permission; getDesc gives the text for a stored mode value, or "" for
 * an unknown one.
 */
package kd.bos.permission.enums;

import kd.bos.dataentity.resource.ResManager;

public enum EnumsFieldPermCtrlMode {
    NOT_VISIBLE("1", "不可见"),
    NOT_EDITABLE("2", "不可编辑"),
    NOT_EXPORT("3", "不可导出");

    private final String value;
    private final String desc;

    EnumsFieldPermCtrlMode(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public static String getDesc(String value) {
        for (EnumsFieldPermCtrlMode one : values()) {
            if (one.value.equals(value)) {
                return ResManager.loadKDString(one.desc, "EnumsFieldPermCtrlMode_" + value, "bos-permission-log");
            }
        }
        return "";
    }
}
