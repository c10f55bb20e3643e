/*
 * J25: material kit shortage report rows of an ASS run, one set per component.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSTestHelper.assertCells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;

/**
 * Runs example J25 through the host and checks the shortage report rows written for log number
 * 45000, read back by material and row type.
 */
class ASSMaterialAssshortResolverTest {

    @Test
    void reducesEachComponentIntoDemandSupplyAndGapRows() throws Exception {
        assertTrue(CalcNodeHost.run(CalcNodeHost.read("examples/J25-ass-material-shortage.json")).get(0).acked);

        Map<String, Map<String, Object>> rows = new HashMap<>();
        // Rows are keyed by stock material plus type letter, so material 45201 with type "A"
        // becomes "45201A"; a second row with the same key would replace the first.
        for (Map<String, Object> row : CalcNodeHost.query("select fstockmaterial, ftype, fproductline, fshowdata, fmonthqtys, fweekqtys"
                + " from t_mrp_materialassshorttpl where flognumber = 45000")) {
            rows.put(row.get("fstockmaterial") + (String) row.get("ftype"), row);
        }
        // Ten distinct material-and-type keys; the assertions below touch types A to E of 45201
        // and types B and D of 45202.
        assertEquals(10, rows.size());
        assertEquals(45400L, rows.get("45201A").get("fproductline"));
        // assertCells compares only the leading cells, with " " an empty period, so here the first
        // three weeks are empty and the fourth holds 10.
        assertCells(rows.get("45201A"), "fweekqtys", " ", " ", " ", "10");
        assertCells(rows.get("45201B"), "fmonthqtys", "4", " ");
        assertCells(rows.get("45201C"), "fmonthqtys", " ", "3");
        assertCells(rows.get("45201D"), "fweekqtys", "0", "0", "0", "-6", "-6", "-6", "-3");
        assertCells(rows.get("45201E"), "fmonthqtys", "-6", "-3");
        // The short component 45201 shows "A", while 45202, fully served by stock, shows "B".
        assertEquals("A", rows.get("45201D").get("fshowdata"));
        // 45202 is served by stock in full.
        assertCells(rows.get("45202B"), "fmonthqtys", " ", "5");
        assertEquals("B", rows.get("45202D").get("fshowdata"));
    }
}
