/*
 * J10: copies the chosen detail entries and their sub-entries to the recalculation tables, by
 * one insert-select or, sharded, read and written in batches.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;
import host.CalcNodeHost.Delivery;

/**
 * Runs example J10, whose events cover both copy paths, and checks that only the named entries and
 * their sub-entries reach the recalculation tables.
 */
class ASSRestoreReCalcDetailResolverTest {

    @Test
    void copiesOnlyTheNamedEntriesOnBothPaths() throws Exception {
        // The example yields several deliveries, and each one must be acked.
        for (Delivery d : CalcNodeHost.run(CalcNodeHost.read("examples/J10-ass-restore-recalc-detail.json"))) {
            assertTrue(d.acked);
        }
        List<Map<String, Object>> entries = CalcNodeHost.query("select fentryid, frequirematerial, ftotalcpsqty"
                + " from t_mrp_materialdetailafe where fid = 31002 order by fentryid");
        // Exactly two entries of header 31002 are copied, ordered by entry id so materials 31011
        // and 31012 line up.
        assertEquals(2, entries.size());
        assertEquals(31011L, entries.get(0).get("frequirematerial"));
        assertEquals("6", entries.get(0).get("ftotalcpsqty"));
        assertEquals(31012L, entries.get(1).get("frequirematerial"));
        List<Map<String, Object>> subs = CalcNodeHost.query("select fdetailid, fentryid, fccpsqty from t_mrp_materialdetailafse"
                + " where fentryid in (31003, 31004, 31005) order by fdetailid");
        // Across entries 31003 to 31005 only two sub-entries arrive: 31006 first, then one
        // belonging to entry 31004.
        assertEquals(2, subs.size());
        assertEquals(31006L, subs.get(0).get("fdetailid"));
        assertEquals("12", subs.get(0).get("fccpsqty"));
        assertEquals(31004L, subs.get(1).get("fentryid"));
    }
}
