/*
 * Stand-in for the host platform's time service (not part of this module): the server's clock.
 */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
