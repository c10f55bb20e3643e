/*
 * J16 and J17: clearing plan orders and collaborative bills. The sharding hint of the delete names
 * a hidden (emptied) column (MRPDataSaveResolver.java:752), so every attempt fails and is retried
 * RETRY_CNT_BY_CLEAR_FAILURE - 1 times; the job still acknowledges, and the bills stay.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.CalcNodeHost;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

class MRPDataSaveResolverClearTest {

    private static int clearAndCount(String example) throws Exception {
        JSONObject input = CalcNodeHost.read(example);
        CalcNodeHost.Delivery d = CalcNodeHost.run(input).get(0);
        assertTrue(d.acked);
        assertNull(d.event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        return CalcNodeHost.query(input.getJSONArray("queries").getString(0)).size();
    }

    @Test
    void planOrderClearStopsAtTheHiddenHintColumn() throws Exception {
        assertEquals(2, clearAndCount("examples/J16-clear-plan-orders.json"));
    }

    @Test
    void collaborativeBillClearStopsAtTheHiddenHintColumn() throws Exception {
        assertEquals(1, clearAndCount("examples/J17-clear-collaborative-bills.json"));
    }
}
