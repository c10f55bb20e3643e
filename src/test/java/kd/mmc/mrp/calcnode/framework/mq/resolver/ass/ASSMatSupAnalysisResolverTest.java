/*
 * J27: material supply analysis series (day, week, month) of an ASS run's purchased and collaborative parts.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSTestHelper.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;

class ASSMatSupAnalysisResolverTest {

    @Test
    void bucketsDemandAndSupplyIntoRunningBalances() throws Exception {
        assertTrue(CalcNodeHost.run(CalcNodeHost.read("examples/J27-ass-material-supply-analysis.json")).get(0).acked);

        List<Map<String, Object>> rows = CalcNodeHost.query("select fmaterialid, fdailydata_tag, fweeklydata_tag, fmonthlydata_tag"
                + " from t_mrp_matsupanal_entry where fid = 47500 order by fmaterialid");
        // 47203 is a fabricated part: no series.
        assertEquals(2, rows.size());
        // the new plan order's supply (03-11) is left out
        assertEquals("[[1,\"2026-03-10\",0,4,4],[3,\"2026-03-12\",10,0,-6],[11,\"2026-03-20\",5,0,-11],[24,\"2026-04-02\",0,8,-3]]",
            plain(rows.get(0).get("fdailydata_tag")));
        assertEquals("[[1,\"2026-03-09\",\"2026-03-15\",10,4,-6],[2,\"2026-03-16\",\"2026-03-22\",5,0,-11],"
            + "[4,\"2026-03-30\",\"2026-04-05\",0,8,-3]]", plain(rows.get(0).get("fweeklydata_tag")));
        assertEquals("[[1,\"2026-03-01\",\"2026-03-31\",15,4,-11],[2,\"2026-04-01\",\"2026-04-30\",0,8,-3]]",
            plain(rows.get(0).get("fmonthlydata_tag")));
        // the collaborative order supplies its planned 6 on its planned date
        assertEquals("[[6,\"2026-03-15\",0,6,6],[7,\"2026-03-16\",6,0,0]]", plain(rows.get(1).get("fdailydata_tag")));
    }
}
