/*
 * The constraint rules of the ASS balance (J03) that its example does not reach, run through the
 * consumer on run 110301 (plan date 03-01, constraint cycle 7 days): a purchased part constrained
 * by lead time (5 days) keeps its supplies before the cut-off of 03-13 and loses those on or after
 * it (exception 125), a virtual supply on the cut-off day stays; a lead-time-only part loses every
 * supply but stock; a fabricated part is not constrained. The detail keys the run's store keeps
 * include the PTO depend source number, and an inner purchase outputs shortage.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.days;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.details;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.runAcked;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;

class ASSDataBalanceRuleTest {

    /** Requirement of 10 on 03-20 for material m; key is its parent replace key (ptodependsourceno). */
    private static String require(int m, String key) {
        return "'require-" + m + "':{'data|110341|110351|':[[" + m + ",110302,@2024-03-20,10.0," + (m + 100) + ",'SO-" + m
            + "','TOP-" + m + "',true," + (key == null ? "null" : "'" + key + "'") + "]]}";
    }

    /** A supply row: material, date, qty, number, storage, virtual, inner purchase. */
    private static String supply(int m, String day, String qty, String number, boolean storage, boolean virtual, boolean inner) {
        return "[" + m + ",110302,@" + day + "," + qty + ",110360,'" + number + "'," + storage + ",'ADJ-" + number + "'," + virtual
            + "," + inner + "]";
    }

    @Test
    void constrainedSuppliesAreCutOffAtLeadTimePlusCycle() throws Exception {
        String json = "{'tables':{"
            + "'t_mpdm_materialplan':[{'fid':110331,'fmasterid':110311,'fcreateorg':110302,'fplanmode':'B','fmaterialattr':'10040','ffixedleadtime':5},"
            + "{'fid':110332,'fmasterid':110312,'fcreateorg':110302,'fplanmode':'B','fmaterialattr':'10040','ffixedleadtime':5},"
            + "{'fid':110333,'fmasterid':110313,'fcreateorg':110302,'fplanmode':'B','fmaterialattr':'10030','ffixedleadtime':5}],"
            + "'t_mrp_plansetting':[{'fid':110300,'fplanmode':'B','fplanoutlook':60,'foutputtype':'mrp_planorder'}],"
            + "'t_mrp_plansettingorg':[{'fentryid':110303,'fid':110300,'fseq':1,'forg':110302,'fisrequireorg':'1','fissupplyorg':'1'}],"
            + "'t_mrp_caculate_log':[{'fid':110301,'fnumber':'ASS-110301','fplandate':'2024-03-01 00:00:00','fplan':110300,"
            + "'fplanorg':110302,'fisass':'1','fasscycle':7,'fassrange':'10040'}],"
            + "'t_mrp_caculate_logcons':[{'fentryid':110304,'fid':110301,'fseq':1,'fmaterial':110311,'fconstrainttype':'1'},"
            + "{'fentryid':110305,'fid':110301,'fseq':2,'fmaterial':110312,'fconstrainttype':'2'},"
            + "{'fentryid':110306,'fid':110301,'fseq':3,'fmaterial':110313,'fconstrainttype':'1'}]},"
            + "'cache':[{'context':'110301','data':{"
            + "'meta|110341|110351':['entryentity.material','entryentity.productionorgunit','entryentity.billdate','entryentity.demandqty',"
            + "'entryentity.billid','entryentity.billnumber','__TOP_REQ_SOURCE_BILL_NO__','__CHILD_IS_INC_REQ__','__PARENT_REPLACE_KEY__'],"
            + "'meta|110342|110352':['entryentity.material','entryentity.supplyorgunit','entryentity.date','entryentity.qty',"
            + "'entryentity.billid','entryentity.billnumber','entryentity.isstoragedata','entryentity.adjust_source_billno',"
            + "'__VIRTUAL_SUPPLY__','__INNER_PURCHASE__']},'sub':{"
            + require(110311, null) + "," + require(110312, null) + "," + require(110313, "PTO-110313") + ","
            + "'supply-110311':{'data|110342|110352|':[" + supply(110311, "2024-03-01", "1.0", "INV-1", true, false, false) + ","
            + supply(110311, "2024-03-12", "2.0", "PO-1", false, false, false) + ","
            + supply(110311, "2024-03-13", "3.0", "PO-2", false, false, false) + ","
            + supply(110311, "2024-03-13", "4.0", "CAP-1", false, true, false) + "]},"
            + "'supply-110312':{'data|110342|110352|':[" + supply(110312, "2024-03-01", "1.0", "INV-2", true, false, false) + ","
            + supply(110312, "2024-03-05", "2.0", "PO-3", false, false, false) + "]},"
            + "'supply-110313':{'data|110342|110352|':[" + supply(110313, "2024-03-15", "4.0", "PO-4", false, false, true) + "]}}}],"
            + "'events':[" + event(110311) + "," + event(110312) + "," + event(110313) + "]}";
        runAcked(JSON.parseObject(days(json)));
        IMRPEnvProvider ctx = KDCloudCPSEnv.create("110301");
        // lead-time constrained: stock and the order of 03-12 stay, the order on the cut-off day
        // goes; the virtual supply on that day is not before it and stays
        assertEquals("{CAP-1=4, INV-1=1, PO-1=2, new=3}", supplies(ctx, 110311).toString());
        // lead time only: only the stock stays
        assertEquals("{INV-2=1, new=9}", supplies(ctx, 110312).toString());
        // a fabricated part is not constrained; bought from an inner org it outputs shortage
        assertEquals("{PO-4=4, new=6}", supplies(ctx, 110313).toString());
        Iterator<Map<String, Object>> details = details(ctx, "110313").iterator();
        Map<String, Object> inner = details.next();
        while (!"PO-4".equals(inner.get("supplybillno"))) {
            inner = details.next();
        }
        assertEquals(Boolean.TRUE, inner.get("innerpurchase"));
        assertEquals(Boolean.TRUE, inner.get("outputshortage"));

        MRPRedisStore store = MRPCacheManager.getDStore("110301");
        assertEquals("TOP-110313", store.mapGet("ass_topreqsourcebillno_ASS-110301", "PTO-110313"));
        assertEquals(Boolean.TRUE, store.mapGet("ass_childisincreq_ASS-110301", "PTO-110313"));
    }

    private static String event(int m) {
        return "{'class':'kd.mmc.mrp.framework.mq.event.ass.ASSDataBalanceEvent','context':'110301','id':'" + (m + 80)
            + "','node':'n1','params':{'KEY_MATERIAL_ID':'" + m + "','KEY_LLC':'0'}}";
    }

    /** The supplies of a material's details (supply bill number, new plan orders as "new") and their quantities. */
    private static Map<String, Integer> supplies(IMRPEnvProvider ctx, int material) {
        Map<String, Integer> result = new TreeMap<>();
        for (Map<String, Object> detail : details(ctx, String.valueOf(material))) {
            String number = String.valueOf(detail.get("supplybillno")).replaceAll("^MRP-.*", "new");
            result.merge(number, ((Number) detail.get("supplyqty")).intValue(), Integer::sum);
        }
        return result;
    }
}
