/*
 * What the resolver tests of the balance and ASS packages share: days written as "@yyyy-MM-dd" in
 * a run's input text and read back from millis, running an input of which every event must be
 * acked, and the plan orders and balance details a run cached for a material.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import host.CalcNodeHost;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;

public final class ResolverTestHelper {

    private static final Pattern DAY = Pattern.compile("@(\\d{4}-\\d{2}-\\d{2})");

    private ResolverTestHelper() {
    }

    /** The text with each "@yyyy-MM-dd" replaced by the millis of that day's start. */
    public static String days(String json) {
        Matcher m = DAY.matcher(json);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, String.valueOf(millis(m.group(1))));
        }
        return m.appendTail(sb).toString();
    }

    /** The millis of the start of the day (yyyy-MM-dd). */
    public static long millis(String day) {
        return LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The day (yyyy-MM-dd) of the millis. */
    public static String day(Object millis) {
        return Instant.ofEpochMilli(((Number) millis).longValue()).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    /** Seeds the input and delivers its events; every event must be acked. */
    public static List<CalcNodeHost.Delivery> runAcked(JSONObject input) throws Exception {
        List<CalcNodeHost.Delivery> deliveries = CalcNodeHost.run(input);
        for (CalcNodeHost.Delivery d : deliveries) {
            assertTrue(d.acked, d.event.getEventId());
        }
        return deliveries;
    }

    /** The plan orders cached for the material, in the cache's order. */
    public static List<Map<String, Object>> planOrders(IMRPEnvProvider ctx, String material) {
        List<Map<String, Object>> orders = new ArrayList<>();
        MRPCacheManager.getInst().getPlanOrders(ctx, material).forEachRemaining(orders::add);
        return orders;
    }

    /** The balance details cached for the material, in the cache's order. */
    public static List<Map<String, Object>> details(IMRPEnvProvider ctx, String material) {
        List<Map<String, Object>> details = new ArrayList<>();
        MRPCacheManager.getInst().getMaterialDetails2(ctx, material).forEachRemaining(details::add);
        return details;
    }
}
