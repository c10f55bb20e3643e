/*
 * What the balance tests share: the balance event names, quantity and plan-order checks, and the
 * pieces of a run's input text ("$" standing for the run's id prefix P, "@yyyy-MM-dd" for a day's
 * millis) with the merging of a test's extra input into a run's base input.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.days;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;

final class BalanceTestHelper {

    static final String J01 = "MRPDataBalanceEvent";
    static final String J02 = "MRPDataBalanceNewEvent";

    private BalanceTestHelper() {
    }

    static void assertQty(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), String.valueOf(actual));
    }

    /** The one plan order cached for the material. */
    static Map<String, Object> onlyPlanOrder(IMRPEnvProvider ctx, String materialId) {
        Iterator<Map<String, Object>> orders = MRPCacheManager.getInst().getPlanOrders(ctx, materialId);
        Map<String, Object> order = orders.next();
        assertTrue(!orders.hasNext());
        return order;
    }

    /** The input text of run prefix p, its days as millis. */
    static JSONObject parse(String json, String p) {
        return JSON.parseObject(days(json.replace("$", p)));
    }

    /**
     * Plan setting P51 (plan mode B, an outlook of 365 days, with the extra columns plan) of
     * organisation P11 and its run P00 of 2 January 2024, as table entries.
     */
    static String planRun(String plan) {
        return "'t_mrp_plansetting':[{'fid':$51,'fplanmode':'B','fplanoutlook':365,'foutputtype':'mrp_planorder'" + plan + "}],"
            + "'t_mrp_plansettingorg':[{'fentryid':$52,'fid':$51,'fseq':1,'forg':$11,'fisrequireorg':'1','fissupplyorg':'1'}],"
            + "'t_mrp_caculate_log':[{'fid':$00,'fnumber':'RUN-$00','fplandate':'2024-01-02 00:00:00','fplan':$51,"
            + "'fplanorg':$11,'fisass':'0'}]";
    }

    /** Material plan P+id of material P+material in organisation P+org: plan mode B, a purchased part unless cols differ. */
    static String materialPlan(String id, String material, String org, String cols) {
        return "{'fid':$" + id + ",'fmasterid':$" + material + ",'fcreateorg':$" + org
            + ",'fplanmode':'B','fmaterialattr':'10040','fmanustrategy':$41" + cols + "}";
    }

    /** The balance event (J01 or J02) P+id of run P00 for material P+material at the LLC. */
    static String balanceEvent(String event, String id, String material, String llc) {
        return "{'class':'kd.mmc.mrp.framework.mq.event." + event + "','context':'$00','id':'$" + id + "',"
            + "'params':{'KEY_MATERIAL_ID':'$" + material + "','KEY_LLC':'" + llc + "'}}";
    }

    /**
     * Calendar P+calendar of organisation P11 with the weekend rest days of 13-28 January 2024, its
     * entries P+firstEntry onwards.
     */
    static String weekends(int calendar, int firstEntry) {
        String[] days = {"13", "14", "20", "21", "27", "28"};
        StringBuilder json = new StringBuilder("'t_mpdm_calendar':[{'fid':$" + calendar + ",'fnumber':'CAL-$','fcreateorg':$11}],"
            + "'t_mpdm_calendarentry':[");
        for (int i = 0; i < days.length; i++) {
            json.append(i == 0 ? "" : ",").append("{'fentryid':$").append(firstEntry + i).append(",'fid':$").append(calendar)
                .append(",'fseq':").append(i + 1).append(",'fworkdate':'2024-01-").append(days[i]).append(" 00:00:00','fdatetype':'0'}");
        }
        return json.append("]").toString();
    }

    /**
     * Adds a test's extra input to a run's input: columns of its plan setting (plan), table rows
     * (tables), the first cache's entries (data, sub), events delivered after (events) and before
     * (first) the input's own.
     */
    static void merge(JSONObject input, JSONObject extra) {
        JSONObject tables = input.getJSONObject("tables");
        if (extra.containsKey("plan")) {
            tables.getJSONArray("t_mrp_plansetting").getJSONObject(0).putAll(extra.getJSONObject("plan"));
        }
        JSONObject added = extra.containsKey("tables") ? extra.getJSONObject("tables") : new JSONObject();
        for (Map.Entry<String, Object> table : added.entrySet()) {
            if (tables.containsKey(table.getKey())) {
                tables.getJSONArray(table.getKey()).addAll((JSONArray) table.getValue());
            } else {
                tables.put(table.getKey(), table.getValue());
            }
        }
        JSONObject cache = input.getJSONArray("cache").getJSONObject(0);
        for (String part : new String[] {"data", "sub"}) {
            if (extra.containsKey(part)) {
                cache.getJSONObject(part).putAll(extra.getJSONObject(part));
            }
        }
        if (extra.containsKey("events")) {
            input.getJSONArray("events").addAll(extra.getJSONArray("events"));
        }
        if (extra.containsKey("first")) {
            input.getJSONArray("events").addAll(0, extra.getJSONArray("first"));
        }
    }
}
