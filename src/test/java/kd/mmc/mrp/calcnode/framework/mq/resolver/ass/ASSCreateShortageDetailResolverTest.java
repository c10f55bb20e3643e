/*
 * J08: the old shortage detail event is accepted and acknowledged without doing anything.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;

class ASSCreateShortageDetailResolverTest {

    @Test
    void acksWithoutWriting() throws Exception {
        assertTrue(CalcNodeHost.run(CalcNodeHost.read("examples/J08-ass-shortage-detail-noop.json")).get(0).acked);
        assertEquals(0L, CalcNodeHost.query("select count(*) n from t_mrp_assshortagedetaile where fid = 30804").get(0).get("n"));
    }
}
