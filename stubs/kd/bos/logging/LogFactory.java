/*
 * Stand-in for the host platform's log factory (not part of this module): loggers over
 * java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            @Override
            public void debug(String msg, Object... args) {
                log(Level.FINE, msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                log(Level.WARNING, msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                log(Level.SEVERE, msg, args);
            }

            private void log(Level level, String msg, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                int from = 0;
                int arg = 0;
                for (int at = msg.indexOf("{}"); at >= 0 && arg < args.length; at = msg.indexOf("{}", from)) {
                    sb.append(msg, from, at).append(args[arg++]);
                    from = at + 2;
                }
                sb.append(msg.substring(from));
                Object last = args.length > 0 ? args[args.length - 1] : null;
                logger.log(level, sb.toString(), last instanceof Throwable ? (Throwable) last : null);
            }
        };
    }
}
