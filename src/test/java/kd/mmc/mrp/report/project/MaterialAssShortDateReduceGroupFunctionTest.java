/*
 * Builds the three inputs the shortage function reads: the sub-entry rows it reduces, the supply
 * details per component and bill passed to its constructor, and the week periods kept in the MRP
 * cache store under the run's context id. The store is filled first, under the same context id the
 * function receives. The single group's output rows are then indexed by type letter and checked, A
 * to E, month cell by month cell and week cell by week cell.
 */
package kd.mmc.mrp.report.project;

import static kd.mmc.mrp.report.project.ProjectQueryUtilTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.mmc.mrp.framework.cache.MRPCacheManager;

/**
 * Runs the material shortage report function the way ASSMaterialAssshortResolver does: sub-entry
 * rows grouped by org, product line and component, reduced into demand, inventory, in-transit and
 * the weekly and monthly GAP rows.
 */
class MaterialAssShortDateReduceGroupFunctionTest {

    @Test
    void derivesMonthWeekCellsAndGapRows() {
        // Plan date 2026-03-10 makes March the first month column, so the order supply dated 02-15
        // falls before the plan month.
        Date planDate = date(2026, 3, 10);
        String ctxId = "report-fn-1";
        Map<String, Object> columns = ProjectQueryUtil.getAllShowDateColumns(planDate, ProjectQueryUtil.KDMONTHCOUNT, ProjectQueryUtil.KDWEEKCOUNT);
        // The week periods other nodes publish for the run: [start, end] as yyyyMMdd.
        Map<Integer, List<String[]>> weekColumnMap = new LinkedHashMap<>();
        // Each week label has its slashes dropped and is split at the tilde into start and end,
        // keeping the month keys in the order the columns map gives them.
        for (Map.Entry<Integer, List<String>> e : ((Map<Integer, List<String>>) columns.get(ProjectQueryUtil.SHOW_WEEK_COLUMNS)).entrySet()) {
            List<String[]> periods = new ArrayList<>();
            for (String week : e.getValue()) {
                periods.add(week.replace("/", "").split("~"));
            }
            weekColumnMap.put(e.getKey(), periods);
        }
        // The function is built with this same ctxId, which points it at this store entry.
        MRPCacheManager.getDStore(ctxId).set("weekColumnMap", weekColumnMap);

        // Requirement SO1 of component 901 needs 10 on 2026-03-20: 4 from stock, 3 on a purchase
        // order due before the plan month, so 3 are short from the week of the 20th on.
        Map<String, Object> stock = detail("im_inv_realbalance", "4", date(2026, 3, 20), "4", date(2026, 3, 1));
        Map<String, Object> order = detail("pm_purorderbill", "6", date(2026, 3, 20), "3", date(2026, 2, 15));
        Map<String, List<Map<String, Object>>> byBill = new HashMap<>();
        byBill.put("SO1", Arrays.asList(stock, order));
        // Details are keyed by component as text, "901", then by bill, "SO1", matching the
        // cmaterial and creqsourcebillno of the rows below.
        Map<String, Map<String, List<Map<String, Object>>>> details = new HashMap<>();
        details.put("901", byBill);

        RowMeta meta = new RowMeta(new Field[] {new Field("requireorg", DataType.LongType), new Field("productline", DataType.LongType),
            new Field("productfamily", DataType.LongType), new Field("productseries", DataType.LongType),
            new Field("productmodel", DataType.LongType), new Field("requirematerial", DataType.LongType),
            new Field("cmaterial", DataType.LongType), new Field("creqsourcebillno", DataType.StringType),
            new Field("crequiredate", DataType.DateType), new Field("csupplydate", DataType.DateType),
            new Field("csupplytypef7", DataType.StringType), new Field("cpurshortage", DataType.BooleanType)});
        List<Object[]> rows = new ArrayList<>();
        // Two rows of one component and one bill that differ only in supply date and supply type;
        // grouping by org, product line and component puts both in one group.
        rows.add(new Object[] {1L, 5L, 6L, 7L, 8L, 900L, 901L, "SO1", date(2026, 3, 20), date(2026, 3, 1), "im_inv_realbalance", true});
        rows.add(new Object[] {1L, 5L, 6L, 7L, 8L, 900L, 901L, "SO1", date(2026, 3, 20), date(2026, 2, 15), "pm_purorderbill", true});

        // "A" is passed first and "A,B,C,D,E" as the chosen types; one output row per type is
        // expected.
        DataSet result = new MemoryDataSet(meta, rows).groupBy(new String[] {"requireorg", "productline", "cmaterial"})
            .reduceGroup(new MaterialAssShortDateReduceGroupFunction("A", "A,B,C,D,E", columns, planDate, ctxId, details));

        Map<String, Row> byType = new HashMap<>();
        for (Row row : result) {
            byType.put(row.getString("type"), row);
        }
        String march = "date202603";
        String april = "date202604";
        String firstWeek = "date2026030120260301";
        String weekOf20th = "date2026031620260322";
        assertEquals(5, byType.size());
        assertQty("10", byType.get("A"), march);
        assertQty("10", byType.get("A"), weekOf20th);
        assertQty("4", byType.get("B"), march);
        // The 3 in transit on the order due 02-15, before the plan month, show in March and in the
        // first week column.
        assertQty("3", byType.get("C"), march);
        assertQty("3", byType.get("C"), firstWeek);
        // Weekly GAP: a running balance over the weeks, its month cells the weekly minimum.
        assertQty("3", byType.get("D"), firstWeek);
        // By the week of the 20th the balance is 10 needed against 4 in stock and 3 on order, 10 -
        // 4 - 3 = -3, the quantity still short.
        assertQty("-3", byType.get("D"), weekOf20th);
        assertQty("-3", byType.get("D"), march);
        // Monthly GAP: a running balance over the months.
        assertQty("-3", byType.get("E"), march);
        // April has neither demand nor supply, so the monthly balance carries March's -3 forward.
        assertQty("-3", byType.get("E"), april);
        // productfamily is not a grouping field, and it comes out as 0.
        assertEquals(0L, byType.get("A").getLong("productfamily"));
        // showdata echoes the first constructor argument, "A".
        assertEquals("A", byType.get("E").getString("showdata"));
    }

    /**
     * compareTo ignores scale, so 3 and 3.00 match; the field name serves as the failure message.
     */
    private static void assertQty(String expected, Row row, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field);
    }

    /**
     * One supply detail in the form the function reads from the details map: supply type, required
     * quantity and date, supplied quantity and date.
     */
    private static Map<String, Object> detail(String supplyType, String requireQty, Date requireDate, String supplyQty, Date supplyDate) {
        Map<String, Object> m = new HashMap<>();
        m.put("csupplytypef7", supplyType);
        m.put("crequireqty", new BigDecimal(requireQty));
        m.put("crequiredate", requireDate);
        m.put("csupplyqty", new BigDecimal(supplyQty));
        m.put("csupplydate", supplyDate);
        return m;
    }
}
