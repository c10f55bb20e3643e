/*
 * The chain of examples/mrp-chain.json, one job per test in the order the node runs them: the
 * fetch jobs (J12, J13, J14) cache a product's requirement of 10, its stock of 4 and its BOM
 * child from the source entities of three resource models; the product's balance (J01, LLC 0)
 * gives a plan order of 6 and a dependent requirement of 6 for the child, which the child's
 * balance (LLC 1) meets with a plan order of its own; the save job (J15) writes both plan orders
 * and the reservations of the product's requirement.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.assertQty;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.onlyPlanOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.CalcNodeHost;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MRPCalcChainTest {
    /**
     * The parsed example, whose "events" array holds the deliveries by index and whose "queries"
     * array holds the SQL read back after the saves.
     */
    private JSONObject input;
    /**
     * The environment for "10100", used only to read the cache and plan orders that the deliveries
     * wrote.
     */
    private IMRPEnvProvider ctx;

    @BeforeAll
    void seed() throws Exception {
        // The host must be seeded with the same parsed input before any event is delivered.
        input = CalcNodeHost.read("examples/mrp-chain.json");
        CalcNodeHost.seed(input);
        ctx = KDCloudCPSEnv.create("10100");
    }

    private CalcNodeHost.Delivery deliver(int event) throws Exception {
        // The index picks the event from the "events" array: 0 to 2 are the fetches, 3 and 4 the
        // balances, and 5 to 7 the saves.
        CalcNodeHost.Delivery d = CalcNodeHost.deliver(input.getJSONArray("events").getJSONObject(event));
        assertTrue(d.acked);
        return d;
    }

    /** The one row a fetch event cached in a bucket, as a column -> value map by the model's metas. */
    private Map<String, Object> fetchedRow(String bucket, String eventId, String modelId) {
        // The bucket is a hash whose fields are keyed by event and model.
        Map<String, String> fields = MRPCacheManager.getInst().getSubDataMap(ctx, bucket);
        // The bucket must hold exactly one field, keyed by event and model with an empty third
        // part, so a second fetch into the same bucket fails here.
        assertEquals(Collections.singleton(MRPRuntimeConsts.getDataKey(eventId, modelId, "")), fields.keySet());
        // The field's value is a JSON array of positional rows, and a fetch of one source row must
        // give exactly one.
        JSONArray rows = JSON.parseArray(fields.values().iterator().next());
        assertEquals(1, rows.size());
        // The meta key gives the column names in the same order as the row's positions, so
        // metas[i] names rows[0][i].
        List<String> metas = JSON.parseArray(MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getMetaKey(eventId, modelId)), String.class);
        JSONObject row = new JSONObject();
        for (int i = 0; i < metas.size(); i++) {
            row.put(metas.get(i), rows.getJSONArray(0).get(i));
        }
        return row;
    }

    @Test
    @Order(1)
    void requirementFetchCachesTheRowsOfEachMaterial() throws Exception {
        deliver(0);
        Map<String, Object> row = fetchedRow("require-10001", "10501", "10201");
        assertEquals(10011L, ((Number) row.get("entryentity.productionorgunit")).longValue());
        assertQty("10", row.get("entryentity.demandqty"));
        // The separate key lists the materials the fetch split out, here only "10001", and the row
        // count key holds "1".
        assertEquals("[\"10001\"]", MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSeparateKey("10501", "10201")));
        assertEquals("1", MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getRowCountKey("10501", "10201")));
    }

    @Test
    @Order(2)
    void supplyFetchCachesTheStock() throws Exception {
        deliver(1);
        Map<String, Object> row = fetchedRow("supply-10001", "10502", "10202");
        assertQty("4", row.get("entryentity.qty"));
        // The flag marks the 4 as on-hand stock, not an incoming supply.
        assertEquals(Boolean.TRUE, row.get("entryentity.isstoragedata"));
    }

    @Test
    @Order(3)
    void bomFetchCachesTheProductsChild() throws Exception {
        deliver(2);
        Map<String, Object> row = fetchedRow("bom-0", "10503", "10203");
        assertEquals(10001L, ((Number) row.get("entryentity.material")).longValue());
        assertEquals(10002L, ((Number) row.get("entryentity.childmaterial")).longValue());
        assertQty("1", row.get("entryentity.childqty"));
    }

    @Test
    @Order(4)
    void productBalanceGivesAPlanOrderOf6AndTheChildsDependentRequirement() throws Exception {
        CalcNodeHost.Delivery d = deliver(3);
        // requirements, supplies, details (6 from the plan order, 4 from stock), dependent requirements
        assertEquals("[1,1,2,1]", d.event.getParam(MultiThreadCacheKey.KEY_DETAILS));
        Map<String, Object> order = onlyPlanOrder(ctx, "10001");
        assertQty("6", order.get("orderqty"));
        // The child's requirement in the order entry is 6, the order quantity of 6 times the child
        // quantity of 1.
        assertQty("6", ((List<Map<String, Object>>) order.get("entryentity")).get(0).get("entryrequireqty"));

        // The dependent requirement lands in the child's own require bucket, which the child's
        // balance reads next.
        Map<String, String> dependents = MRPCacheManager.getInst().getSubDataMap(ctx, "require-10002");
        assertEquals(1, dependents.size());
        Object[] dependent = JSON.parseArray(dependents.values().iterator().next(), Object[].class).get(0);
        // Requirement rows are positional, so their columns are looked up through the
        // environment's column index and not by fixed positions.
        Map<String, Integer> cols = ctx.requireDatas().getColIdx();
        assertEquals(10002L, ((Number) dependent[cols.get(RequireField.MATERIAL.getName())]).longValue());
        assertQty("6", dependent[cols.get(RequireField.QTY.getName())]);
    }

    @Test
    @Order(5)
    void childBalanceMeetsTheDependentRequirement() throws Exception {
        CalcNodeHost.Delivery d = deliver(4);
        // The child has one requirement and one detail (its plan order of 6), but no supply and no
        // BOM child of its own.
        assertEquals("[1,0,1,0]", d.event.getParam(MultiThreadCacheKey.KEY_DETAILS));
        assertQty("6", onlyPlanOrder(ctx, "10002").get("orderqty"));
    }

    @Test
    @Order(6)
    void saveWritesThePlanOrdersAndTheReservations() throws Exception {
        assertEquals(1, deliver(5).event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        // Events 5 and 6 each save one plan order.
        assertEquals(1, deliver(6).event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        // The first query returns the two plan orders, product then child, with the quantity read
        // back as the string "6".
        List<Map<String, Object>> orders = CalcNodeHost.query(input.getJSONArray("queries").getString(0));
        assertEquals(2, orders.size());
        assertEquals(10001L, orders.get(0).get("fmaterial"));
        assertEquals("6", orders.get(0).get("forderqty"));
        assertEquals(10002L, orders.get(1).get("fmaterial"));
        assertEquals("6", orders.get(1).get("forderqty"));
        // The second query returns the single entry of the product's order: the child with its
        // required 6.
        List<Map<String, Object>> entries = CalcNodeHost.query(input.getJSONArray("queries").getString(1));
        assertEquals(1, entries.size());
        assertEquals(10002L, entries.get(0).get("fentrymaterial"));
        assertEquals("6", entries.get(0).get("fentryrequireqty"));

        // the product's requirement reserves the stock (4) and its plan order (6)
        assertEquals(2, deliver(7).event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        // The reservations come back stock first, then plan order; 4 + 6 covers the requirement of
        // 10.
        List<Map<String, Object>> reserves = CalcNodeHost.query(input.getJSONArray("queries").getString(2));
        assertEquals("4", reserves.get(0).get("f_base_qty"));
        assertEquals(10411L, reserves.get(0).get("fbal_entryid"));
        assertEquals("6", reserves.get(1).get("f_base_qty"));
        // The second reservation points at the id of the product's cached plan order.
        assertEquals(onlyPlanOrder(ctx, "10001").get("id"), reserves.get(1).get("fbal_entryid"));
    }
}
