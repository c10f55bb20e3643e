/*
 * Java serialization of an object into Base64 text, the form kept in text columns such as
 * RequireField.__REPLACE_STRUCT__; SerializationUtils.deSerializeFromBase64 reads it back.
 */
package kd.mmc.mrp.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;

public final class SerializableUtils {

    private SerializableUtils() {
    }

    /**
     * The Base64 text of the object's Java serialized form; null for null. The object and what it
     * holds must be Serializable.
     */
    public static String toSerializedString(Object value) {
        if (value == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("not serializable: " + value.getClass().getName(), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
