/*
 * Message size estimates of the permission module.
 */
package kd.bos.permission.cache.util;

import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;

public class PermMessage {

    /**
     * Estimated bytes one list element takes in a message: the largest UTF-8 JSON size of the
     * given sample elements; nulls are skipped and no sample gives 0.
     */
    public static Long getListEleOccupyBytes(Object... samples) {
        long max = 0L;
        for (Object one : samples) {
            if (null != one) {
                max = Math.max(max, JSON.toJSONString(one).getBytes(StandardCharsets.UTF_8).length);
            }
        }
        return max;
    }
}
