/*
 * Orders the sub-entries of a material detail entry as a tree, parents before their children, by
 * their level path clevel ("1", "1.1", "1.1.2", "1.2", "2", ...): paths are compared part by part
 * as numbers, and a path comes before its extensions. Rows with equal paths keep their order.
 */
package kd.mmc.mrp.utils;

import java.math.BigInteger;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

public final class ASSSubEntrySortUtil {

    private ASSSubEntrySortUtil() {
    }

    public static void sort(List<JSONObject> subEntries) {
        if (subEntries == null || subEntries.size() < 2) {
            return;
        }
        // List.sort is stable.
        subEntries.sort((a, b) -> compareLevel(a.getString("clevel"), b.getString("clevel")));
    }

    private static int compareLevel(String l1, String l2) {
        String[] p1 = parts(l1);
        String[] p2 = parts(l2);
        int n = Math.min(p1.length, p2.length);
        for (int i = 0; i < n; i++) {
            int c = comparePart(p1[i], p2[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(p1.length, p2.length);
    }

    private static String[] parts(String level) {
        if (level == null || level.trim().isEmpty()) {
            return new String[0];
        }
        return level.trim().split("[^0-9A-Za-z]+");
    }

    private static int comparePart(String a, String b) {
        boolean numA = a.matches("\\d+");
        boolean numB = b.matches("\\d+");
        if (numA && numB) {
            return new BigInteger(a).compareTo(new BigInteger(b));
        }
        return a.compareTo(b);
    }
}
