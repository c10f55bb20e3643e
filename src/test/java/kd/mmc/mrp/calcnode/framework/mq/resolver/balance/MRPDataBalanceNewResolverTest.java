/*
 * J02 on its three paths. Plain: a product that needs 10 with 4 in stock gets a plan order of 6 and
 * a dependent requirement of 6 for its BOM child. Replacement group: the child's requirement of 6
 * is met by the 6 in stock of its replacement material, so the main child gets no plan order and
 * the product's order takes the replacement. Benchmark group: the same group balanced as a
 * benchmark group.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.runAcked;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.assertQty;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.onlyPlanOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.CalcNodeHost;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

class MRPDataBalanceNewResolverTest {

    @Test
    void plainBalanceGivesPlanOrderAndDependentRequirement() throws Exception {
        CalcNodeHost.Delivery d = CalcNodeHost.run(CalcNodeHost.read("examples/J02-balance-new-plain.json")).get(0);
        assertTrue(d.acked);
        assertEquals("[1,1,2,1]", d.event.getParam(MultiThreadCacheKey.KEY_DETAILS));

        IMRPEnvProvider ctx = KDCloudCPSEnv.create("20200");
        Map<String, Object> order = onlyPlanOrder(ctx, "20221");
        assertQty("6", order.get("orderqty"));
        List<?> entries = (List<?>) order.get("entryentity");
        assertEquals(1, entries.size());
        assertEquals(20222L, ((Number) ((Map<?, ?>) entries.get(0)).get("entrymaterial")).longValue());

        Map<String, String> dependents = MRPCacheManager.getInst().getSubDataMap(ctx, "require-20222");
        assertEquals(1, dependents.size());
        List<Object[]> child = JSON.parseArray(dependents.values().iterator().next(), Object[].class);
        assertEquals(1, child.size());
        assertQty("6", child.get(0)[ctx.requireDatas().getColIdx().get(RequireField.QTY.getName())]);
        assertEquals("2", MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getBalanceSplitKey("20200", "20221")));
    }

    /**
     * The group balance (second event) met the main child's requirement of 6 with the 6 in stock
     * of the replacement: no plan order for the main child, the product's order takes the
     * replacement, and the replacement is logged.
     */
    private static void assertReplacementTaken(String example, String ctxId, long product, long main, long replacement)
            throws Exception {
        JSONObject input = CalcNodeHost.read(example);
        List<CalcNodeHost.Delivery> ds = runAcked(input);
        assertEquals("[2,1,1,0]", ds.get(1).event.getParam(MultiThreadCacheKey.KEY_DETAILS));

        IMRPEnvProvider ctx = KDCloudCPSEnv.create(ctxId);
        assertFalse(MRPCacheManager.getInst().getPlanOrders(ctx, String.valueOf(main)).hasNext());
        Map<String, Object> detail = MRPCacheManager.getInst().getMaterialDetails2(ctx, String.valueOf(replacement)).next();
        assertQty("6", detail.get("supplyqty"));
        assertQty("6", detail.get("demandqty"));

        Map<String, String> replaced = MRPCacheManager.getInst().getSubDataMap(ctx,
                MRPRuntimeConsts.getReplacePlanOrderKey(String.valueOf(product)));
        assertEquals(1, replaced.size());
        JSONObject byPlan = JSON.parseObject(replaced.values().iterator().next());
        List<Object> rows = JSON.parseArray(byPlan.getString(byPlan.keySet().iterator().next()));
        assertEquals(1, rows.size());
        Map<String, Integer> colIdx = ctx.requireDatas().getColIdx();
        List<?> row = (List<?>) rows.get(0);
        assertEquals(replacement, ((Number) row.get(colIdx.get(RequireField.MATERIAL.getName()))).longValue());
        assertQty("6", row.get(colIdx.get(RequireField.QTY.getName())));

        List<Map<String, Object>> logs = CalcNodeHost.query(input.getJSONArray("queries").getString(0));
        assertEquals(1, logs.size());
        assertEquals(main, logs.get(0).get("fmainmaterial"));
        assertEquals(replacement, logs.get(0).get("fmaterial"));
        assertEquals("6", logs.get(0).get("fqty"));
    }

    @Test
    void replacementGroupUsesTheReplacementStock() throws Exception {
        assertReplacementTaken("examples/J02-balance-new-replace.json", "20300", 20321L, 20322L, 20324L);
    }

    @Test
    void benchmarkGroupUsesTheReplacementStock() throws Exception {
        assertReplacementTaken("examples/J02-balance-new-benchmark.json", "20400", 20421L, 20422L, 20424L);
    }
}
