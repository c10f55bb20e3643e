/*
 * The object store of one MRP run on the host's distributed cache. Every key is scoped to the run's
 * context id, so each calculation run reads and writes its own entries, and every node of the run
 * sees the same ones. Values are Java objects (sets, maps, lists of serializable structs); they are
 * kept as Base64 text of their Java serialization, so a value read back has the types it was
 * written with. Plain keys hold one object, map keys hold field -> object pairs.
 */
package kd.mmc.mrp.framework.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.mmc.mrp.common.util.SerializableUtils;

public class MRPRedisStore {
    private final String mrpContextId;
    private final DistributeSessionlessCache cache;

    MRPRedisStore(String mrpContextId, DistributeSessionlessCache cache) {
        this.mrpContextId = mrpContextId;
        this.cache = cache;
    }

    private String key(String key) {
        return "dstore:" + mrpContextId + ':' + key;
    }

    /** The object under key, or null. */
    public Object get(String key) {
        return SerializationUtils.deSerializeFromBase64((String) cache.get(key(key)));
    }

    /** Stores value under key; a null value removes the key. */
    public void set(String key, Object value) {
        if (value == null) {
            cache.remove(key(key));
        } else {
            cache.put(key(key), SerializableUtils.toSerializedString(value));
        }
    }

    /** One field of the map under mapKey, or null. */
    public Object mapGet(String mapKey, String field) {
        return SerializationUtils.deSerializeFromBase64(cache.get(key(mapKey), field));
    }

    /** The fields of the map under mapKey that are present, with their values. */
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> mapMGet(String mapKey, String[] fields) {
        Map<String, T> result = new HashMap<>(fields.length);
        for (String field : fields) {
            String value = cache.get(key(mapKey), field);
            if (value != null) {
                result.put(field, (T) SerializationUtils.deSerializeFromBase64(value));
            }
        }
        return result;
    }

    public void mapSet(String mapKey, String field, Object value) {
        cache.put(key(mapKey), field, SerializableUtils.toSerializedString(value));
    }

    /** Puts every pair of values into the map under mapKey; fields not named keep their values. */
    public void mapMSet(String mapKey, Map<String, ?> values) {
        Map<String, String> encoded = new HashMap<>(values.size());
        for (Map.Entry<String, ?> e : values.entrySet()) {
            encoded.put(e.getKey(), SerializableUtils.toSerializedString(e.getValue()));
        }
        cache.put(key(mapKey), encoded);
    }
}
