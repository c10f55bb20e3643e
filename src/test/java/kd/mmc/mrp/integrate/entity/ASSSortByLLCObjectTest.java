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
        assertEquals("1 P 10;1.1 S 10;1.1.1 R 10;", levels.toString());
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
