/*
 * Rules of the balance (J01, J02) that decide where supply comes from, run through the consumer on
 * run P00 of organisation P11 (P = the run's id prefix): inventory plans (reorder point, max/min),
 * the supply network with collaborative orders, safety-stock requirements, reservations, supplier
 * quotas and the supply priorities of the plan's resource models.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.details;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.millis;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.planOrders;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.runAcked;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.assertQty;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.balanceEvent;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.materialPlan;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.merge;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.CalcNodeHost;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;

class MRPBalanceSupplyRuleTest {

    /**
     * Run P00 of plan P51 (plan mode B, organisation P11, resource models P61 requirements and P62
     * supplies, both priority 1) on 2 January 2024. Requirement rows: material, organisation, date,
     * qty, bill id, bill number, then optionally isstock, safeinvtype, reservedtype; supply rows:
     * material, organisation, date, qty, bill id, bill number, isstoragedata.
     */
    private static final String BASE = "{'tables':{'t_mpdm_manustrategy':[{'fid':$41}],"
        + "'t_mrp_plansetting':[{'fid':$51,'fplanmode':'B','fplanoutlook':365,'foutputtype':'mrp_planorder',"
        + "'foutputcollaborativeorder':'mrp_collaborativeorder'}],"
        + "'t_mrp_plansettingorg':[{'fentryid':$52,'fid':$51,'fseq':1,'forg':$11,'fisrequireorg':'1','fissupplyorg':'1'}],"
        + "'t_mrp_plansettingmodel':[{'fentryid':$53,'fid':$51,'fseq':1,'fresmodel':$61,'fpriority':1},"
        + "{'fentryid':$54,'fid':$51,'fseq':2,'fresmodel':$62,'fpriority':1}],"
        + "'t_mrp_resource_dataconfig':[{'fid':$61,'fnumber':'REQ-$'},{'fid':$62,'fnumber':'SUP-$'}],"
        + "'t_mrp_caculate_log':[{'fid':$00,'fnumber':'RUN-$','fplandate':'2024-01-02 00:00:00','fplan':$51,'fplanorg':$11,"
        + "'fisass':'0'}],'t_mrp_caculate_logparam':[]},"
        + "'cache':[{'context':'$00','data':{"
        + "'meta|$71|$61':['entryentity.material','entryentity.productionorgunit','entryentity.billdate','entryentity.demandqty',"
        + "'entryentity.billid','entryentity.billnumber','entryentity.isstock','entryentity.safeinvtype','entryentity.reservedtype'],"
        + "'meta|$72|$62':['entryentity.material','entryentity.supplyorgunit','entryentity.date','entryentity.qty',"
        + "'entryentity.billid','entryentity.billnumber','entryentity.isstoragedata']},'sub':{}}]}";

    /** Cached rows of material P+material from model P61 (require) or P62 (supply), as a 'sub' entry. */
    private static String rows(boolean require, String material, String rows) {
        return "'" + (require ? "require-$" : "supply-$") + material + "':{'data|$" + (require ? "71|$61" : "72|$62") + "|':"
            + rows + "}";
    }

    /**
     * Seeds run P00 and delivers the balance events (J01 "MRPDataBalanceEvent" or J02
     * "MRPDataBalanceNewEvent", then a material: "MRPDataBalanceNewEvent 21"), each of which must be
     * acked. more may give: 'plan' (columns of the plan setting), 'org' (of its organisation P11),
     * 'params' (configuration values), 'tables' (rows added), 'data', 'sub' and 'storeMap' (cache
     * entries, buckets and store maps). "$" stands for P, "@yyyy-MM-dd" for a day's millis.
     */
    private static IMRPEnvProvider run(String p, String more, String... events) throws Exception {
        JSONObject input = parse(BASE, p);
        JSONObject extra = parse("{" + more + "}", p);
        JSONObject tables = input.getJSONObject("tables");
        if (extra.containsKey("org")) {
            tables.getJSONArray("t_mrp_plansettingorg").getJSONObject(0).putAll(extra.getJSONObject("org"));
        }
        JSONObject params = extra.containsKey("params") ? extra.getJSONObject("params") : new JSONObject();
        int seq = 0;
        for (String key : params.keySet()) {
            tables.getJSONArray("t_mrp_caculate_logparam").add(parse("{'fentryid':$" + (55 + seq) + ",'fid':$00,'fseq':" + seq++
                + ",'fparamkey':'" + key + "','fparamvalue':'" + params.getString(key) + "'}", p));
        }
        merge(input, extra);
        input.getJSONArray("cache").getJSONObject(0).put("storeMap", extra.get("storeMap"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < events.length; i++) {
            String[] e = events[i].split(" ");
            list.add(parse(balanceEvent(e[0], String.valueOf(90 + i), e[1], "0"), p));
        }
        input.put("events", list);
        runAcked(input);
        return KDCloudCPSEnv.create(p + "00");
    }

    /** The one row whose key has the value. */
    private static Map<String, Object> only(List<Map<String, Object>> rows, String key, Object value) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (String.valueOf(value).equals(String.valueOf(row.get(key)))) {
                found.add(row);
            }
        }
        assertEquals(1, found.size(), key + "=" + value + " in " + rows);
        return found.get(0);
    }

    private static void assertOneOrder(IMRPEnvProvider ctx, String material, String qty) {
        List<Map<String, Object>> orders = planOrders(ctx, material);
        assertEquals(1, orders.size(), material + ": " + orders);
        assertQty(qty, orders.get(0).get("orderqty"));
    }

    /**
     * Reorder point 5 with 3 in stock orders 2, on either balance (J01: the water-level
     * requirement takes the stock, J02: it counts it); a requirement of 2 against 6 in stock
     * orders 1 back up to the point; max/min 4/10 with 3 in stock orders up to 10; an
     * inventory-planned material with nothing cached still orders its point; a material plan
     * that does not allow inventory planning orders nothing. With plan scopes, a scope of the
     * organisation with a reorder point of its own (4, a cached plan-scope row) orders that beside
     * the organisation's scope, which orders the material plan's 5.
     */
    @Test
    void inventoryPlansOrderUpToTheirLevel() throws Exception {
        String p = "730";
        IMRPEnvProvider ctx = run(p, "'plan':{'fplanmode':'A,E'},'params':{'INV_LEVEL_CALC':'true'},"
            + "'tables':{'t_mpdm_materialplan':[" + materialPlan("81", "21", "11", ",'fplanmode':'A','freorderpoint':5") + ","
            + materialPlan("82", "22", "11", ",'fplanmode':'A','freorderpoint':5") + ","
            + materialPlan("83", "23", "11", ",'fplanmode':'E','fmin':4,'fmax':10") + ","
            + materialPlan("84", "24", "11", ",'fplanmode':'A','freorderpoint':5") + ","
            + materialPlan("85", "25", "11", ",'fplanmode':'A','freorderpoint':5,'finv_not_allow_strategy':'1'") + ","
            + materialPlan("86", "26", "11", ",'fplanmode':'A','freorderpoint':5") + "]},"
            + "'sub':{" + rows(false, "21", "[[$21,$11,@2024-01-02,3.0,$31,'INV-1',true]]") + ","
            + rows(false, "22", "[[$22,$11,@2024-01-02,6.0,$32,'INV-2',true]]") + ","
            + rows(true, "22", "[[$22,$11,@2024-01-20,2.0,$42,'SO-2']]") + ","
            + rows(false, "23", "[[$23,$11,@2024-01-02,3.0,$33,'INV-3',true]]") + ","
            + rows(false, "26", "[[$26,$11,@2024-01-02,3.0,$36,'INV-6',true]]") + "}",
            "MRPDataBalanceNewEvent 21", "MRPDataBalanceNewEvent 22", "MRPDataBalanceNewEvent 23",
            "MRPDataBalanceNewEvent 24", "MRPDataBalanceNewEvent 25", "MRPDataBalanceEvent 26");
        assertOneOrder(ctx, "73021", "2");
        assertOneOrder(ctx, "73022", "1");
        assertOneOrder(ctx, "73023", "7");
        assertOneOrder(ctx, "73024", "5");
        assertTrue(planOrders(ctx, "73025").isEmpty());
        assertOneOrder(ctx, "73026", "2");
        // J01: the stock is the water level's, shown without a requirement quantity, not left to cancel
        Map<String, Object> stock = only(details(ctx, "73026"), "supplybillno", "INV-6");
        assertEquals("98", stock.get("sexpnumber"));
        assertQty("0", stock.get("demandqty"));
        assertEquals("A", stock.get("adjustsuggest"));

        ctx = run("738", "'plan':{'fplanmode':'A','fisenableplanscope':'1'},'org':{'fplanscope':$15},"
            + "'params':{'INV_LEVEL_CALC':'true'},"
            + "'tables':{'t_mpdm_materialplan':[" + materialPlan("81", "21", "11", ",'fplanmode':'A','freorderpoint':5") + "]},"
            + "'storeMap':{'mpList_scope':{'planscope_relation|$11|$21':{'$16':\"['A',0,0,4,0,0,0,0,0,0,0,0,0,$81,0,1,0,true]\"}}}",
            "MRPDataBalanceNewEvent 21");
        List<Map<String, Object>> orders = planOrders(ctx, "73821");
        assertEquals(2, orders.size());
        assertQty("5", only(orders, "planscope", 73815L).get("orderqty"));
        assertQty("4", only(orders, "planscope", 73816L).get("orderqty"));
    }

    /**
     * A fabricated part of P11 whose supply network gets it from P12 (3/4, 2 days' transit) and P13
     * (1/4, 1 day) "on receipt": the requirement of 10 takes P11's stock of 2, and the other 8
     * become collaborative orders of 6 and 2, saved for the organisations, which the suppliers
     * meet with plan orders of their own, dated earlier by the transit days.
     */
    @Test
    void supplyNetworkSplitsTheNetRequirementOverTheSupplyingOrganisations() throws Exception {
        String p = "731";
        IMRPEnvProvider ctx = run(p, "'tables':{"
            + "'t_mrp_plansettingorg':[{'fentryid':$56,'fid':$51,'fseq':2,'forg':$12,'fisrequireorg':'1','fissupplyorg':'1'},"
            + "{'fentryid':$57,'fid':$51,'fseq':3,'forg':$13,'fisrequireorg':'1','fissupplyorg':'1'}],"
            + "'t_mpdm_materialplan':[" + materialPlan("81", "21", "11", ",'fmaterialattr':'10020','fsupplynetwork':$35") + ","
            + materialPlan("82", "21", "12", "") + "," + materialPlan("83", "21", "13", "") + "],"
            + "'t_msplan_supplynetwork':[{'fid':$35}],"
            + "'t_msplan_supplynetworkentry':[{'fentryid':$36,'fid':$35,'fseq':1,'fdemandorg':$11,'fsupplyorg':$12,"
            + "'fratio':0.75,'fsupplystrategy':'B','ftransdays':2},{'fentryid':$37,'fid':$35,'fseq':2,'fdemandorg':$11,"
            + "'fsupplyorg':$13,'fratio':0.25,'fsupplystrategy':'B','ftransdays':1}]},"
            + "'sub':{" + rows(true, "21", "[[$21,$11,@2024-01-20,10.0,$42,'SO-1']]") + ","
            + rows(false, "21", "[[$21,$11,@2024-01-02,2.0,$31,'INV-1',true]]") + "}",
            "MRPDataBalanceNewEvent 21");
        List<Map<String, Object>> orders = planOrders(ctx, "73121");
        assertEquals(2, orders.size());
        Map<String, Object> p12 = only(orders, "org", 73112L);
        assertQty("6", p12.get("orderqty"));
        assertEquals(millis("2024-01-18"), ((Number) p12.get("availabledate")).longValue());
        Map<String, Object> p13 = only(orders, "org", 73113L);
        assertQty("2", p13.get("orderqty"));
        assertEquals(millis("2024-01-19"), ((Number) p13.get("availabledate")).longValue());
        assertQty("2", only(details(ctx, "73121"), "supplybillno", "INV-1").get("supplyqty"));

        List<Map<String, Object>> bills = CalcNodeHost.query(
            "select fbillno, fsupplyorg, fdemandqty, fbillstatus from t_mrp_collaborativeorder where forg = 73111 order by fsupplyorg");
        assertEquals(2, bills.size());
        assertEquals(73112L, bills.get(0).get("fsupplyorg"));
        assertEquals("6", bills.get(0).get("fdemandqty"));
        assertEquals("A", bills.get(0).get("fbillstatus"));
        assertEquals(p12.get("dependsourceno"), bills.get(0).get("fbillno"));
        assertEquals(73113L, bills.get(1).get("fsupplyorg"));
        assertEquals("2", bills.get(1).get("fdemandqty"));
    }

    /**
     * J02 keeps a safety-stock requirement out of the balance unless the run applies them as
     * requirement adjustments (SAFE_INV_REQUIRE_APPLY_MODE "REQUIRE_ADJUST"): then the one of 5,
     * dated before the plan date, gets a plan order on the plan date.
     */
    @Test
    void safetyStockRequirementsTakePartOnlyWhenApplied() throws Exception {
        String safety = "'sub':{" + rows(true, "21", "[[$21,$11,@2023-12-30,5.0,$42,'SS-1',true,'B']]") + "},"
            + "'tables':{'t_mpdm_materialplan':[" + materialPlan("81", "21", "11", "") + "]}";
        IMRPEnvProvider ctx = run("732", safety, "MRPDataBalanceNewEvent 21");
        assertTrue(planOrders(ctx, "73221").isEmpty());
        assertTrue(details(ctx, "73221").isEmpty());

        ctx = run("733", safety + ",'params':{'SAFE_INV_REQUIRE_APPLY_MODE':'REQUIRE_ADJUST'}", "MRPDataBalanceNewEvent 21");
        assertOneOrder(ctx, "73321", "5");
        assertEquals(millis("2024-01-02"), ((Number) planOrders(ctx, "73321").get(0).get("availabledate")).longValue());
    }

    /**
     * A requirement takes the stock reserved for it (INV-2, 3 of its 5 reserved) before another
     * one of the same date; the 2 beyond the reservation are reserved anew. A weak reservation
     * (3 of INV-3) the requirement uses is recorded for the run (plan with ocpweakreserve).
     */
    @Test
    void reservedSuppliesComeFirstAndWhatIsUsedOfThemIsRecorded() throws Exception {
        String p = "734";
        IMRPEnvProvider ctx = run(p, "'plan':{'fisreserve':'1','focpweakreserve':'1'},"
            + "'tables':{'t_mpdm_materialplan':[" + materialPlan("81", "21", "11", "") + "," + materialPlan("82", "22", "11", "") + "]},"
            + "'sub':{" + rows(true, "21", "[[$21,$11,@2024-01-20,5.0,$42,'SO-1',null,null,'A']]") + ","
            + rows(false, "21", "[[$21,$11,@2024-01-02,5.0,$31,'INV-1',true],[$21,$11,@2024-01-02,5.0,$32,'INV-2',true]]") + ","
            + rows(true, "22", "[[$22,$11,@2024-01-20,5.0,$43,'SO-2',null,null,'B']]") + ","
            + rows(false, "22", "[[$22,$11,@2024-01-02,5.0,$33,'INV-3',true]]") + ","
            + "'reserve_record':{'reserve_record_split|$00|$21':[[$42,0,$32,0,3.0,false]],"
            + "'reserve_record_split|$00|$22':[[$43,0,$33,0,3.0,true]]}}",
            "MRPDataBalanceNewEvent 21", "MRPDataBalanceNewEvent 22");
        List<Map<String, Object>> details = details(ctx, "73421");
        assertQty("5", only(details, "supplybillno", "INV-2").get("demandqty"));
        assertFalse(only(details, "supplybillno", "INV-1").containsKey("billno"));
        List<Map<String, Object>> reserves = MRPCacheManager.getInst().getReserveCache(ctx, "73421");
        assertEquals(1, reserves.size());
        assertEquals(73432L, ((Number) reserves.get(0).get("bal_id")).longValue());
        assertQty("2", reserves.get(0).get("base_qty"));
        assertEquals(Boolean.FALSE, reserves.get(0).get("isweak"));

        assertEquals("3.0", MRPCacheManager.getInst().getSubData(ctx, "reserve_record",
            MRPRuntimeConsts.getMetaDynamicInfoKey("73400", "73443-73443\u000173433-73433")));
        assertEquals(Boolean.TRUE, MRPCacheManager.getInst().getReserveCache(ctx, "73422").get(0).get("isweak"));
    }

    /**
     * A purchased part with a supplier quota (60 and 40) gets one plan order per supplier for its
     * requirement of 10, 6 and 4, each with its detail row, with and without the plan's batch
     * policy (two ways through the quota allocation).
     */
    @Test
    void supplierQuotaSplitsTheRequirementIntoOneOrderPerSupplier() throws Exception {
        for (String[] run : new String[][] {{"735", "0"}, {"736", "1"}}) {
            String p = run[0];
            IMRPEnvProvider ctx = run(p, "'plan':{'fisbatchpolicy':'" + run[1] + "'},"
                + "'tables':{'t_mpdm_materialplan':[" + materialPlan("81", "21", "11", "") + "],"
                + "'t_mrp_supplierquota':[{'fid':$35,'fmaterial':$21,'forg':$11,'fenable':'1'}],"
                + "'t_mrp_supplierquotaentry':[{'fentryid':$36,'fid':$35,'fseq':1,'fsupplier':$33,'fratio':60,'fpriority':1},"
                + "{'fentryid':$37,'fid':$35,'fseq':2,'fsupplier':$34,'fratio':40,'fpriority':2}]},"
                + "'sub':{" + rows(true, "21", "[[$21,$11,@2024-01-20,10.0,$42,'SO-1']]") + "}",
                "MRPDataBalanceEvent 21");
            String material = p + "21";
            List<Map<String, Object>> orders = planOrders(ctx, material);
            assertEquals(2, orders.size(), p);
            Map<String, Object> first = only(orders, "supplier", Long.valueOf(p + "33"));
            assertQty("6", first.get("orderqty"));
            Map<String, Object> second = only(orders, "supplier", Long.valueOf(p + "34"));
            assertQty("4", second.get("orderqty"));
            List<Map<String, Object>> details = details(ctx, material);
            assertEquals(2, details.size(), p);
            assertQty("6", only(details, "supplybillno", first.get("billno")).get("demandqty"));
            assertQty("4", only(details, "supplybillno", second.get("billno")).get("demandqty"));
        }
    }

    /**
     * Of a stock of the requirement model's priority 1 and an order of a model of priority 2, both
     * enough, the requirement takes the order (the larger priority) on either balance; the stock
     * is left over.
     */
    @Test
    void theSupplyOfTheLargerModelPriorityIsTakenFirst() throws Exception {
        String p = "737";
        IMRPEnvProvider ctx = run(p, "'tables':{'t_mpdm_materialplan':[" + materialPlan("81", "21", "11", "") + ","
            + materialPlan("82", "22", "11", "") + "],"
            + "'t_mrp_plansettingmodel':[{'fentryid':$56,'fid':$51,'fseq':3,'fresmodel':$63,'fpriority':2}],"
            + "'t_mrp_resource_dataconfig':[{'fid':$63,'fnumber':'PO-$'}]},"
            + "'data':{'meta|$73|$63':['entryentity.material','entryentity.supplyorgunit','entryentity.date','entryentity.qty',"
            + "'entryentity.billid','entryentity.billnumber']},"
            + "'sub':{" + rows(true, "21", "[[$21,$11,@2024-01-20,5.0,$41,'SO-1']]") + ","
            + rows(true, "22", "[[$22,$11,@2024-01-20,5.0,$42,'SO-2']]") + ","
            + "'supply-$21':{'data|$72|$62|':[[$21,$11,@2024-01-02,5.0,$31,'INV-1',true]],"
            + "'data|$73|$63|':[[$21,$11,@2024-01-11,5.0,$33,'PO-1']]},"
            + "'supply-$22':{'data|$72|$62|':[[$22,$11,@2024-01-02,5.0,$32,'INV-2',true]],"
            + "'data|$73|$63|':[[$22,$11,@2024-01-11,5.0,$34,'PO-2']]}}",
            "MRPDataBalanceNewEvent 21", "MRPDataBalanceEvent 22");
        for (String x : new String[] {"1", "2"}) {
            List<Map<String, Object>> details = details(ctx, "7372" + x);
            assertEquals("SO-" + x, only(details, "supplybillno", "PO-" + x).get("billno"));
            assertFalse(only(details, "supplybillno", "INV-" + x).containsKey("billno"));
        }
    }
}
