/*
 * Enabled state of a role, with the text shown for it in the log.
 */
package kd.bos.permission.enums;

import kd.bos.dataentity.resource.ResManager;

public enum EnumsEnable {
    ENABLE("1", "启用"),
    DISABLE("0", "禁用");

    private final String value;
    private final String desc;

    EnumsEnable(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "EnumsEnable_" + value, "bos-permission-log");
    }
}
