/*
 * The kitting report functions the way J22 and J24 run them (groupBy, then reduceGroup of the
 * dataset engine), on rules their examples do not reach: each group's shortage materials, the
 * completed quantity moved back to the requirement's week, increment records kept out of the
 * original demand, the increment types of a product-line summary, and the project kitting rows
 * when no type is chosen.
 */
package kd.mmc.mrp.report.project;

import static kd.mmc.mrp.report.project.ProjectQueryUtilTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Each test builds an in-memory dataset, groups it the way the report job does and reduces each
 * group with one report function. The output rows are indexed by group id plus type letter, so
 * each assertion reads one cell of one output row.
 */
class KittingReduceGroupFunctionTest {

    private static final Date PLAN_DATE = date(2026, 3, 10);
    /**
     * Column order of the sub-entry rows: detail builds its arrays in this order, and detailSet
     * derives each column's type from these names, so a name added here needs a value at the same
     * position in detail.
     */
    private static final String[] DETAIL = {"requireorg", "project", "productline", "producthierarchy", "productfamily",
        "productseries", "productmodel", "requirematerial", "reqsourcebillno", "requiredate", "requireqty", "independrequire",
        "isincrement", "cpsdate", "totalcpsqty", "totalcpsqty1", "clevel", "cmaterial", "creqsourcebillno", "csupplytypef7",
        "csupplyqty", "cpurshortage", "cisshortage"};

    /** A sub-entry row of product line pl (all other keys 1), in the order of DETAIL. */
    private static Object[] detail(long pl, String bill, Date requireDate, String qty, boolean increment, Date cpsDate,
            String total, String total1, String level, long material, boolean short_) {
        // Positions follow DETAIL. requireorg, project and the product keys other than productline
        // are 1, and requirematerial is 100. The bill fills both reqsourcebillno and
        // creqsourcebillno, independrequire is true, csupplytypef7 is null and csupplyqty is zero.
        // short_ sets cpurshortage and makes cisshortage "A", and null totals stay null.
        return new Object[] {1L, 1L, pl, 1L, 1L, 1L, 1L, 100L, bill, requireDate, new BigDecimal(qty), true, increment, cpsDate,
            total == null ? null : new BigDecimal(total), total1 == null ? null : new BigDecimal(total1), level, material, bill, null,
            BigDecimal.ZERO, short_, short_ ? "A" : null};
    }

    private static DataSet detailSet(List<Object[]> rows) {
        Field[] fields = new Field[DETAIL.length];
        for (int i = 0; i < DETAIL.length; i++) {
            String name = DETAIL[i];
            // The checks run in order, so a name that matches several rules takes the first.
            // cpsdate and csupplyqty start with c but end in date or qty, cpurshortage is boolean
            // before the c rule is reached, and creqsourcebillno, csupplytypef7, cisshortage and
            // clevel become strings. cmaterial would become a string too, which the override below
            // corrects.
            DataType type = name.endsWith("date") ? DataType.DateType : name.endsWith("qty") || name.endsWith("qty1")
                ? DataType.BigDecimalType : name.equals("independrequire") || name.equals("isincrement") || name.equals("cpurshortage")
                ? DataType.BooleanType : name.equals("clevel") || name.endsWith("billno") || name.startsWith("c") ? DataType.StringType
                : DataType.LongType;
            fields[i] = new Field(name, type);
        }
        // Index 17 is cmaterial; typed as a long, it matches the long material ids detail writes
        // there.
        fields[17] = new Field("cmaterial", DataType.LongType);
        return new MemoryDataSet(new RowMeta(fields), rows);
    }

    /** Shortage entries of a material: requirement bill -> [{requiredate, cmaterial}]. */
    private static void shortage(Map<String, Map<String, List<Map<String, Object>>>> map, long material, String bill, Date day) {
        // Each material keeps one entry list per bill, and put replaces any earlier list for the
        // same material and bill. The material key is its text form, so 901 becomes "901".
        Map<String, Object> entry = new HashMap<>();
        entry.put("requiredate", day);
        entry.put("cmaterial", material);
        map.computeIfAbsent(String.valueOf(material), k -> new HashMap<>()).put(bill, Collections.singletonList(entry));
    }

    private static Map<String, Row> byGroupAndType(DataSet result, String groupField) {
        Map<String, Row> rows = new HashMap<>();
        for (Row row : result) {
            rows.put(row.getLong(groupField) + row.getString("type"), row);
        }
        return rows;
    }

