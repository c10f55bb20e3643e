/*
 * J26: net increment of an ASS run's demand over the MRP run's demand, per org, material and date.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.CalcNodeHost;
import host.CalcNodeHost.Delivery;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

class ASSCalcNetAddResolverTest {

    @Test
    void subtractsTheMrpDemandOfEachDateFromTheAssDemand() throws Exception {
        List<Delivery> deliveries = CalcNodeHost.run(CalcNodeHost.read("examples/J26-ass-net-increment.json"));
        assertTrue(deliveries.get(0).acked);
        assertEquals("[0,0,4,0]", deliveries.get(0).event.getParam(MultiThreadCacheKey.KEY_DETAILS));

        List<String> lines = new ArrayList<>();
        for (Map<String, Object> row : CalcNodeHost.query("select fid, fmaterial, cast(fdemanddate as date) d, fassdemandqty,"
                + " fmrpdemandqty, fnetaddqty, cast(fweekstart as date) w from t_mrp_assnetadddetail_e"
                + " where fid in (46500, 46501) order by fid, fmaterial, fdemanddate")) {
            lines.add(row.get("fid") + " " + row.get("fmaterial") + " " + row.get("d") + " " + row.get("fassdemandqty") + " "
                + row.get("fmrpdemandqty") + " " + row.get("fnetaddqty") + " " + row.get("w"));
        }
        assertEquals(Arrays.asList(
            // ASS 4 + 6 against MRP 6 on 03-20; the MRP-only 04-10 demand is a negative increment
            "46500 46201 2026-03-20 10 6 4 2026-03-16",
            "46500 46201 2026-04-10 0 2 -2 2026-04-06",
            // MRP rows served by a collaborative order or without a supply org do not count
            "46500 46202 2026-03-20 5 0 5 2026-03-16",
            // a material with MRP demand and no ASS detail: all of it is a negative increment
            "46500 46203 2026-03-27 0 4 -4 2026-03-23",
            // an unknown MRP run: the whole ASS demand is the increment
            "46501 46201 2026-03-20 10 0 10 2026-03-16"), lines);
    }
}
