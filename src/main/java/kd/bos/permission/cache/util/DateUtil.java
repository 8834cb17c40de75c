/*
 * Date helpers of the permission module.
 */
package kd.bos.permission.cache.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * Parses the text with the pattern; text that does not match gives an IllegalArgumentException.
     */
    public static Date toDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
