/*
 * The run cache: entries of two runs stay apart, detail lists stored in batches come back whole and
 * in order, and rows a query resolver cached become rows of an environment table.
 */
package kd.mmc.mrp.framework.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.CalcNodeHost;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;

class MRPCacheManagerTest {

    private static IMRPEnvProvider a;
    private static IMRPEnvProvider b;
    private static final MRPCacheManager CACHE = MRPCacheManager.getInst();

    @BeforeAll
    static void seed() {
        CalcNodeHost.seed(JSON.parseObject("{'tables': {"
                + "'t_mrp_plansetting': [{'fid': 80301, 'fplanmode': 'B'}],"
                + "'t_mrp_caculate_log': [{'fid': 80300, 'fnumber': 'RUN-80300', 'fplan': 80301, 'fisass': '0'},"
                + "  {'fid': 80310, 'fnumber': 'RUN-80310', 'fplan': 80301, 'fisass': '0'}]}}"));
        a = KDCloudCPSEnv.create("80300");
        b = KDCloudCPSEnv.create("80310");
    }

    @Test
    void entriesOfTwoRunsDoNotMeet() {
        CACHE.putData(a, "k", "a");
        CACHE.putSubData(a, "bucket", "f", "a");
        MRPCacheManager.getDStore("80300").set("ids", new HashSet<>(Arrays.asList(80301L)));
        MRPCacheManager.getDStore("80300").mapSet("map", "f", new BigDecimal("1.50"));

        assertNull(CACHE.getData(b, "k"));
        assertNull(CACHE.getSubData(b, "bucket", "f"));
        assertTrue(CACHE.getSubDataMap(b, "bucket").isEmpty());
        assertNull(MRPCacheManager.getDStore("80310").get("ids"));
        assertNull(MRPCacheManager.getDStore("80310").mapGet("map", "f"));
        CACHE.putData(b, "k", "b");
        assertEquals("a", CACHE.getData(a, "k"));
        assertEquals(Collections.singletonMap("f", "a"), CACHE.getSubDataMap(a, "bucket"));
        // store values come back with the types they were written with
        assertEquals(new HashSet<>(Arrays.asList(80301L)), MRPCacheManager.getDStore("80300").get("ids"));
        assertEquals(new BigDecimal("1.50"), MRPCacheManager.getDStore("80300").mapGet("map", "f"));
    }

    @Test
    void detailsStoredInBatchesAreReadBackWholeInOrder() {
        // twelve batches of one detail, written out of order: batch 10 must follow batch 9, not batch 1
        for (int batch = 11; batch >= 0; batch--) {
            CACHE.setMaterialDetails2(a, "80320", Collections.singletonList(detail(batch)), 1, batch);
        }
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), seqs(CACHE.getMaterialDetails2(a, "80320")));
        assertFalse(CACHE.getMaterialDetails2(b, "80320").hasNext());
        // a whole list replaces what the batches held
        CACHE.setMaterialDetails(a, "80320", Arrays.asList(detail(20), detail(21)));
        assertEquals(Arrays.asList(20, 21), seqs(CACHE.getMaterialDetails2(a, "80320")));

        CACHE.setReplaceOptimumDetails2(a, "80320", Arrays.asList(detail(2), detail(3)), 2, 1);
        CACHE.setReplaceOptimumDetails2(a, "80320", Arrays.asList(detail(0), detail(1)), 2, 0);
        assertEquals(Arrays.asList(0, 1, 2, 3), seqs(CACHE.getReplaceOptimumDetails2(a, "80320")));
        assertFalse(CACHE.getPlanOrders(a, "80320").hasNext());
    }

    /** Rows cached in the order of their model's metas take the table's columns; rows of no model keep their layout. */
    @Test
    void cachedRowsBecomeTableRows() {
        Map<String, Integer> colIdx = a.requireDatas().getColIdx();
        CACHE.putData(a, MRPRuntimeConsts.getMetaKey("80330", "80331"),
                JSON.toJSONString(Arrays.asList("entryentity.demandqty", "ENTRYENTITY.MATERIAL", "entryentity.billdate", "other")));
        List<Object[]> rows = JSON.parseArray("[[4, 80332, 1709251200000, 'x']]", Object[].class);
        Object[] row = CACHE.toTableRows(a, "80330", "80331", rows, colIdx).get(0);
        assertEquals(colIdx.size(), row.length);
        assertEquals(new BigDecimal("4"), row[colIdx.get(RequireField.QTY.getName())]);
        assertEquals(80332L, row[colIdx.get(RequireField.MATERIAL.getName())]);
        assertEquals(1709251200000L, row[colIdx.get(RequireField.DATE.getName())]);
        assertEquals("80331", row[colIdx.get(CommonField.__MODEL_ID__.name())]);

        String[] key = MRPRuntimeConsts.splitDataKey(MRPRuntimeConsts.getDataKey("80330", null, ""));
        Object[] raw = new Object[colIdx.size()];
        raw[colIdx.get(RequireField.MATERIAL.getName())] = 80333;
        raw[colIdx.get(RequireField.QTY.getName())] = 2.5;
        Object[] same = CACHE.toTableRows(a, key[0], key[1], Collections.singletonList(raw), colIdx).get(0);
        assertEquals(80333L, same[colIdx.get(RequireField.MATERIAL.getName())]);
        assertEquals(new BigDecimal("2.5"), same[colIdx.get(RequireField.QTY.getName())]);
    }

    private static Map<String, Object> detail(int seq) {
        return Collections.<String, Object>singletonMap("seq", seq);
    }

    private static List<Integer> seqs(Iterator<Map<String, Object>> it) {
        List<Integer> seqs = new ArrayList<>();
        while (it.hasNext()) {
            seqs.add(((Number) it.next().get("seq")).intValue());
        }
        return seqs;
    }
}
