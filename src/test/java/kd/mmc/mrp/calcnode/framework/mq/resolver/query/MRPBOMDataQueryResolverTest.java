/*
 * The BOM fetch (J14) with materials selected on source bills expands the BOM level by level from
 * them, filtering the source entity on the field the model maps to the parent material, and leaves
 * BOMs outside the selection out (examples/J14-bom-selected-materials.json).
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.CalcNodeHost;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;

class MRPBOMDataQueryResolverTest {

    @Test
    void selectedMaterialsAreExpandedLevelByLevel() throws Exception {
        List<CalcNodeHost.Delivery> deliveries = CalcNodeHost.run(CalcNodeHost.read("examples/J14-bom-selected-materials.json"));
        assertTrue(deliveries.get(0).acked);

        IMRPEnvProvider ctx = KDCloudCPSEnv.create("11100");
        Map<String, String> chunk = MRPCacheManager.getInst().getSubDataMap(ctx, "bom-0");
        List<Object[]> rows = JSON.parseArray(chunk.get(MRPRuntimeConsts.getDataKey("11501", "11203", "")), Object[].class);
        // [material, bomid, childmaterial, childqty]: the selected product's BOM, then its child's
        assertEquals(2, rows.size());
        assertEquals(11002L, ((Number) rows.get(0)[2]).longValue());
        assertEquals(11003L, ((Number) rows.get(1)[2]).longValue());
        assertEquals("2", MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey("11203")));
    }
}
