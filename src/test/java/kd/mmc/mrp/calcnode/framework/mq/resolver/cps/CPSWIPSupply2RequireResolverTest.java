/*
 * X2: on-work supply rows of the event's order entity become requirement rows by the plan's
 * wip-supply-to-require column map, cached under the event and material beside the requirement
 * rows already fetched; the orders' entry ids are cached per event. The events name the resolver
 * through KEY_CUSTOM_CLASS_NAME.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.CalcNodeHost;
import host.CalcNodeHost.Delivery;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

class CPSWIPSupply2RequireResolverTest {

    private static IMRPEnvProvider ctx;
    private static List<Delivery> deliveries;

    @BeforeAll
    static void runExample() throws Exception {
        deliveries = CalcNodeHost.run(CalcNodeHost.read("examples/X2-cps-wip-supply-to-require.json"));
        for (Delivery d : deliveries) {
            assertTrue(d.acked);
        }
        ctx = KDCloudCPSEnv.create("50100");
    }

    @Test
    void onWorkOrdersOfTheEntityBecomeRequirements() {
        // the order that is not on work and the om_mftorder order are left out
        assertEquals("[50302 8.0 1715299200000 pom_mftorder true]", requires("50401", "50001").toString());
        assertEquals("[50302]", orderEntryIds("50401"));
        Map<String, String> bucket = MRPCacheManager.getInst().getSubDataMap(ctx, "require-50001");
        assertEquals(new TreeSet<>(Arrays.asList("data|50203|50204|", "data|50401|null|50001")), new TreeSet<>(bucket.keySet()));
    }

    /**
     * With selected bills, an order that was not selected becomes a requirement that is only
     * recorded: the balance leaves it out and restores the selected one alone.
     */
    @Test
    void unselectedOrdersBecomeRequirementsOutsideTheCalculation() {
        String key = MRPRuntimeConsts.getDataKey("50402", null, "50002");
        assertEquals(2, JSON.parseArray(MRPCacheManager.getInst().getSubData(ctx, "require-50002", key)).size());
        assertEquals("[50313 6.0 1715385600000 pom_mftorder true]", requires("50402", "50002").toString());
        assertEquals("[50312, 50313]", orderEntryIds("50402"));
        assertEquals(1, deliveries.get(2).event.getParam(MultiThreadCacheKey.KEY_REPLY_RC));
    }

    /** The cached rows as a balance restores them: entry id, quantity, date, bill entity, joins the calculation. */
    private static List<String> requires(String eventId, String material) {
        String key = MRPRuntimeConsts.getDataKey(eventId, null, material);
        String[] splits = MRPRuntimeConsts.splitDataKey(key);
        String json = MRPCacheManager.getInst().getSubData(ctx, "require-" + material, key);
        RequirementDataTable table = ((KDCloudCPSEnv) ctx).reInitRequireTbl();
        ctx.restoreTableDatas(splits[0], splits[1], material, JSON.parseArray(json, Object[].class), true);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < table.size(); i++) {
            RequireRowData row = table.fetchRow(i);
            assertEquals(Long.valueOf(material), row.getLong(RequireField.MATERIAL.getName()));
            assertEquals(true, row.getValue(RequireField.__ISONWORK__.getName()));
            assertEquals("WIP-50202", row.getValue(CommonField.__MODEL_NUMBER__.name()));
            result.add(row.getValue(RequireField.BILLENTRYID.getName()) + " " + row.getValue(RequireField.QTY.getName()) + " "
                    + row.getValue(RequireField.DATE.getName()) + " " + row.getValue(RequireField.BILL_ENTITY.getName()) + " "
                    + row.getValue(RequireField.__IS_CALC_REQUIRE__.getName()));
        }
        return result;
    }

    private static String orderEntryIds(String eventId) {
        String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getCPSOrderEntryIds(eventId));
        return new TreeSet<>(JSON.parseArray(json, Long.class)).toString();
    }
}
