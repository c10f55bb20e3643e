/*
 * The cache key builders: a data key splits back into its parts, and keys of different purposes or
 * arguments never meet.
 */
package kd.mmc.mrp.framework.consts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class MRPRuntimeConstsTest {

    @Test
    void dataKeysSplitBackAndKeysAreDistinctPerPurposeAndArguments() {
        assertArrayEquals(new String[] {"80400", "80401", ""},
                MRPRuntimeConsts.splitDataKey(MRPRuntimeConsts.getDataKey("80400", "80401", "")));
        // a null model id comes back as the text "null"; a suffix keeps its own separators
        assertArrayEquals(new String[] {"80400", "null", "80402|x"},
                MRPRuntimeConsts.splitDataKey(MRPRuntimeConsts.getDataKey("80400", null, "80402|x")));

        String e = "80400";
        String m = "80401";
        List<String> keys = Arrays.asList(MRPRuntimeConsts.getDataKey(e, m, ""), MRPRuntimeConsts.getMetaKey(e, m),
                MRPRuntimeConsts.getMetaColsKey(e, m), MRPRuntimeConsts.getSeparateKey(e, m),
                MRPRuntimeConsts.getRowCountKey(e, m), MRPRuntimeConsts.getSelectBillDataKey(e, m),
                MRPRuntimeConsts.getBalanceSplitKey(e, m), MRPRuntimeConsts.getReplaceOptimumSplitKey(e, m),
                MRPRuntimeConsts.getReserveSplitKey(e, m), MRPRuntimeConsts.getReserveRecordSplitKey(e, m),
                MRPRuntimeConsts.getMaterialKey4ReserveRemovePo(e, m), MRPRuntimeConsts.getMetaDynamicInfoKey(e, m),
                MRPRuntimeConsts.getDependRequireMaterialKey(e, m), MRPRuntimeConsts.getDependRequireMaterialPlanScopeKey(e, m),
                MRPRuntimeConsts.getDependSupplyKey(e, m), MRPRuntimeConsts.getSelectPlanDeleteOrderIdsKey(e, m),
                MRPRuntimeConsts.getSelectPlanDeleteCollIdsKey(e, m), MRPRuntimeConsts.getReplaceKey(e, m),
                MRPRuntimeConsts.getQueryModelRowCountKey(e), MRPRuntimeConsts.getQueryModelTimeCostKey(e),
                MRPRuntimeConsts.getCPSOrderEntryIds(e), MRPRuntimeConsts.getSummarizeKey(e),
                MRPRuntimeConsts.getRequireConfigKey(e), MRPRuntimeConsts.getRequireTrackKey(e),
                MRPRuntimeConsts.getRequireVitCodeKey(e), MRPRuntimeConsts.getRequireMaterialKey(e),
                MRPRuntimeConsts.getSelectBillMaterialKey(e), MRPRuntimeConsts.getSelectBillSizeKey(e),
                MRPRuntimeConsts.getCalculatedMaterialKey(e), MRPRuntimeConsts.getClearHisOrderKey(e),
                MRPRuntimeConsts.getConsistentRecordKey(e), MRPRuntimeConsts.getJumpSourceNoKey(e),
                MRPRuntimeConsts.getReplacePlanOrderKey(e));
        assertEquals(keys.size(), new HashSet<>(keys).size());
        assertNotEquals(MRPRuntimeConsts.getMetaKey("8040", "01"), MRPRuntimeConsts.getMetaKey("80400", "1"));
        // a BOM and replacement plan give one key whether the ids are numbers or texts
        assertEquals(MRPRuntimeConsts.getReplaceKey(80403L, 80404L), MRPRuntimeConsts.getReplaceKey("80403", "80404"));
    }
}
