/*
 * Stand-in for the host platform's logger (not part of this module): "{}" placeholders are filled
 * from the arguments, and a trailing Throwable is logged with its stack.
 */
package kd.bos.logging;

public interface Log {
    void debug(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);
}
