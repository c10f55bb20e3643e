/*
 * J18: the tracking-number timeline of a material's calculation details gives one record per day,
 * with the days until a shortage is covered.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.edc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.CalcNodeHost;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * Each test runs an EDCCalcEvent through CalcNodeHost and then reads the saved day records back
 * with SQL, asserting their balance quantities and adjustment days.
 */
class MRPEDCCalcResovlerTest {

    @Test
    void shortageOnTheDemandDateIsCoveredThreeDaysLater() throws Exception {
        // The example file carries its own SQL as the first entry of "queries", which is used
        // below to read the day records that this run wrote.
        JSONObject input = CalcNodeHost.read("examples/J18-edc-adjust.json");
        // Only the first delivery is checked, so the example's first event must be the calculation
        // itself.
        CalcNodeHost.Delivery d = CalcNodeHost.run(input).get(0);

        assertTrue(d.acked);
        // The reply's save count of 3 matches the three day records queried below.
        assertEquals(3, d.event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        List<Map<String, Object>> days = CalcNodeHost.query(input.getJSONArray("queries").getString(0));
        assertEquals(3, days.size());
        assertEquals(21830L, days.get(0).get("fbaseunit"));
        // Balance quantities come back as strings and adjustment days as integers; the shortage of
        // 6 on the second day is covered 3 days later, and the third day ends at 0 with no
        // adjustment.
        assertEquals("4", days.get(0).get("fbalanceqty"));
        assertEquals("-6", days.get(1).get("fbalanceqty"));
        assertEquals(3, days.get(1).get("fadjustdays"));
        assertEquals("0", days.get(2).get("fbalanceqty"));
        assertEquals(0, days.get(2).get("fadjustdays"));
    }

    /**
     * A supply carrying its own tracking number goes on that number's timeline, so the demand's
     * timeline is never covered (adjustment -1).
     */
    @Test
    void supplyOfAnotherTrackNumberDoesNotCover() throws Exception {
        // Seeding only writes the tables, so the event is sent separately below; its context 21850
        // is the run log whose number RUN-J18S the query filters on.
        CalcNodeHost.seed(JSON.parseObject("{'tables': {"
                + "'t_mrp_plansetting': [{'fid': 21851, 'fplanmode': 'B'}],"
                + "'t_mrp_caculate_log': [{'fid': 21850, 'fnumber': 'RUN-J18S', 'fplan': 21851, 'fplanorg': 21852, 'fisass': '0'}],"
                + "'t_mrp_calcdetail': [{'fid': 21860, 'fcaculatelog': 'RUN-J18S'}],"
                + "'t_mrp_calcdetailentry': ["
                + "  {'fentryid': 21861, 'fid': 21860, 'fmaterial': 21870, 'frequireorg': 21852, 'ftracknumber': 'T-J18S-A',"
                + "   'fdemanddate': '2024-03-05 00:00:00', 'fdemandqty': 5, 'fsupplydate': '2024-03-02 00:00:00', 'fsupplyqty': 7,"
                + "   'fsuptracknumber': 'T-J18S-B'}]}}"));
        // KEY_MATERIAL_ROWS lists material 21870, the only material of the seeded detail entry.
        CalcNodeHost.Delivery d = CalcNodeHost.deliver(JSON.parseObject("{'class': 'kd.mmc.mrp.framework.mq.event.edc.EDCCalcEvent',"
                + "'context': '21850', 'id': 'e2eb-j18s', 'params': {'KEY_MATERIAL_ROWS': [21870]}}"));

        assertTrue(d.acked);
        // There are two records, one for the demand's tracking number and one for the supply's own
        // number T-J18S-B.
        assertEquals(2, d.event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        // Ordering by tracking number puts A before B, so the indexes below are stable.
        List<Map<String, Object>> days = CalcNodeHost.query("select ftracknumber, fbalanceqty, fadjustdays from t_mrp_edc_adjustdetail"
                + " where frunlogno = 'RUN-J18S' order by ftracknumber");
        assertEquals("T-J18S-A", days.get(0).get("ftracknumber"));
        // The demand of 5 has no supply on its own timeline, so it stays at -5, while the supply
        // of 7 sits alone on B.
        assertEquals("-5", days.get(0).get("fbalanceqty"));
        assertEquals(-1, days.get(0).get("fadjustdays"));
        assertEquals("T-J18S-B", days.get(1).get("ftracknumber"));
        assertEquals("7", days.get(1).get("fbalanceqty"));
    }

    /** Days are counted on the calendar: 28 March to 2 April is 5 days across the clock change of 31 March. */
    @Test
    void daysAcrossAClockChangeAreCalendarDays() throws Exception {
        // The default zone is saved and switched to Berlin so that the dates span the 31 March
        // clock change; the finally block restores it for the tests that follow.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            CalcNodeHost.run(JSON.parseObject("{'tables': {"
                    + "'t_mrp_plansetting': [{'fid': 21881, 'fplanmode': 'B'}],"
                    + "'t_mrp_caculate_log': [{'fid': 21880, 'fnumber': 'RUN-J18D', 'fplan': 21881, 'fplanorg': 21882, 'fisass': '0'}],"
                    + "'t_mrp_calcdetail': [{'fid': 21890, 'fcaculatelog': 'RUN-J18D'}],"
                    + "'t_mrp_calcdetailentry': ["
                    + "  {'fentryid': 21891, 'fid': 21890, 'fmaterial': 21895, 'frequireorg': 21882, 'ftracknumber': 'T-J18D',"
                    + "   'fdemanddate': '2024-03-28 00:00:00', 'fdemandqty': 3, 'fsupplydate': '2024-04-02 00:00:00', 'fsupplyqty': 3}]},"
                    + "'events': [{'class': 'kd.mmc.mrp.framework.mq.event.edc.EDCCalcEvent', 'context': '21880', 'id': 'e2eb-j18d',"
                    + "  'params': {'KEY_MATERIAL_ROWS': [21895]}}]}"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // Ordering by business date makes the first row the demand day of 28 March.
        List<Map<String, Object>> days = CalcNodeHost.query("select fadjustdays from t_mrp_edc_adjustdetail"
                + " where frunlogno = 'RUN-J18D' order by fbizdate");
        assertEquals(5, days.get(0).get("fadjustdays"));
    }
}
