/*
 * J07: recalculates the kitting of an order's detail entry and spreads it over the requirements
 * the order serves.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;

class ASSRecaculateCPS4OrderResolverTest {

    @Test
    void kitsTheOrderAndCountsOnlyWhatReachesEachRequirementInTime() throws Exception {
        assertTrue(CalcNodeHost.run(CalcNodeHost.read("examples/J07-ass-recalc-kitting-order.json")).get(0).acked);

        // 8 of 30711: 5 of 30712 in stock, 8 of 30713 due 03-15 -> 5 kitted on 03-15. The higher
        // priority requirement (3, due 03-18) gets 3 in time; the other (due 03-10) gets 2, late.
        Map<String, Object> entry = CalcNodeHost.query("select frecpsqty, cast(frecpsdate as date) d, finvcpsqty2, fonwaycpsqty2,"
                + " ftotalcpsqty2 from t_mrp_materialdetailafe where fentryid = 30703").get(0);
        assertEquals("5", entry.get("frecpsqty"));
        assertEquals("2024-03-15", String.valueOf(entry.get("d")));
        assertEquals("0", entry.get("finvcpsqty2"));
        assertEquals("3", entry.get("fonwaycpsqty2"));
        assertEquals("3", entry.get("ftotalcpsqty2"));
        assertEquals("3", CalcNodeHost.query("select fcreshortageqty from t_mrp_materialdetailafse where fdetailid = 30704")
                .get(0).get("fcreshortageqty"));
    }
}
