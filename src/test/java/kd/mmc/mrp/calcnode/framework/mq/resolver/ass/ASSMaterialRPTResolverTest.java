/*
 * J24: material kitting report rows of an ASS run, summed by product line.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSTestHelper.assertCells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;

class ASSMaterialRPTResolverTest {

    @Test
    void sumsTheProductLineRequirementsIntoKittingRows() throws Exception {
        assertTrue(CalcNodeHost.run(CalcNodeHost.read("examples/J24-ass-material-kitting.json")).get(0).acked);

        Map<String, Map<String, Object>> rows = new HashMap<>();
        for (Map<String, Object> row : CalcNodeHost.query("select ftype, fproductline, fproductfamily, fmaterial, finventory,"
                + " fshortagematerial_tag, fmonthqtys, fweekqtys from t_mrp_materialkitting where flognumber = 44000")) {
            rows.put((String) row.get("ftype"), row);
        }
        assertEquals(7, rows.size());
        assertEquals(44400L, rows.get("A").get("fproductline"));
        assertEquals(0L, rows.get("A").get("fproductfamily"));
        // A counts only the non-increment requirement of 44200, B both (12 in March, 6 in April).
        assertCells(rows.get("A"), "fmonthqtys", "12", "");
        assertCells(rows.get("B"), "fmonthqtys", "12", "6");
        assertCells(rows.get("C"), "fmonthqtys", "", "6");
        // D: 12 complete on 03-25, of which 5 already closed are moved back to the week of the requirement.
        assertCells(rows.get("D"), "fweekqtys", "", "", "", "5", "7");
        assertCells(rows.get("E"), "fweekqtys", "", "", "", "-7", "", "", "", "-6", "-6", "");
        assertCells(rows.get("E"), "fmonthqtys", "-7", "-6");
        // G: the short components' lines have no supply type, so the run's store map holds none of them.
        assertCells(rows.get("G"), "fmonthqtys", " ", " ");
        assertEquals(" ", rows.get("G").get("fshortagematerial_tag"));
        assertEquals("3", rows.get("A").get("finventory"));
    }
}
