/*
 * Stand-in for the host platform's dispatch to other applications' services. None of those
 * applications runs beside this node, so a call reaches only a handler registered for that
 * application, service and method (by the host or a test); any other call throws.
 */
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.exception.KDBizException;

public final class DispatchServiceHelper {

    private static final Map<String, Function<Object[], Object>> HANDLERS = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    public static void register(String appId, String serviceName, String methodName, Function<Object[], Object> handler) {
        HANDLERS.put(appId + '/' + serviceName + '/' + methodName, handler);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Function<Object[], Object> handler = HANDLERS.get(appId + '/' + serviceName + '/' + methodName);
        if (handler == null) {
            throw new KDBizException("service not available: " + appId + '/' + serviceName + '.' + methodName);
        }
        return handler.apply(params);
    }
}
