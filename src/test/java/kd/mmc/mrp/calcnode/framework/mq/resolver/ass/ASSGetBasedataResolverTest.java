/*
 * X1: a supplier capacity becomes one virtual supply row a working day, from the plan date plus
 * the material's lead time to the end of the plan outlook; the event names the resolver through
 * KEY_CUSTOM_CLASS_NAME.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import host.CalcNodeHost;
import host.CalcNodeHost.Delivery;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;

class ASSGetBasedataResolverTest {

    @Test
    void cachesOneVirtualSupplyPerWorkingDayOfTheWindow() throws Exception {
        for (Delivery d : CalcNodeHost.run(CalcNodeHost.read("examples/X1-ass-supplier-capacity.json"))) {
            assertTrue(d.acked);
        }
        IMRPEnvProvider ctx = KDCloudCPSEnv.create("31101");
        // plan date 03-04, outlook 10 days; 03-07 is no working day, 03-20 is past the outlook
        assertEquals("[2024-03-06 5, 2024-03-08 5]", supplies(ctx, "31104", "31111").toString()); // lead time 2
        assertEquals("[2024-03-05 7, 2024-03-06 7, 2024-03-08 7]", supplies(ctx, "31107", "31112").toString());
    }

    private static List<String> supplies(IMRPEnvProvider ctx, String eventId, String material) {
        Map<String, Integer> cols = ctx.supplyDatas().getColIdx();
        Map<String, String> cached = MRPCacheManager.getInst().getSubDataMap(ctx, "supply-" + material);
        JSONArray rows = JSON.parseArray(cached.get(MRPRuntimeConsts.getDataKey(eventId, null, material)));
        List<String> result = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONArray row = rows.getJSONArray(i);
            assertEquals(material, row.getString(cols.get(SupplyField.MATERIAL.getName())));
            assertEquals("mrp_supcapacity", row.getString(cols.get(SupplyField.BILL_ENTITY.getName())));
            assertTrue(row.getBooleanValue(cols.get(SupplyField.__VIRTUAL_SUPPLY__.getName())));
            result.add(new SimpleDateFormat("yyyy-MM-dd").format(new Date(row.getLongValue(cols.get(SupplyField.DATE.getName()))))
                    + " " + row.getString(cols.get(SupplyField.QTY.getName())));
        }
        return result;
    }
}
