/*
 * Small tests on values read from data objects and table rows.
 */
package kd.mmc.mrp.common.util;

public final class DynamicObjDataUtil {

    private DynamicObjDataUtil() {
    }

    /**
     * True for an id text that holds no id: null, blank, "null" or "0".
     */
    public static boolean isNullStringOr0Long(String value) {
        if (value == null) {
            return true;
        }
        String v = value.trim();
        return v.isEmpty() || "null".equalsIgnoreCase(v) || "0".equals(v);
    }
}
