/*
 * J21: project kit shortage report rows of an ASS run, on the local path and on the AlgoX path.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSTestHelper.assertCells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;
import host.CalcNodeHost.Delivery;

class ASSCreateProjectAssshortResolverTest {

    @Test
    void reducesEachProjectComponentIntoDemandSupplyAndGapRows() throws Exception {
        for (Delivery d : CalcNodeHost.run(CalcNodeHost.read("examples/J21-ass-project-shortage.json"))) {
            assertTrue(d.acked);
        }
        // Component 41201 of project 41300 needs 10 in the week of 03-20: 4 from stock, 3 on a purchase
        // order due 04-02, so the weekly GAP is -6 from that week and -3 from the order's week on.
        Map<String, Map<String, Object>> local = byType(41000, 41201);
        assertEquals(5, local.size());
        assertCells(local.get("A"), "fmonthqtys", "10", " ");
        assertCells(local.get("A"), "fweekqtys", " ", " ", " ", "10", " ");
        assertCells(local.get("B"), "fmonthqtys", "4", " ");
        assertCells(local.get("C"), "fmonthqtys", " ", "3");
        assertCells(local.get("C"), "fweekqtys", " ", " ", " ", " ", " ", " ", "3");
        assertCells(local.get("D"), "fweekqtys", "0", "0", "0", "-6", "-6", "-6", "-3");
        assertCells(local.get("D"), "fmonthqtys", "-6", "-3");
        assertCells(local.get("E"), "fmonthqtys", "-6", "-3");
        assertEquals("A", local.get("D").get("fshowdata"));
        assertEquals(0L, local.get("A").get("fproductline"));
        // Component 41202 is fully served by stock: no negative GAP.
        Map<String, Map<String, Object>> served = byType(41000, 41202);
        assertCells(served.get("A"), "fmonthqtys", " ", "5");
        assertEquals("B", served.get("D").get("fshowdata"));

        // Sum type C shows product line and requiring material, and the component's common usage.
        Map<String, Object> byLine = CalcNodeHost.query("select fproductline, frequirematerial, fbomused from t_mrp_projectassshortn"
                + " where flognumber = 41000 and fsumtype = 'C' and ftype = 'A'").get(0);
        assertEquals(41400L, byLine.get("fproductline"));
        assertEquals(41200L, byLine.get("frequirematerial"));
        assertEquals("2", byLine.get("fbomused"));

        // The run with ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_ALGOX on reduces through the AlgoX session.
        Map<String, Map<String, Object>> algox = byType(41050, 41201);
        assertEquals(5, algox.size());
        assertCells(algox.get("A"), "fweekqtys", " ", " ", " ", "10");
        assertCells(algox.get("D"), "fweekqtys", "0", "0", "0", "-6");
        assertCells(algox.get("E"), "fmonthqtys", "-6", "-6");
    }

    private static Map<String, Map<String, Object>> byType(long runLog, long material) {
        Map<String, Map<String, Object>> rows = new HashMap<>();
        for (Map<String, Object> row : CalcNodeHost.query("select ftype, fproductline, fshowdata, fmonthqtys, fweekqtys"
                + " from t_mrp_projectassshortn where fsumtype = 'A' and flognumber = " + runLog + " and fproject = 41300 and fstockmaterial = " + material)) {
            rows.put((String) row.get("ftype"), row);
        }
        return rows;
    }
}
