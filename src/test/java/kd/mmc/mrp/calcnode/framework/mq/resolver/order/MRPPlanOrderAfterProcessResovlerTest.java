/*
 * J20: a jump plan order is merged into the plan order that depends on it, then deleted.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.CalcNodeHost;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

class MRPPlanOrderAfterProcessResovlerTest {

    @Test
    void jumpOrderEntriesAreSplicedIntoTheDependantAndTheJumpOrderDeleted() throws Exception {
        JSONObject input = CalcNodeHost.read("examples/J20-merge-jump-orders.json");
        CalcNodeHost.Delivery d = CalcNodeHost.run(input).get(0);

        assertTrue(d.acked);
        assertEquals(1, d.event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        List<Map<String, Object>> entries = CalcNodeHost.query(input.getJSONArray("queries").getString(0));
        assertEquals(3, entries.size());
        // the 20 the jump order does not cover, as a jump supply before the requirement entry
        assertEquals("20", entries.get(0).get("fentryrequireqty"));
        assertEquals("1", entries.get(0).get("fentryisjumpsupply"));
        assertEquals("80", entries.get(1).get("fentryrequireqty"));
        // the jump order's own entry, copied after it
        assertEquals(22032L, entries.get(2).get("fentrymaterial"));
        assertEquals("160", entries.get(2).get("fentryrequireqty"));
        assertEquals(1, CalcNodeHost.query(input.getJSONArray("queries").getString(1)).size());
        assertEquals(0, CalcNodeHost.query("select fentryid from t_mrp_planorderentry where fid = 22010").size());
    }

    /**
     * With scrap ration the split quantities keep their loss by formula A ((qty - fixed) x (1 - rate),
     * at the unit's precision); a jump entry whose source has no jump order becomes a jump supply itself.
     */
    @Test
    void scrapRatedSplitAndEntryWithoutJumpOrder() throws Exception {
        CalcNodeHost.seed(JSON.parseObject("{'tables': {"
                + "'t_bd_measureunits': [{'fid': 22131, 'fnumber': 'KG-J20S', 'fprecision': 2}],"
                + "'t_mrp_plansetting': [{'fid': 22101, 'fplanmode': 'B', 'foutputtype': 'mrp_planorder', 'fisscrapration': '1'}],"
                + "'t_mrp_caculate_log': [{'fid': 22100, 'fnumber': 'RUN-J20S', 'fplan': 22101, 'fplanorg': 22102, 'fisass': '0'}],"
                + "'t_mrp_planorder': ["
                + "  {'fid': 22110, 'fplanoperatenum': 'RUN-J20S', 'forderqty': 80, 'fisjumporder': '1', 'fdependsourceno': 'S-J20S-A'},"
                + "  {'fid': 22120, 'fplanoperatenum': 'RUN-J20S', 'forderqty': 110, 'fisjumporder': '0'}],"
                + "'t_mrp_planorderentry': ["
                + "  {'fentryid': 22121, 'fid': 22120, 'fseq': 1, 'fentryunit': 22131, 'fentryrequireqty': 110, 'fentryfixscrap': 10,"
                + "   'fentryscraprate': 0.1, 'fwastagerateformula': 'A', 'fentryisjumplevel': '1', 'fentryisjumpsupply': '0',"
                + "   'fentrydependsourceno': 'S-J20S-A'},"
                + "  {'fentryid': 22122, 'fid': 22120, 'fseq': 2, 'fentryrequireqty': 5, 'fentryisjumplevel': '1',"
                + "   'fentryisjumpsupply': '0', 'fentrydependsourceno': 'S-J20S-B'}]}}"));
        CalcNodeHost.Delivery d = CalcNodeHost.deliver(JSON.parseObject("{'class': 'kd.mmc.mrp.framework.mq.event.MRPPlanOrderAfterProcessEvent',"
                + "'context': '22100', 'id': 'e2eb-j20s', 'params': {'KEY_MATERIAL_ROWS': ['S-J20S-A', 'S-J20S-B']}}"));

        assertTrue(d.acked);
        assertEquals(1, d.event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        List<Map<String, Object>> entries = CalcNodeHost.query("select fentryrequireqty, fentrystandqty, fentrylossqty, fentryisjumpsupply,"
                + " fentrydependsourceno from t_mrp_planorderentry where fid = 22120 order by fseq");
        assertEquals(3, entries.size());
        // split off: 30 required, (30 - 10) x 0.9 = 18 standard, 12 loss
        assertEquals("30", entries.get(0).get("fentryrequireqty"));
        assertEquals("18", entries.get(0).get("fentrystandqty"));
        assertEquals("12", entries.get(0).get("fentrylossqty"));
        assertEquals("1", entries.get(0).get("fentryisjumpsupply"));
        // kept at the jump order's 80: (80 - 10) x 0.9 = 63 standard, 17 loss
        assertEquals("80", entries.get(1).get("fentryrequireqty"));
        assertEquals("63", entries.get(1).get("fentrystandqty"));
        assertEquals("17", entries.get(1).get("fentrylossqty"));
        // no jump order for S-J20S-B: the entry itself is the jump supply, its quantity unchanged
        assertEquals("S-J20S-B", entries.get(2).get("fentrydependsourceno"));
        assertEquals("1", entries.get(2).get("fentryisjumpsupply"));
        assertEquals("5", entries.get(2).get("fentryrequireqty"));
        // the jump order stays: the plan does not delete merged jump orders
        assertEquals(1, CalcNodeHost.query("select fid from t_mrp_planorder where fid = 22110").size());
    }
}
