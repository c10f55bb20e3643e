/*
 * A balance (J01) whose requirement the stock covers creates no plan order and no dependent
 * requirement for the BOM child; the rows come straight from the input's cache part
 * (examples/J01-balance-covered-by-stock.json).
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
