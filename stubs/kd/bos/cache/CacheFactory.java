/*
 * Stands in for the host platform's cache factory. Every named region of the distributed cache is
 * kept in memory and shared by the whole JVM, so all nodes of a run that live in this process see
 * the same entries.
 */
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final ConcurrentMap<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }
}
