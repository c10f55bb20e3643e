/*
 * J09: shortage detail per demand group and material, with the day series of requirement, supply
 * and running shortage.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSTestHelper.doubles;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;

class ASSCreateShortageDetailNewResolverTest {

    @Test
    void sumsEachMaterialOfTheDemandGroupIntoDaySeries() throws Exception {
        assertTrue(CalcNodeHost.run(CalcNodeHost.read("examples/J09-ass-shortage-detail.json")).get(0).acked);

        List<Map<String, Object>> rows = CalcNodeHost.query("select fmaterialid, fdemandgroup, fmaterialtype, fsuppliercapacity,"
                + " finvqty, frequireqty, finrequireqty, fonwayqty, fshortageqty, fcrequireqtytxt_tag, fcincreqtytxt_tag,"
                + " fcshortageqtytxt_tag, fdatetxt_tag from t_mrp_assshortagedetaile where fid = 30909 order by fmaterialid");
        assertEquals(2, rows.size());
        // 30911: 10 + 6 required, 4 in stock, 5 on a purchase order -> 7 short; capacity 50 of its group.
        Map<String, Object> m1 = rows.get(0);
        assertEquals(30903L, m1.get("fdemandgroup"));
        assertEquals(30932L, m1.get("fmaterialtype"));
        assertEquals("50", m1.get("fsuppliercapacity"));
        assertEquals("4", m1.get("finvqty"));
        assertEquals("16", m1.get("frequireqty"));
        assertEquals("6", m1.get("finrequireqty"));
        assertEquals("5", m1.get("fonwayqty"));
        assertEquals("-7", m1.get("fshortageqty"));
        // days 03-04..03-06 (the plan week from Monday): stock on the first day, the shortage runs on
        assertArrayEquals(new double[] {0, 10, 6}, doubles(m1.get("fcrequireqtytxt_tag")));
        assertArrayEquals(new double[] {4, -1, -7}, doubles(m1.get("fcshortageqtytxt_tag")));
        assertEquals(3, doubles(m1.get("fdatetxt_tag")).length);
        // 30912: its requirement of 03-01, before the first day, counts on the first day, also as an
        // included requirement; a new plan order supplies nothing.
        Map<String, Object> m2 = rows.get(1);
        assertEquals("0", m2.get("fonwayqty"));
        assertArrayEquals(new double[] {3, 0, 0}, doubles(m2.get("fcrequireqtytxt_tag")));
        assertEquals("3", m2.get("finrequireqty"));
        assertArrayEquals(new double[] {3, 0, 0}, doubles(m2.get("fcincreqtytxt_tag")));
        assertArrayEquals(new double[] {-3, -3, -3}, doubles(m2.get("fcshortageqtytxt_tag")));
    }
}
