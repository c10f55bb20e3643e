/*
 * Work calendars of a run (MRPWorkCalendarManager, OrgBasedCalendarModel): snapping a date to a work
 * day, shifting it by work days, day sequences and rest days as the require adjustment counts them,
 * which organisation's (or material's) calendar applies, and an organisation without a calendar.
 */
package kd.mmc.mrp.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.CalcNodeHost;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

class MRPWorkCalendarManagerTest {

    @Test
    void datesMoveOverTheWorkDaysOfTheCalendarThatApplies() {
        // org 80511 rests on the weekend 03-02/03-03; material 80530 there follows calendar 80540, which rests on 03-04
        CalcNodeHost.seed(JSON.parseObject("{'tables': {"
                + "'t_mrp_plansetting': [{'fid': 80501, 'fplanmode': 'B'}],"
                + "'t_mrp_caculate_log': [{'fid': 80500, 'fnumber': 'RUN-80500', 'fplan': 80501, 'fisass': '0',"
                + "  'fplandate': '2024-03-02 00:00:00'}],"
                + "'t_mpdm_calendar': [{'fid': 80510, 'fcreateorg': 80511}, {'fid': 80540, 'fcreateorg': 80541}],"
                + "'t_mpdm_calendarentry': [{'fentryid': 80512, 'fid': 80510, 'fworkdate': '2024-03-01 00:00:00', 'fdatetype': '1'},"
                + "  {'fentryid': 80513, 'fid': 80510, 'fworkdate': '2024-03-02 00:00:00', 'fdatetype': '2'},"
                + "  {'fentryid': 80514, 'fid': 80510, 'fworkdate': '2024-03-03 00:00:00', 'fdatetype': '2'},"
                + "  {'fentryid': 80542, 'fid': 80540, 'fworkdate': '2024-03-04 00:00:00', 'fdatetype': '2'}],"
                + "'t_mpdm_materialplan': [{'fid': 80531, 'fmasterid': 80530, 'fcreateorg': 80511, 'fcalendar': 80540}]}}"));
        MRPWorkCalendarManager calendars = KDCloudCPSEnv.create("80500").dateManager();
        OrgBasedCalendarModel org = calendars.get("80511");

        // a rest day snaps to the work day before or after it, keeping its time of day
        assertEquals(at(1, 10), org.getDate(at(2, 10), true).getTime());
        assertEquals(at(4, 10), org.getDate(at(3, 10), false).getTime());
        assertEquals(at(5, 0), org.getDate(at(5, 0), true).getTime());
        // n work days later or earlier skip the rest days
        assertEquals(at(5, 0), org.getDate(at(1, 0), false, 2).getTime());
        assertEquals(at(1, 0), org.getDate(at(4, 0), true, 1).getTime());
        assertEquals(at(6, 0), org.getDate(at(5, 0), false, 1).getTime());
        // day sequences less the rest days between give the work days moved (the require adjustment's rule)
        int seq1 = org.getWorkDaySeq(at(1, 0));
        int seq5 = org.getWorkDaySeq(at(5, 0));
        assertEquals(4, seq5 - seq1);
        assertEquals(2, org.calcRestDays(at(1, 0).getTime(), at(5, 0).getTime()));
        assertEquals(0, org.calcRestDays(at(5, 0).getTime(), at(1, 0).getTime()));
        assertEquals(0, org.calcRestDays(at(4, 0).getTime(), at(5, 0).getTime()));
        assertEquals(org.getWorkDaySeq(at(2, 0)), calendars.getPlanDatePeriod("0", "80511"));

        // the supply organisation's calendar, else the production organisation's
        assertEquals(at(1, 0), calendars.get("null", "80511").getDate(at(2, 0), true).getTime());
        assertEquals(at(2, 0), calendars.get("80520", "80511").getDate(at(2, 0), true).getTime());
        // a material whose plan names a calendar follows it; one without keeps its organisation's
        assertEquals(at(2, 0), calendars.get("80511", "0", "80530").getDate(at(2, 0), true).getTime());
        assertEquals(at(3, 0), calendars.get("80511", "0", "80530").getDate(at(4, 0), true).getTime());
        assertEquals(at(1, 0), calendars.get("80511", "0", "80532").getDate(at(2, 0), true).getTime());

        // an organisation without a calendar works every day
        OrgBasedCalendarModel none = calendars.get("80520");
        assertEquals(at(3, 0), none.getDate(at(2, 0), false, 1).getTime());
        assertEquals(0, none.calcRestDays(at(1, 0).getTime(), at(5, 0).getTime()));
    }

    private static Date at(int dayOfMarch, int hour) {
        return Date.from(LocalDateTime.of(2024, 3, dayOfMarch, hour, 0).atZone(ZoneId.systemDefault()).toInstant());
    }
}
