/*
 * J22: project kitting report rows of an ASS run from its demand records and material detail.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSTestHelper.assertCells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;

class ASSCreateProjectRPTResolverTest {

    @Test
    void kitsProjectDemandAgainstCompletedMaterials() throws Exception {
        assertTrue(CalcNodeHost.run(CalcNodeHost.read("examples/J22-ass-project-kitting.json")).get(0).acked);

        Map<String, Map<String, Object>> rows = new HashMap<>();
        for (Map<String, Object> row : CalcNodeHost.query("select ftype, finventory, fshortagematerial_tag, fmonthqtys, fweekqtys"
                + " from t_mrp_projectkittingn where flognumber = 42000 and fproject = 42300")) {
            rows.put((String) row.get("ftype"), row);
        }
        assertEquals(7, rows.size());
        // A: the non-increment demand records (10 in March, 5 in April; the increment record is left out).
        assertCells(rows.get("A"), "fmonthqtys", "10", "5");
        // B: the independent requirement 12; C = B - A where demand was booked.
        assertCells(rows.get("B"), "fweekqtys", "", "", "", "12");
        assertCells(rows.get("C"), "fmonthqtys", "2", "");
        // D: 8 complete on 03-25; E: weekly running D - B with its monthly minimum; F: monthly D - B.
        assertCells(rows.get("D"), "fweekqtys", "", "", "", "", "8");
        assertCells(rows.get("E"), "fweekqtys", "", "", "", "-12", "-4");
        assertCells(rows.get("E"), "fmonthqtys", "-12", "-4");
        assertCells(rows.get("F"), "fmonthqtys", "-4", "-4");
        // G: the component short in March that the run's store map holds (42202's line has no supply type, so
        // the map leaves it out); inventory is the level-0 stock.
        assertCells(rows.get("G"), "fmonthqtys", "1", " ");
        assertEquals("{\"date202603\":[42201]}", rows.get("G").get("fshortagematerial_tag"));
        assertEquals("4", rows.get("A").get("finventory"));
    }
}
