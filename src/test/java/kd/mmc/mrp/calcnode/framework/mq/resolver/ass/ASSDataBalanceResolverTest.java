/*
 * J03: the ASS balance of an MRP run's cached requirements and supplies (with a supplier-capacity
 * virtual supply from X1): supplies of a constrained purchased part past plan date + lead time +
 * constraint cycle, and virtual ones before it, stay out; details of the shortage range are output
 * with their top requirement, which the run's store keeps by the supply's adjust source number.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.details;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;
import host.CalcNodeHost.Delivery;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

class ASSDataBalanceResolverTest {

    @Test
    void balancesOnlyTheSuppliesTheConstraintsAllow() throws Exception {
        List<Delivery> deliveries = CalcNodeHost.run(CalcNodeHost.read("examples/J03-ass-balance.json"));
        for (Delivery d : deliveries) {
            assertTrue(d.acked);
        }
        // 30311 needs 10 by 03-20; cut-off 03-13 (plan date 03-01 + lead time 5 + cycle 7)
        assertEquals("[1,5,4,0]", deliveries.get(1).event.getParam(MultiThreadCacheKey.KEY_DETAILS));
        IMRPEnvProvider ctx = KDCloudCPSEnv.create("30301");
        Map<String, Map<String, Object>> bySupply = new TreeMap<>();
        for (Map<String, Object> detail : details(ctx, "30311")) {
            assertEquals(Boolean.TRUE, detail.get("outputshortage"));
            assertEquals("SO-30350", detail.get("topreqsourcebillno"));
            assertEquals(Boolean.TRUE, detail.get("cisincreq"));
            bySupply.put(String.valueOf(detail.get("supplybillno")).replaceAll("^MRP-.*", "new plan order"), detail);
        }
        // PO-30363 (03-15) is past the cut-off; the capacity of 03-08 before it, that of 03-14 counts
        assertEquals("[CAP-30307, INV-30361, PO-30362, new plan order]", bySupply.keySet().toString());
        assertEquals(-1, ((Number) bySupply.get("CAP-30307").get("suppriority")).intValue());
        assertEquals("im_inv_realbalance", bySupply.get("INV-30361").get("supplybillf7"));
        assertEquals(3, ((Number) bySupply.get("new plan order").get("supplyqty")).intValue());

        // 30312 is a fabricated part, outside the shortage range
        Map<String, Object> other = details(ctx, "30312").get(0);
        assertNull(other.get("outputshortage"));
        assertEquals("SO-30352", other.get("topreqsourcebillno"));

        MRPRedisStore store = MRPCacheManager.getDStore("30301");
        assertEquals("SO-30350", store.mapGet("ass_topreqsourcebillno_ASS-30301", "ADJ-30362"));
        assertEquals(Boolean.TRUE, store.mapGet("ass_childisincreq_ASS-30301", "ADJ-30362"));
    }
}