    @Test
    void materialKittingKeepsEachProductLinesOwnShortageMaterials() {
        List<Object[]> rows = new ArrayList<>();
        // line 1: SO1 (10 on 03-20) short of 901 in March, and an increment record of 4 in April
        rows.add(detail(1L, "SO1", date(2026, 3, 20), "10", false, null, null, null, "0", 100L, false));
        // This level-1 row repeats SO1's requireqty of 10 next to component 901, which is short;
        // type A still shows 10 for March, not 20.
        rows.add(detail(1L, "SO1", date(2026, 3, 20), "10", false, null, null, null, "1", 901L, true));
        rows.add(detail(1L, "SO3", date(2026, 4, 10), "4", true, null, null, null, "0", 100L, false));
        // line 2: SO2 short of 902 in April only
        rows.add(detail(2L, "SO2", date(2026, 4, 20), "5", false, null, null, null, "0", 100L, false));
        rows.add(detail(2L, "SO2", date(2026, 4, 20), "5", false, null, null, null, "1", 902L, true));
        Map<String, Map<String, List<Map<String, Object>>>> shortages = new HashMap<>();
        shortage(shortages, 901L, "SO1", date(2026, 3, 20));
        shortage(shortages, 902L, "SO2", date(2026, 4, 20));
        // Both month and week columns are built with the report's counts, and the output cell
        // names such as date202603 come from them.
        Map<String, Object> columns = ProjectQueryUtil.getAllShowDateColumns(PLAN_DATE, ProjectQueryUtil.KDMONTHCOUNT,
            ProjectQueryUtil.KDWEEKCOUNT);

        Map<String, Row> out = byGroupAndType(detailSet(rows).groupBy(new String[] {"requireorg", "productline"}).reduceGroup(
            new MaterialKittingMaterialDetailDataReduceGroupFunction("mrp_materialdetail_before", "A", "A,B,G", columns, PLAN_DATE,
                shortages)), "productline");
        // the increment record counts in B, not in the original demand A
        assertEquals("10", out.get("1A").getString("date202603"));
        // April holds only SO3, an increment, so the original-demand row shows an empty string
        // there rather than 4 or 0.
        assertEquals("", out.get("1A").getString("date202604"));
        assertEquals("4", out.get("1B").getString("date202604"));
        // G rows hold a JSON object from month column to the short materials of that month, here
        // March for SO1 and April for SO2.
        assertEquals("{\"date202603\":[901]}", out.get("1G").getString("shortagematerial"));
        assertEquals("{\"date202604\":[902]}", out.get("2G").getString("shortagematerial"));
    }

    @Test
    void projectKittingMovesTheCompletedQuantityBackToTheRequirement() {
        List<Object[]> rows = new ArrayList<>();
        // project 1, line 1: 8 complete on 03-25, 3 of them by the requirement date 03-18
        rows.add(detail(1L, "SO1", date(2026, 3, 18), "8", false, date(2026, 3, 25), "8", "3", "0", 100L, false));
        rows.add(detail(1L, "SO1", date(2026, 3, 18), "8", false, date(2026, 3, 25), "8", "3", "1", 901L, true));
        // line 2: short of 902 in April
        rows.add(detail(2L, "SO2", date(2026, 4, 20), "5", false, null, null, null, "0", 100L, false));
        rows.add(detail(2L, "SO2", date(2026, 4, 20), "5", false, null, null, null, "1", 902L, true));
        Map<String, Map<String, List<Map<String, Object>>>> shortages = new HashMap<>();
        shortage(shortages, 901L, "SO1", date(2026, 3, 18));
        shortage(shortages, 902L, "SO2", date(2026, 4, 20));
        // Built from the plan date alone; the week cell names below hold each week's first and
        // last day.
        Map<String, Object> columns = ProjectQueryUtil.getAllShowDateColumns(PLAN_DATE);

        // Groups by project, org and product line, with "D,G" as the chosen types; only the D
        // (complete) and G (shortage) rows are read.
        Map<String, Row> out = byGroupAndType(detailSet(rows).groupBy(new String[] {"project", "requireorg", "productline"})
            .reduceGroup(new ProjectKittingMaterialDetailDataReduceGroupFunction("mrp_materialdetail_before", "B", "D,G", columns,
                PLAN_DATE, shortages)), "productline");
        Row complete = out.get("1D");
        // Of the 8 complete on 03-25, totalcpsqty1 says 3 were ready by the requirement date
        // 03-18. Those 3 land in the week 03-16 to 03-22 and the other 8 - 3 = 5 stay in the week
        // 03-23 to 03-29, while the March cell still holds all 8.
        assertEquals(0, new BigDecimal("5").compareTo(complete.getBigDecimal("date2026032320260329")));
        assertEquals(0, new BigDecimal("3").compareTo(complete.getBigDecimal("date2026031620260322")));
        assertEquals(0, new BigDecimal("8").compareTo(complete.getBigDecimal("date202603")));
        assertEquals("{\"date202603\":[901]}", out.get("1G").getString("shortagematerial"));
        assertEquals("{\"date202604\":[902]}", out.get("2G").getString("shortagematerial"));
    }

