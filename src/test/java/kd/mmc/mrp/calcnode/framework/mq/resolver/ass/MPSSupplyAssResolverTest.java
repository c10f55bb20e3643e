/*
 * J28: daily supply and demand series of MPS products and of the materials traced down from them.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSTestHelper.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;

class MPSSupplyAssResolverTest {

    @Test
    void seriesOfMpsProductsAndTheirTracedComponents() throws Exception {
        assertTrue(CalcNodeHost.run(CalcNodeHost.read("examples/J28-mps-supply-kitting.json")).get(0).acked);

        List<String> lines = new ArrayList<>();
        for (Map<String, Object> row : CalcNodeHost.query("select fproduct, fmaterial, fdailydata_tag from t_mrp_mpssupplyassentry"
                + " where fid = 48500 order by fproduct, fmaterial")) {
            lines.add(row.get("fproduct") + " " + row.get("fmaterial") + " " + plain(row.get("fdailydata_tag")));
        }
        assertEquals(Arrays.asList(
            // SO-48's top 48200 is an MPS product: its whole group, the new plan order's supply left out
            "48200 48200 [[1,\"2026-03-10\",0,4,4],[3,\"2026-03-12\",10,0,-6]]",
            "48200 48201 [[2,\"2026-03-11\",12,0,-12],[4,\"2026-03-13\",0,12,0]]",
            "48200 48202 [[2,\"2026-03-11\",6,0,-6]]",
            // SO-48B's top is not MPS; its MPS part 48220 heads the rows traced down from its supply S2
            "48220 48220 [[5,\"2026-03-14\",5,5,0]]",
            "48220 48221 [[3,\"2026-03-12\",5,0,-5],[11,\"2026-03-20\",0,2,-3]]"), lines);
    }
}
