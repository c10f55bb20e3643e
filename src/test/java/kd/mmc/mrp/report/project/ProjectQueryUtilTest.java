/*
 * The period bucketing of the project and material reports, and the report columns that a report
 * plug-in builds from the same shown dates (initColumnList / initColumnListN).
 */
package kd.mmc.mrp.report.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.mmc.mrp.framework.cache.MRPCacheManager;

class ProjectQueryUtilTest {

    private static final Date PLAN_DATE = date(2026, 3, 10);

    @Test
    void bucketsDatesIntoMonthAndWeekColumns() {
        Map<String, Object> shown = ProjectQueryUtil.getAllShowDateColumns(PLAN_DATE);
        List<String> months = (List<String>) shown.get(ProjectQueryUtil.SHOW_MONTH_COLUMNS);
        assertEquals(9, months.size());
        assertEquals("2026/03", months.get(0));
        assertEquals("2026/11", months.get(8));
        // Weeks run Monday to Sunday from the first of the plan month, cut at each month end, and
        // are keyed by the month they end in: 50 in all.
        Map<Integer, List<String>> weeks = (Map<Integer, List<String>>) shown.get(ProjectQueryUtil.SHOW_WEEK_COLUMNS);
        assertEquals(Arrays.asList("2026/03/01~2026/03/01", "2026/03/02~2026/03/08", "2026/03/09~2026/03/15",
            "2026/03/16~2026/03/22", "2026/03/23~2026/03/29", "2026/03/30~2026/03/31"), weeks.get(202603));
        assertEquals("2026/04/01~2026/04/05", weeks.get(202604).get(0));
        assertEquals(50, weeks.values().stream().mapToInt(List::size).sum());

        assertEquals("date202603", ProjectQueryUtil.parseDateFieldKeyMonth(date(2026, 3, 31)));
        assertEquals("date2026033020260331", ProjectQueryUtil.parseDateFieldKeyWeek(date(2026, 3, 31), weeks));
        assertNull(ProjectQueryUtil.parseDateFieldKeyWeek(date(2028, 1, 1), weeks));

        // The other overload reads the run's published periods [yyyyMMdd, yyyyMMdd]; an unreadable
        // period is skipped.
        Map<Integer, List<String[]>> published = new HashMap<>();
        published.put(202603, Arrays.asList(new String[] {"2026-03-16", "x"}, new String[] {"20260316", "20260322"}));
        MRPCacheManager.getDStore("49001").set("weekColumnMap", published);
        assertEquals("date2026031620260322", ProjectQueryUtil.parseDateFieldKeyWeek(date(2026, 3, 20), "49001"));
        assertNull(ProjectQueryUtil.parseDateFieldKeyWeek(date(2026, 3, 23), "49001"));
    }

    @Test
    void buildsReportColumnsFromTheShownDates() throws Exception {
        // A report plug-in passes the shown dates of the run as a serialized custom parameter.
        ReportQueryParam param = new ReportQueryParam();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(ProjectQueryUtil.getAllShowDateColumns(PLAN_DATE));
        }
        param.getCustomParam().put("allShowDateColumns", Base64.getEncoder().encodeToString(bytes.toByteArray()));

        List<AbstractReportColumn> columns = new ArrayList<>();
        ProjectQueryUtil.initColumnList(columns, param, "decimal", true);
        // The nine months, then one group per month that weeks end in (ten), in month order: March's six first.
        assertEquals(9 + 10, columns.size());
        assertTrue(columns.get(8) instanceof ReportColumn);
        assertEquals("date202603", columns.get(0).getFieldKey());
        assertEquals("2026/03", columns.get(0).getCaption().toString());
        ReportColumnGroup marchWeeks = (ReportColumnGroup) columns.get(9);
        assertEquals("dategroup202603", marchWeeks.getFieldKey());
        assertEquals(6, marchWeeks.getChildren().size());
        assertEquals("date2026030220260308", marchWeeks.getChildren().get(1).getFieldKey());
        assertEquals("03/02~03/08", marchWeeks.getChildren().get(1).getCaption().toString());

        // The numbered layout: groups of the shown months only; April's five weeks.
        List<AbstractReportColumn> numbered = new ArrayList<>();
        ProjectQueryUtil.initColumnListN(numbered, param, "decimal", false);
        assertEquals("month1", numbered.get(0).getFieldKey());
        assertEquals(18, numbered.size());
        assertEquals(5, ((ReportColumnGroup) numbered.get(10)).getChildren().size());
        assertEquals("week7", ((ReportColumnGroup) numbered.get(10)).getChildren().get(0).getFieldKey());
        assertEquals("04/01~04/05", ((ReportColumnGroup) numbered.get(10)).getChildren().get(0).getCaption().toString());

        List<AbstractReportColumn> none = new ArrayList<>();
        ProjectQueryUtil.initColumnList(none, new ReportQueryParam(), "decimal", true);
        assertTrue(none.isEmpty());
    }

    static Date date(int y, int m, int d) {
        return Date.from(LocalDate.of(y, m, d).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