    @Test
    void projectKittingDateFillsEveryTypeWhenNoTypeIsChosen() {
        String[] names = {"materialdetailentryid", "productionorgunit", "producthierarchy", "projectnumber", "mrp_productline",
            "material", "mrp_id", "mrp_billentryid", "mrp_isincrement", "independrequire", "cpurshortage", "billdate",
            "requiredate", "cpsdate", "demandqty", "totalcpsqty", "totalcpsqty1", "csupplyqty", "cmaterial", "reqsourcebillno",
            "clevel", "cisshortage", "csupplytypef7"};
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            // Index bands: 0-7 longs, 8-10 booleans, 11-13 dates, 14-17 decimals, 18 cmaterial as
            // a long and 19-22 strings, so a name moved in the array must stay in its band.
            fields[i] = new Field(names[i], i < 8 ? DataType.LongType : i < 11 ? DataType.BooleanType : i < 14 ? DataType.DateType
                : i < 18 ? DataType.BigDecimalType : i < 19 ? DataType.LongType : DataType.StringType);
        }
        // project 7: 6 required on 03-20, 6 complete on 03-25
        List<Object[]> rows = Collections.singletonList(new Object[] {1L, 3L, 1L, 7L, 1L, 100L, 11L, 12L, false, true, false,
            date(2026, 3, 20), date(2026, 3, 20), date(2026, 3, 25), new BigDecimal("6"), new BigDecimal("6"), BigDecimal.ZERO,
            BigDecimal.ZERO, 100L, "SO1", "0", null, null});
        Map<String, Object> columns = ProjectQueryUtil.getAllShowDateColumns(PLAN_DATE);

        // The input groups by projectnumber, but the output rows carry it as project, which
        // byGroupAndType reads; the chosen-type string is empty.
        Map<String, Row> out = byGroupAndType(new MemoryDataSet(new RowMeta(fields), rows).groupBy(new String[] {"projectnumber"})
            .reduceGroup(new ProjectKittingDateReduceGroupFunction("mrp_materialdetail_before", "A", "", columns, PLAN_DATE)),
            "project");
        // One project yields seven output rows, as the keys differ only by type letter.
        assertEquals(7, out.size());
        assertEquals("6", out.get("7A").getString("date202603"));
        // The 6 complete on 03-25 fall in March, like the 6 required on 03-20.
        assertEquals("6", out.get("7D").getString("date202603"));
        // The input's productionorgunit, 3, comes out as requireorg on the rows.
        assertEquals(3L, out.get("7F").getLong("requireorg"));
    }

    @Test
    void projectDemandSumsOriginalDemandOnceAndNamesTheIncrementTypesOfOneMaterial() {
        RowMeta meta = new RowMeta(new Field[] {new Field("productionorgunit", DataType.LongType),
            new Field("projectnumber", DataType.LongType), new Field("mrp_productline", DataType.LongType),
            new Field("mrp_isincrement", DataType.BooleanType), new Field("material", DataType.LongType),
            new Field("billdate", DataType.DateType), new Field("demandqty", DataType.BigDecimalType),
            new Field("mrp_id", DataType.LongType), new Field("dji_incrementtype", DataType.StringType)});
        List<Object[]> rows = new ArrayList<>();
        // line 1: a February bill (booked in March), the same record twice, and an increment of type X
        rows.add(new Object[] {1L, 1L, 1L, false, 100L, date(2026, 2, 10), new BigDecimal("2"), 11L, null});
        rows.add(new Object[] {1L, 1L, 1L, false, 100L, date(2026, 3, 20), new BigDecimal("5"), 12L, null});
        rows.add(new Object[] {1L, 1L, 1L, false, 100L, date(2026, 3, 20), new BigDecimal("5"), 12L, null});
        rows.add(new Object[] {1L, 1L, 1L, true, 100L, date(2026, 3, 20), new BigDecimal("4"), 13L, "X"});
        // line 2: increments of two materials name no single material
        rows.add(new Object[] {1L, 1L, 2L, true, 200L, date(2026, 3, 20), new BigDecimal("1"), 14L, "X"});
        rows.add(new Object[] {1L, 1L, 2L, true, 201L, date(2026, 3, 20), new BigDecimal("1"), 15L, "Y"});

        // Grouped by org, project and product line, with empty maps for the function's last two
        // arguments; output rows are indexed by productline.
        Map<String, Row> out = byGroupAndType(new MemoryDataSet(meta, rows).groupBy(new String[] {"productionorgunit",
            "projectnumber", "mrp_productline"}).reduceGroup(new ProjectKittingDemandDataReduceGroupFunction("mrp_materialdetail_before",
            "B", "A", ProjectQueryUtil.getAllShowDateColumns(PLAN_DATE), PLAN_DATE, new HashMap<>(), new HashMap<>())), "productline");
        Row original = out.get("1A");
        assertEquals("7", original.getString("date202603"));
        assertEquals("2", original.getString("date2026030120260301"));
        assertEquals("X", original.getString("dji_incrementtype"));
        assertEquals(100L, original.getLong("requirematerial"));
        assertEquals(" ", out.get("2A").getString("dji_incrementtype"));
        assertEquals(0L, out.get("2A").getLong("requirematerial"));
    }
}
