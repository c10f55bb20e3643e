/*
 * The kitting of one top requirement over its component levels, as the ASS detail jobs (J04-J07)
 * compute it.
 */
package kd.mmc.mrp.integrate.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class ASSSortByLLCObjectTest {

    // Top P (10 to build by 03-06) <- sub-assembly S (built, lead time 2 days) <- R (10 on order, 03-05);
    // P <- Q (4 in stock, not a key part).
    private static JSONObject top() {
        return row("P", null, "B1", "10", null, null, false).fluentPut("crequiredate", day(6));
    }

    private static List<JSONObject> children() {
        return Arrays.asList(
                row("S", "B1", "B2", "10", null, null, true).fluentPut("cleadtime", 2),
                row("R", "B2", null, "10", "10", day(5), true).fluentPut("csupplytypef7", "pm_purorderbill"),
                row("Q", "B1", null, "10", "4", day(1), false).fluentPut("csupplytypef7", "im_inv_realbalance"));
    }

    @Test
    void subAssemblyIsKittedFromItsComponentsAfterItsLeadTime() {
        JSONObject top = top();
        JSONObject entry = new ASSSortByLLCObject(null, top, "B1", new JSONArray(Arrays.asList((Object) top)),
                new BigDecimal("10"), children(), false, false, false).getEntry();
        // Q limits the kit to 4; S is there 03-07 (R on 03-05 + 2 days), after the requirement date.
        assertEquals(0, new BigDecimal("4").compareTo(entry.getBigDecimal("totalcpsqty")));
        assertEquals(day(7), entry.getDate("cpsdate"));
        assertEquals(0, BigDecimal.ZERO.compareTo(entry.getBigDecimal("invcpsqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(entry.getBigDecimal("totalcpsqty1")));
    }

    @Test
    void keyPartRunCountsOnlyKeyParts() {
        JSONObject top = top();
        ASSSortByLLCObject kit = new ASSSortByLLCObject(null, top, "B1", new JSONArray(Arrays.asList((Object) top)),
                new BigDecimal("10"), children(), false, true, true);
        assertEquals(0, BigDecimal.TEN.compareTo(kit.getEntry().getBigDecimal("totalcpsqty")));
        // sub-entries: the top, then S and its component R; Q is left out of a key-part-only output
        StringBuilder levels = new StringBuilder();
        for (JSONObject sub : kit.getSubEntrys()) {
            levels.append(sub.getString("clevel")).append(' ').append(sub.getString("cmaterial")).append(' ')
                    .append(sub.getBigDecimal("ccpsqty").stripTrailingZeros().toPlainString()).append(';');
        }
        assertEquals("0 P 10;1 S 10;1.1 R 10;", levels.toString());
    }

    @Test
    void sharedComponentsAndLeadTimesOverThreeLevels() {
        // P (10 by 03-20) <- S1 (built in 2 days) and S2 (4 in stock, 6 built in 1 day); both use
        // component C, each with its own rows: C for S2's 6 has only 4 on order.
        JSONObject top = row("P", null, "B1", "10", null, null, false).fluentPut("crequiredate", day(20));
        List<JSONObject> children = Arrays.asList(
                row("S1", "B1", "B2", "10", null, null, false).fluentPut("cleadtime", 2),
                row("S2", "B1", "B3", "4", "4", day(1), false).fluentPut("csupplytypef7", "im_inv_realbalance"),
                row("S2", "B1", "B3", "6", null, null, false).fluentPut("cleadtime", 1),
                row("C", "B2", null, "10", "10", day(5), false).fluentPut("csupplytypef7", "im_inv_realbalance"),
                row("D", "B2", null, "10", "10", day(8), false),
                row("C", "B3", null, "4", "4", day(10), false),
                row("C", "B3", null, "2", null, null, false));
        ASSSortByLLCObject kit = new ASSSortByLLCObject(null, top, "B1", new JSONArray(Arrays.asList((Object) top)),
                new BigDecimal("10"), children, false, false, false);
        JSONObject entry = kit.getEntry();
        // S1: all 10 on 03-08 + 2 days; S2: 4 in stock and 4 built on 03-10 + 1 day (C per unit of
        // S2 built is 6 / 6, not 6 / 10)
        assertEquals(0, new BigDecimal("8").compareTo(entry.getBigDecimal("totalcpsqty")));
        assertEquals(day(11), entry.getDate("cpsdate"));
        assertEquals(0, new BigDecimal("8").compareTo(entry.getBigDecimal("totalcpsqty1")));
        assertEquals(0, BigDecimal.ZERO.compareTo(entry.getBigDecimal("invcpsqty")));
        // each row covers its own requirement; a part to build gets what its components kit
        assertEquals("0 P 8;1 S1 10;1.1 C 10;1.2 D 10;2 S2 4;2 S2 4;2.1 C 4;2.1 C 0;", levels(kit));
    }

    @Test
    void replacementMaterialsTogetherSupplyTheirComponent() {
        // P needs 10 of M or its replacement R (replacement plan 7): 6 of M in stock, 2 of R on
        // order, 2 more of R missing; Q limits nothing.
        JSONObject top = row("P", null, "B1", "10", null, null, false).fluentPut("crequiredate", day(20));
        List<JSONObject> children = Arrays.asList(
                row("M", "B1", null, "6", "6", day(1), false).fluentPut("creplacedata", 7L).fluentPut("csupplytypef7", "im_inv_realbalance"),
                row("R", "B1", null, "2", "2", day(5), false).fluentPut("creplacedata", 7L).fluentPut("creplacepriority", 1),
                row("R", "B1", null, "2", null, null, false).fluentPut("creplacedata", 7L).fluentPut("creplacepriority", 1),
                row("Q", "B1", null, "10", "10", day(1), false).fluentPut("csupplytypef7", "im_inv_realbalance"));
        ASSSortByLLCObject kit = new ASSSortByLLCObject(null, top, "B1", new JSONArray(Arrays.asList((Object) top)),
                new BigDecimal("10"), children, false, false, false);
        assertEquals(0, new BigDecimal("8").compareTo(kit.getEntry().getBigDecimal("totalcpsqty")));
        assertEquals(day(5), kit.getEntry().getDate("cpsdate"));
        assertEquals(0, new BigDecimal("6").compareTo(kit.getEntry().getBigDecimal("invcpsqty")));
        assertEquals("0 P 8;1 M 6;1 R 2;1 R 0;2 Q 10;", levels(kit));
    }

    private static String levels(ASSSortByLLCObject kit) {
        StringBuilder levels = new StringBuilder();
        for (JSONObject sub : kit.getSubEntrys()) {
            levels.append(sub.getString("clevel")).append(' ').append(sub.getString("cmaterial")).append(' ')
                    .append(sub.getBigDecimal("ccpsqty").stripTrailingZeros().toPlainString()).append(';');
        }
        return levels.toString();
    }

    private static JSONObject row(String material, String parentBom, String bom, String require, String supply, Date supplyDate,
            boolean keyPart) {
        JSONObject row = new JSONObject();
        row.put("cmaterial", material);
        row.put("cparentbomid", parentBom);
        row.put("cbomid", bom);
        row.put("crequireqty", new BigDecimal(require));
        row.put("csupplyqty", supply == null ? null : new BigDecimal(supply));
        row.put("csupplydate", supplyDate);
        // a row no existing supply serves is to be built or bought (isshortage "A")
        row.put("isshortage", supply == null ? "A" : null);
        row.put("ciskeypart", keyPart);
        return row;
    }

    private static Date day(int dayOfMarch) {
        return Date.from(LocalDate.of(2024, 3, dayOfMarch).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
