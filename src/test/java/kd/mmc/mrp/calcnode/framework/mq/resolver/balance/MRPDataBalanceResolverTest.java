/*
 * A balance (J01) whose requirement the stock covers creates no plan order and no dependent
 * requirement for the BOM child; the rows come straight from the input's cache part
 * (examples/J01-balance-covered-by-stock.json). With the BOM service on, the product's BOM comes
 * from the BOM search service instead of the cache (examples/J01-balance-bom-service.json).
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

import host.CalcNodeHost;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

class MRPDataBalanceResolverTest {

    @Test
    void stockThatCoversTheRequirementLeavesNoPlanOrderAndNoDependentRequirement() throws Exception {
        CalcNodeHost.Delivery d = CalcNodeHost.run(CalcNodeHost.read("examples/J01-balance-covered-by-stock.json")).get(0);

        assertTrue(d.acked);
        // the requirement met by 10 of the stock, and the 5 left over
        assertEquals("[1,1,2,0]", d.event.getParam(MultiThreadCacheKey.KEY_DETAILS));
        IMRPEnvProvider ctx = KDCloudCPSEnv.create("12100");
        assertFalse(MRPCacheManager.getInst().getPlanOrders(ctx, "12001").hasNext());
        assertTrue(MRPCacheManager.getInst().getSubDataMap(ctx, "require-12002").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theBomSearchServiceGivesTheProductsChildWhenTheBomServiceIsOn() throws Exception {
        // 15 of the product less 5 in stock: a plan order of 10, and 3 of the child per product
        runAcked(CalcNodeHost.read("examples/J01-balance-bom-service.json"));
        IMRPEnvProvider ctx = KDCloudCPSEnv.create("14100");
        Map<String, Object> order = onlyPlanOrder(ctx, "14001");
        assertQty("10", order.get("orderqty"));
        assertQty("30", ((List<Map<String, Object>>) order.get("entryentity")).get(0).get("entryrequireqty"));
        assertQty("30", onlyPlanOrder(ctx, "14002").get("orderqty"));
    }
}
