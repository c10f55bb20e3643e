/*
 * J11: the real-time report's balance of a purchased part: 10 needed, 4 in stock, a plan order of 6.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.assertQty;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.onlyPlanOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * One delivery runs the whole balance, and the cache is then read through the environment for
 * "21100".
 */
class MRPDataBalanceResolver4RealTimeRptTest {

    @Test
    void shortageBecomesOnePlanOrder() throws Exception {
        CalcNodeHost.Delivery d = CalcNodeHost.run(CalcNodeHost.read("examples/J11-balance-realtime-report.json")).get(0);

        assertTrue(d.acked);
        // One requirement and one supply give two details, 4 from stock and 6 from the plan order,
        // and no dependent requirement, since the part has no BOM child.
        assertEquals("[1,1,2,0]", d.event.getParam(MultiThreadCacheKey.KEY_DETAILS));
        Map<String, Object> order = onlyPlanOrder(KDCloudCPSEnv.create("21100"), "21121");
        assertQty("6", order.get("orderqty"));
        // The plan order carries the bill number of the requirement it was raised for.
        assertEquals("SO-J11", order.get("demandbillno"));
    }
}
