/*
 * Stand-in for the host platform's dispatch to other applications' services. None of those
 * applications runs beside this node, so every call fails as a call to an unavailable service does.
 */
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        throw new KDBizException("service not available: " + appId + '/' + serviceName + '.' + methodName);
    }
}
