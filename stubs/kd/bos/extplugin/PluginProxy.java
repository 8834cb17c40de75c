/*
 * Stand-in for the host platform's extension plugin proxy (not part of this module): finds the
 * implementations of the plugin type with java.util.ServiceLoader and calls each of them.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PluginProxy<T> {

    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(type);
    }

    public <R> List<R> callReplaceIfPresent(PluginCall<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : ServiceLoader.load(type)) {
            results.add(call.call(plugin));
        }
        return results;
    }
}
