/*
 * Stands in for the host platform's distributed cache region: string values under a key, and
 * hashes (a key holding field -> value pairs), kept in memory. A key names either a value or a
 * hash; remove drops both.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DistributeSessionlessCache {
    private final ConcurrentMap<String, String> values = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, ConcurrentMap<String, String>> hashes = new ConcurrentHashMap<>();

    /** The string value under key, or null. */
    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        values.remove(key);
        hashes.remove(key);
    }

    /** One field of the hash under type, or null. */
    public String get(String type, String field) {
        Map<String, String> hash = hashes.get(type);
        return hash == null ? null : hash.get(field);
    }

    /** A copy of every field of the hash under type; empty when there is none. */
    public Map<String, String> getAll(String type) {
        Map<String, String> hash = hashes.get(type);
        return hash == null ? new HashMap<>(0) : new HashMap<>(hash);
    }

    public void put(String type, String field, String value) {
        ConcurrentMap<String, String> hash = hashes.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
        if (value == null) {
            hash.remove(field);
        } else {
            hash.put(field, value);
        }
    }

    public void put(String type, Map<String, String> fields) {
        for (Map.Entry<String, String> e : fields.entrySet()) {
            put(type, e.getKey(), e.getValue());
        }
    }
}
