/*
 * Access to the extension plugins that customers install on an extension point. getProxyPlugin
 * gives an object of the extension interface that hands every call to the installed plugins
 * (through the host's PluginProxy), or null when no plugin is installed for the point, so callers
 * can skip the extension.
 */
package kd.mmc.mrp.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import kd.bos.extplugin.PluginProxy;

public final class ExtPluginUtil {

    private ExtPluginUtil() {
    }

    /**
     * The plugins of extPointKey behind the interface cls; defaultPlugin (null for none) when no
     * plugin is installed. A call returns the result of the first plugin.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProxyPlugin(T defaultPlugin, Class<T> cls, String extPointKey, Object filter) {
        PluginProxy<T> pluginProxy = PluginProxy.create(defaultPlugin, cls, extPointKey, filter);
        // With no plugin installed the proxy calls the default, which is not a plugin.
        List<Boolean> installed = pluginProxy.callReplaceIfPresent(p -> p != null && p != defaultPlugin);
        if (!installed.contains(Boolean.TRUE)) {
            return defaultPlugin;
        }
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] {cls}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return invokeObjectMethod(proxy, method, args, extPointKey);
            }
            List<Object> results = pluginProxy.callReplaceIfPresent(p -> invoke(p, method, args));
            return results.isEmpty() ? null : results.get(0);
        });
    }

    private static Object invoke(Object plugin, Method method, Object[] args) {
        try {
            return method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invokeObjectMethod(Object proxy, Method method, Object[] args, String extPointKey) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return "ExtPlugin[" + extPointKey + "]";
        }
    }
}
