/*
 * J04: layered shortage detail of a plan's requirement from the ASS run's calculation detail.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;

class ASSCreateMaterialDetailResolverTest {

    @Test
    void kitsTheTopRequirementFromItsComponentsSupplies() throws Exception {
        // The J04 example must be acked before entries are read.
        assertTrue(CalcNodeHost.run(CalcNodeHost.read("examples/J04-ass-layered-shortage-detail.json")).get(0).acked);

        // Product 30411 needs 10: component 30412 (2 each) has 20 in stock, 30413 (1 each) only 6
        // on a purchase order due 03-10, so 6 are kitted on 03-10, none from stock alone.
        List<Map<String, Object>> entry = CalcNodeHost.query("select frequirematerial, frequireqty, ftotalcpsqty, finvcpsqty2,"
                + " ftotalcpsqty1, finvcpsqty, fonwaycpsqty, finvcpsqty1, fonwaycpsqty1, cast(fcpsdate as date) d"
                + " from t_mrp_materialdetailentry where fid = 30409");
        // Exactly one entry is expected, for the single top requirement of product 30411.
        assertEquals(1, entry.size());
        assertEquals(30411L, entry.get(0).get("frequirematerial"));
        assertEquals("10", entry.get(0).get("frequireqty"));
        // ftotalcpsqty and ftotalcpsqty1 both hold the kitted 6; quantities are returned as text,
        // so they compare to strings.
        assertEquals("6", entry.get(0).get("ftotalcpsqty"));
        assertEquals("6", entry.get(0).get("ftotalcpsqty1"));
        // Inventory and on-way kitted quantities in both column pairs: all 6 are on-way, none from
        // inventory.
        assertEquals(Arrays.asList("0", "6", "0", "6"), Arrays.asList(entry.get(0).get("finvcpsqty"),
                entry.get(0).get("fonwaycpsqty"), entry.get(0).get("finvcpsqty1"), entry.get(0).get("fonwaycpsqty1")));
        assertEquals("2024-03-10", String.valueOf(entry.get(0).get("d")));

        // Ordered by level and then required quantity, so the two 30413 rows (4 and 6) land at
        // fixed positions.
        List<Map<String, Object>> subs = CalcNodeHost.query("select s.fclevel, s.fcmaterial, s.fcrequireqty, s.fccpsqty,"
                + " s.fcshortageqty, s.fcisshortage, s.fcpurshortage, s.fcrequirecpsqty, s.fcmaterialgroup"
                + " from t_mrp_materialdetailsen s join t_mrp_materialdetailentry e"
                + " on s.fentryid = e.fentryid where e.fid = 30409 order by s.fclevel, s.fcrequireqty");
        // Four rows: the top at level 0, 30412 at level 1 and 30413 split into two level-2 rows.
        assertEquals(4, subs.size());
        // The top needs 10 and kits 6, leaving a shortage of 4 = 10 - 6, flagged "A".
        assertRow(subs.get(0), "0", 30411L, "10", "6", "4", "A", false);
        // 30412 needs 20 = 10 × 2 and the 20 in stock cover it, so its shortage flag is null.
        assertRow(subs.get(1), "1", 30412L, "20", "20", "0", null, false);
        // the part of 30413 no existing supply serves is a purchase shortage
        assertRow(subs.get(2), "2", 30413L, "4", "0", "4", "A", true);
        // The 6 on the purchase order are fully covered, with no shortage.
        assertRow(subs.get(3), "2", 30413L, "6", "6", "0", null, false);
        // 20 of 30412 are required for the 10 to build; its material group is stored with it
        assertEquals("20", subs.get(1).get("fcrequirecpsqty"));
        assertEquals(30432L, subs.get(1).get("fcmaterialgroup"));
    }

    /**
     * Compares one sub row; levels and quantities are checked as text.
     */
    private static void assertRow(Map<String, Object> row, String level, long material, String require, String cps,
            String shortage, String isShortage, boolean purShortage) {
        assertEquals(level, row.get("fclevel"));
        assertEquals(material, row.get("fcmaterial"));
        assertEquals(require, row.get("fcrequireqty"));
        assertEquals(cps, row.get("fccpsqty"));
        assertEquals(shortage, row.get("fcshortageqty"));
        assertEquals(isShortage, row.get("fcisshortage"));
        // The purchase-shortage flag is stored as "1" or "0".
        assertEquals(purShortage ? "1" : "0", row.get("fcpurshortage"));
    }
}
