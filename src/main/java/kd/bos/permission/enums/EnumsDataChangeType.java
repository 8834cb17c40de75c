/*
 * Kind of change a permission log detail row records; getType is the code stored in the
 * fdatachange_type column.
 */
package kd.bos.permission.enums;

public enum EnumsDataChangeType {
    ADD(1),
    DEL(2),
    UPDATE(3);

    private final int type;

    EnumsDataChangeType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
