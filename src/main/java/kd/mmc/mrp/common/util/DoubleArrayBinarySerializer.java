/*
 * Compact binary form of a series of per-day values (quantities, or dates as epoch millis) for
 * the ASS shortage detail columns. Layout: the value count (4 bytes), then for each value one tag
 * byte, 0 for a zero value or 1 followed by the 8-byte double; long runs of empty days cost one
 * byte each.
 */
package kd.mmc.mrp.common.util;

import java.nio.ByteBuffer;

public final class DoubleArrayBinarySerializer {

    private DoubleArrayBinarySerializer() {
    }

    public static byte[] serialize(double[] values) {
        if (values == null) {
            values = new double[0];
        }
        int size = 4;
        for (double v : values) {
            size += v == 0d ? 1 : 9;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.putInt(values.length);
        for (double v : values) {
            if (v == 0d) {
                buffer.put((byte) 0);
            } else {
                buffer.put((byte) 1);
                buffer.putDouble(v);
            }
        }
        return buffer.array();
    }
}
