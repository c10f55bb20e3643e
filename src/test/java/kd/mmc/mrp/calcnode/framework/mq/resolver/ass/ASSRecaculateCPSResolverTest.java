/*
 * J06: recalculates the kitting of a plan's detail entry from its sub-entries.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.CalcNodeHost;

/**
 * Runs example J06 twice: once as given, and once rewritten into the 316 id range as a key-part
 * run.
 */
class ASSRecaculateCPSResolverTest {

    @Test
    void writesTheRecalculatedKitToEntryAndSubEntries() throws Exception {
        assertTrue(CalcNodeHost.run(CalcNodeHost.read("examples/J06-ass-recalc-kitting.json")).get(0).acked);

        // 10 of 30611 to build: 12 of 30612 in stock (2 each) allow 6, 30613 arrives 03-12.
        Map<String, Object> entry = CalcNodeHost.query("select frecpsqty, cast(frecpsdate as date) d, freinvcpsqty, freonwaycpsqty"
                + " from t_mrp_materialdetailafe where fentryid = 30603").get(0);
        // 12 of 30612 in stock at 2 per unit allow 6 of the 10, so 6 are kitted.
        assertEquals("6", entry.get("frecpsqty"));
        // The kit date is the arrival date of 30613, the later component.
        assertEquals("2024-03-12", String.valueOf(entry.get("d")));
        assertEquals("0", entry.get("freinvcpsqty"));
        // All 6 kitted count as on-way rather than from inventory, since they wait for the
        // arriving 30613.
        assertEquals("6", entry.get("freonwaycpsqty"));

        // Ordering by fseq makes list positions 0, 1 and 2 the sub-entries in their sequence.
        List<Map<String, Object>> subs = CalcNodeHost.query("select fdetailid, fseq, fclevel, fcrecpsqty, fcreshortageqty,"
                + " cast(fpcpsdate as date) p from t_mrp_materialdetailafse where fentryid = 30603 order by fseq");
        assertEquals(30604L, subs.get(0).get("fdetailid"));
        assertEquals("0", subs.get(0).get("fclevel"));
        assertEquals("6", subs.get(0).get("fcrecpsqty"));
        // 10 to build minus 6 kitted leaves a shortage of 4 on the level 0 sub-entry.
        assertEquals("4", subs.get(0).get("fcreshortageqty"));
        assertEquals("1", subs.get(1).get("fclevel"));
        assertEquals("8", subs.get(1).get("fcreshortageqty"));
        assertEquals("2024-03-12", String.valueOf(subs.get(1).get("p")));
        assertEquals("2", subs.get(2).get("fclevel"));
        assertEquals("0", subs.get(2).get("fcreshortageqty"));
    }

    @Test
    void keyPartRunWithoutKeyPartsKitsNothing() throws Exception {
        // run 31601: the same rows in a key-part run, where neither component is a key part
        String json = new String(Files.readAllBytes(Paths.get("examples/J06-ass-recalc-kitting.json")), StandardCharsets.UTF_8);
        // The plain text replace rewrites every "306", ids and any other text, to "316", so entry
        // 30603 becomes 31603; every "B" value also gains fiskeypart "1".
        JSONObject input = JSON.parseObject(json.replace("306", "316").replace("\"B\"", "\"B\", \"fiskeypart\": \"1\""));
        assertTrue(CalcNodeHost.run(input).get(0).acked);
        Map<String, Object> entry = CalcNodeHost.query("select frecpsqty, frecpsdate from t_mrp_materialdetailafe"
                + " where fentryid = 31603").get(0);
        // Nothing is kitted, so the quantity stays 0 and no kit date is written.
        assertEquals("0", entry.get("frecpsqty"));
        assertNull(entry.get("frecpsdate"));
    }
}
