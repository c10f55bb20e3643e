/*
 * J23: the run's ASS detail rows of key-part materials are marked as key parts.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;
import host.CalcNodeHost.Delivery;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

class ASSMarkKeyPart4MftResolverTest {

    @Test
    void marksOnlyThisRunsRowsOfKeyPartMaterials() throws Exception {
        Delivery d = CalcNodeHost.run(CalcNodeHost.read("examples/J23-ass-mark-key-parts.json")).get(0);
        assertTrue(d.acked);
        assertEquals("[0,0,2,0]", d.event.getParam(MultiThreadCacheKey.KEY_DETAILS));
        List<Object> flags = new ArrayList<>();
        for (Map<String, Object> row : CalcNodeHost.query("select fiskeypart from t_mrp_assdetailentry"
                + " where fentryid between 43011 and 43021 order by fentryid")) {
            flags.add(row.get("fiskeypart"));
        }
        // 43201 is a key part (two mft infos), 43202 is not; 43021 belongs to another run.
        assertEquals(java.util.Arrays.asList("1", "0", "1", "0"), flags);
    }
}
