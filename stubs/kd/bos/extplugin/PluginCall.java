/*
 * Stand-in for the host platform's plugin call (not part of this module).
 */
package kd.bos.extplugin;

@FunctionalInterface
public interface PluginCall<T, R> {
    R call(T plugin);
}
