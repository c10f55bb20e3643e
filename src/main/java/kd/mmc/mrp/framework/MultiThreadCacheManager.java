/*
 * Values handed between the steps of one resolver run on the same thread (设置多线程之间缓存数据):
 * each thread has its own map, so events resolved at the same time on other threads never see
 * them.
 */
package kd.mmc.mrp.framework;

import java.util.EnumMap;
import java.util.Map;

import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MultiThreadCacheManager {
    private static final ThreadLocal<Map<MultiThreadCacheKey, Object>> DATAS =
            ThreadLocal.withInitial(() -> new EnumMap<>(MultiThreadCacheKey.class));

    private MultiThreadCacheManager() {
    }

    public static Object getCacheData(MultiThreadCacheKey key) {
        return DATAS.get().get(key);
    }

    public static void setCacheData(MultiThreadCacheKey key, Object value) {
        DATAS.get().put(key, value);
    }
}
