/*
 * Stand-in for the host platform's extension-plugin proxy. It would call the plugins installed for
 * an extension point; no plugin is ever installed here, so every call goes to the default
 * implementation the caller supplies.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class PluginProxy<T> {
    private final T defaultImpl;

    private PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> cls, String extPoint, Object filter) {
        return new PluginProxy<>(defaultImpl);
    }

    /**
     * Calls fn on every installed plugin, or on the default implementation when none is installed,
     * and returns the results in order.
     */
    public <R> List<R> callReplaceIfPresent(Function<T, R> fn) {
        List<R> results = new ArrayList<>(1);
        results.add(fn.apply(defaultImpl));
        return results;
    }
}
