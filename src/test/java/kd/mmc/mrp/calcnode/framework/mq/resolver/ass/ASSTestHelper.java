/*
 * What the ASS tests share: decoding the shortage detail's day series, and reading the report rows'
 * JSON cells and series text.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

final class ASSTestHelper {

    private ASSTestHelper() {
    }

    /** The values of a day series column of the shortage detail (a count, then per value a null flag and the value). */
    static double[] doubles(Object bytes) {
        ByteBuffer buffer = ByteBuffer.wrap((byte[]) bytes);
        double[] values = new double[buffer.getInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = buffer.get() == 0 ? 0d : buffer.getDouble();
        }
        return values;
    }

    /** The first cells of a JSON list column. */
    static void assertCells(Map<String, Object> row, String column, String... expected) {
        List<String> cells = JSON.parseArray((String) row.get(column), String.class);
        assertEquals(Arrays.asList(expected), cells.subList(0, expected.length), column);
    }

    /** Series text with whole quantities written without a decimal point. */
    static String plain(Object series) {
        return String.valueOf(series).replaceAll("\\.0(?=[,\\]])", "");
    }
}
