/*
 * J05: layered shortage detail of distribution orders. Its queries filter with operators the code
 * hides (ASSCreateMaterialDetail4OrderResolver:178), so the job stops at its first query.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;

class ASSCreateMaterialDetail4OrderResolverTest {

    @Test
    void stopsAtTheHiddenFilterOperatorWithoutWriting() throws Exception {
        assertFalse(CalcNodeHost.run(CalcNodeHost.read("examples/J05-ass-order-shortage-detail.json")).get(0).acked);
        assertEquals(0L, CalcNodeHost.query("select count(*) n from t_mrp_materialdetailentry where fid = 30509").get(0).get("n"));
    }
}
