/*
 * Sizes shared by the permission helpers.
 */
package kd.bos.permission.cache.constant;

public class PermHelperConst {
    /** Upper bound on the ids put into one query or one unit of work. */
    public static final int CONST_10000 = 10000;
    /** Rows inserted per batch. */
    public static final int SQL_INSERT_BATCH_NUM_5000 = 5000;
}
