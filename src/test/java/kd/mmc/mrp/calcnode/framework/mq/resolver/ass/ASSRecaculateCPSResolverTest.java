/*
 * J06: recalculates the kitting of a plan's detail entry from its sub-entries.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;

class ASSRecaculateCPSResolverTest {

    @Test
    void writesTheRecalculatedKitToEntryAndSubEntries() throws Exception {
        assertTrue(CalcNodeHost.run(CalcNodeHost.read("examples/J06-ass-recalc-kitting.json")).get(0).acked);

        // 10 of 30611 to build: 12 of 30612 in stock (2 each) allow 6, 30613 arrives 03-12.
        Map<String, Object> entry = CalcNodeHost.query("select frecpsqty, cast(frecpsdate as date) d, freinvcpsqty, freonwaycpsqty"
                + " from t_mrp_materialdetailafe where fentryid = 30603").get(0);
        assertEquals("6", entry.get("frecpsqty"));
        assertEquals("2024-03-12", String.valueOf(entry.get("d")));
        assertEquals("0", entry.get("freinvcpsqty"));
        assertEquals("6", entry.get("freonwaycpsqty"));

        List<Map<String, Object>> subs = CalcNodeHost.query("select fdetailid, fseq, fclevel, fcrecpsqty, fcreshortageqty,"
                + " cast(fpcpsdate as date) p from t_mrp_materialdetailafse where fentryid = 30603 order by fseq");
        assertEquals(30604L, subs.get(0).get("fdetailid"));
        assertEquals("0", subs.get(0).get("fclevel"));
        assertEquals("6", subs.get(0).get("fcrecpsqty"));
        assertEquals("4", subs.get(0).get("fcreshortageqty"));
        assertEquals("1", subs.get(1).get("fclevel"));
        assertEquals("8", subs.get(1).get("fcreshortageqty"));
        assertEquals("2024-03-12", String.valueOf(subs.get(1).get("p")));
        assertEquals("2", subs.get(2).get("fclevel"));
        assertEquals("0", subs.get(2).get("fcreshortageqty"));
    }
}
