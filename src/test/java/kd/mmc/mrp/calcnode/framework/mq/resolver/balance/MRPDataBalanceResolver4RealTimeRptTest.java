/*
 * J11: the real-time report's balance of a purchased part: 10 needed, 4 in stock, a plan order of 6.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.CalcNodeHost;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

class MRPDataBalanceResolver4RealTimeRptTest {

    @Test
    void shortageBecomesOnePlanOrder() throws Exception {
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/J11-balance-realtime-report.json")),
                StandardCharsets.UTF_8));
        CalcNodeHost.seed(input);
        CalcNodeHost.Delivery d = CalcNodeHost.deliver(input.getJSONArray("events").getJSONObject(0));

        assertTrue(d.acked);
        assertEquals("[1,1,2,0]", d.event.getParam(MultiThreadCacheKey.KEY_DETAILS));
        Iterator<Map<String, Object>> orders = MRPCacheManager.getInst().getPlanOrders(KDCloudCPSEnv.create("21100"), "21121");
        Map<String, Object> order = orders.next();
        assertEquals(0, new BigDecimal("6").compareTo(new BigDecimal(String.valueOf(order.get("orderqty")))));
        assertEquals("SO-J11", order.get("demandbillno"));
        assertFalse(orders.hasNext());
    }
}
