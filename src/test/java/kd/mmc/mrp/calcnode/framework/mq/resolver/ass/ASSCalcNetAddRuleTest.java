/*
 * The period starts of the net increment (J26), through the consumer on run 110701: an ISO week
 * starts on Monday, so a Sunday belongs to the week before while its month is its own.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.millis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.CalcNodeHost;

class ASSCalcNetAddRuleTest {

    /**
     * One cache detail row with a demand of 1 on the start of the given local day; supply org
     * equals require org.
     */
    private static String detail(String day) {
        return "{'requireorg':110702,'supplyorg':110702,'demanddate':" + millis(day) + ",'demandqty':1,'materialattr':'10040'}";
    }

    @Test
    void weeksStartOnMondayAndMonthsOnTheFirst() throws Exception {
        // An ASS run on plan 110700 whose cache holds three rows for material 110711, one each on
        // Saturday 02-28, Sunday 03-01 and Monday 03-02; the event names that material and writes
        // under head 110704.
        String json = "{'tables':{'t_mrp_plansetting':[{'fid':110700,'fplanmode':'B'}],"
            + "'t_mrp_caculate_log':[{'fid':110701,'fnumber':'ASS-110701','fplandate':'2026-02-20 00:00:00','fplan':110700,'fisass':'1'}]},"
            + "'cache':[{'context':'110701','sub':{'material_details-110711':{'0':[" + detail("2026-02-28") + "," + detail("2026-03-01")
            + "," + detail("2026-03-02") + "]}}}],"
            + "'events':[{'class':'kd.mmc.mrp.framework.mq.event.ass.ASSCalcNetAddEvent','context':'110701','id':'110703','node':'n1',"
            + "'params':{'KEY_PO_HEAD_ID':'110704','KEY_DEMAND_GROUP':'110702','KEY_MATERIAL_ID':'[110711]','KEY_CALC_DETAIL_ID':'110799'}}]}";
        // The event must be acked before its written rows are read back.
        assertTrue(CalcNodeHost.run(JSON.parseObject(json)).get(0).acked);

        List<String> lines = new ArrayList<>();
        // The dates are cast to date so each column compares as a plain yyyy-MM-dd day.
        for (Map<String, Object> row : CalcNodeHost.query("select cast(fdemanddate as date) d, cast(fweekstart as date) w,"
                + " cast(fmonthstart as date) m from t_mrp_assnetadddetail_e where fid = 110704 order by fdemanddate")) {
            lines.add(row.get("d") + " " + row.get("w") + " " + row.get("m"));
        }
        // Worked: Saturday 02-28 and Sunday 03-01 share the week of Monday 02-23, yet 03-01 opens
        // month 03-01; Monday 03-02 starts its own week.
        assertEquals(Arrays.asList("2026-02-28 2026-02-23 2026-02-01", "2026-03-01 2026-02-23 2026-03-01",
            "2026-03-02 2026-03-02 2026-03-01"), lines);
    }
}
