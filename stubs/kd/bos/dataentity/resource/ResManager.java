/*
 * Stand-in for the host platform's resource manager (not part of this module): returns the given
 * text, with any {0}-style arguments filled in.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
