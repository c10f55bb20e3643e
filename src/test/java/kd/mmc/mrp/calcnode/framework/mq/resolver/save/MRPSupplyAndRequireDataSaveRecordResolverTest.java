/*
 * J19: the requirement rows a fetch job left in the cache are saved as requirement records.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.CalcNodeHost;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * Each test starts from rows seeded into the host's tables and cache, delivers one save-record
 * event, and compares the reply's save count with the records read back.
 */
class MRPSupplyAndRequireDataSaveRecordResolverTest {

    @Test
    void cachedRequirementRowsBecomeRecordsOfTheRun() throws Exception {
        JSONObject input = CalcNodeHost.read("examples/J19-save-records.json");
        CalcNodeHost.Delivery d = CalcNodeHost.run(input).get(0);

        assertTrue(d.acked);
        // The reply counts saved rows, and it matches the two records the example's first query
        // returns.
        assertEquals(2, d.event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        List<Map<String, Object>> rows = CalcNodeHost.query(input.getJSONArray("queries").getString(0));
        assertEquals(2, rows.size());
        Map<String, Object> first = rows.get(0);
        assertEquals(21902L, first.get("fplanorg"));
        assertEquals(21920L, first.get("fmrpdatasource"));
        assertEquals(21910L, first.get("fmaterial"));
        assertEquals("10", first.get("fdemandqty"));
        assertEquals("5.5", rows.get(1).get("fdemandqty"));
        assertEquals("SO-J19-2", rows.get(1).get("fbillnumber"));
    }

    /**
     * Any type but "0" saves supply records; batches of PLAN_ORDER_SAVE_BATCH rows all count; a
     * material without cached rows adds nothing; without cached metas nothing is saved or replied.
     */
    @Test
    void supplyRowsInBatchesAndNoMetasNoSave() throws Exception {
        // The meta entry lists three field names and each cached row lines up with them, so the
        // first row reads as material 21960, qty 3.5, bill PO-J19S-1; PLAN_ORDER_SAVE_BATCH of 1
        // puts each row in its own batch.
        CalcNodeHost.seed(JSON.parseObject("{'tables': {"
                + "'t_mrp_plansetting': [{'fid': 21951, 'fplanmode': 'B'}],"
                + "'t_mrp_caculate_log': [{'fid': 21950, 'fnumber': 'RUN-J19S', 'fplan': 21951, 'fplanorg': 21952, 'fisass': '0'}],"
                + "'t_mrp_caculate_logparam': [{'fentryid': 21953, 'fid': 21950, 'fseq': 1, 'fparamkey': 'PLAN_ORDER_SAVE_BATCH', 'fparamvalue': '1'}]},"
                + "'cache': [{'context': '21950', 'data': {'meta|e2eb-j19s-fetch|21970': ['entryentity.material', 'entryentity.qty', 'entryentity.billnumber']},"
                + "  'sub': {'supply-21960': {'data|e2eb-j19s-fetch|21970|': [[21960, 3.5, 'PO-J19S-1'], [21960, 2.0, 'PO-J19S-2']]}}}]}"));
        // KEY_MATERIAL_ID is left open so the same event can go out once with the id the cached
        // meta key uses and once with an id that has no meta; type "1" asks for supply records,
        // and row 21961 has nothing cached.
        String event = "{'class': 'kd.mmc.mrp.framework.mq.event.MRPDataSaveRecordEvent', 'context': '21950', 'id': 'e2eb-j19s',"
                + "'params': {'KEY_MODEL_ID': '21970', 'KEY_RES_DATA_TYPE': '1', 'KEY_MATERIAL_ID': '%s', 'KEY_MATERIAL_ROWS': [21960, 21961]}}";

        CalcNodeHost.Delivery d = CalcNodeHost.deliver(JSON.parseObject(String.format(event, "e2eb-j19s-fetch")));
        assertTrue(d.acked);
        // With a batch size of 1 the two rows are saved in two batches, and the count of 2 shows
        // both batches are added up while 21961 adds none.
        assertEquals(2, d.event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        List<Map<String, Object>> rows = CalcNodeHost.query("select fmaterial, fqty, fbillnumber from t_mrp_supply_model_record"
                + " where frunlog = 21950 order by fbillnumber");
        assertEquals(2, rows.size());
        assertEquals("3.5", rows.get(0).get("fqty"));
        // Type "1" writes only to the supply record table, so no demand record appears for this
        // run.
        assertEquals(0, CalcNodeHost.query("select fid from t_mrp_demandbill_record where frunlog = 21950").size());

        // No meta is cached under this id, so the event is still acknowledged but no save count is
        // set in the reply.
        d = CalcNodeHost.deliver(JSON.parseObject(String.format(event, "e2eb-j19s-unknown")));
        assertTrue(d.acked);
        assertNull(d.event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        // The record count is unchanged from the first delivery, so the second one wrote nothing.
        assertEquals(2, CalcNodeHost.query("select fid from t_mrp_supply_model_record where frunlog = 21950").size());
    }
}
