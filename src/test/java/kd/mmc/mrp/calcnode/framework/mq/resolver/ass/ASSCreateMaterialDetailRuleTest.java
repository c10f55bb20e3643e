/*
 * Rules of the layered shortage detail (J04) that its example does not reach, run through the
 * consumer on run 110101: the row preparation of ASSCreateMaterialDetailUtil (independent flag,
 * supply date before the plan date, adjust date, rows without a supply bill, aux property
 * relevance, top info, lead time), a key-part run with key-part-only output, and the entry and sub-entry
 * columns saveDetail writes for the jobs that read the detail back (J06/J07 bill and supply ids,
 * J21-J25 clevel "0" for the top, J27/J28 organisations and trace numbers).
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.CalcNodeHost;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.ASSSortByLLCObject;
import kd.mmc.mrp.mservice.algorithm.IASSCreateMaterialDetailExt;
import kd.mmc.mrp.utils.ASSCreateMaterialDetailUtil;

class ASSCreateMaterialDetailRuleTest {

    /** A detail row of reqsourcebillno SO-110101 under org 110102; more holds its other columns. */
    private static String row(int id, int material, int llc, String qty, String more) {
        return "{'fentryid':" + id + ",'fid':110103,'freqsourcebillno':'SO-110101','fllc':" + llc + ",'fmaterial':" + material
            + ",'frequireorg':110102,'fsupplyorg':110102,'fdemandqty':" + qty + ",'fdemanddate':'2024-03-20 00:00:00',"
            + "'fsupplyqty':" + qty + ",'ftopreqsourcebillno':'SO-110100'," + more + "}";
    }

    @Test
    void keyPartRunKitsAndSavesThePreparedRows() throws Exception {
        // Product 110111 (10 to build, its own requirement turned independent) <- key parts 110112
        // (10 in stock dated before the plan date) and 110113 (6 on order, moved to 03-12, and 4
        // without any supply bill); 110114 is no key part and has nothing.
        String json = "{'tables':{'t_mrp_plansetting':[{'fid':110100,'fplanmode':'B','fiskeypart':'1'}],"
            + "'t_mrp_caculate_log':[{'fid':110101,'fnumber':'ASS-110101','fplandate':'2024-03-01 00:00:00','fplan':110100,"
            + "'fplanorg':110102,'fisass':'1'}],"
            + "'t_mpdm_materialplan':[{'fid':110131,'fmasterid':110111,'fcreateorg':110102,'ffixedleadtime':4},"
            + "{'fid':110132,'fmasterid':110112,'fcreateorg':110102,'ffixedleadtime':2}],"
            + "'t_mrp_caculate_logparam':[{'fentryid':110104,'fid':110101,'fseq':1,'fparamkey':'KEY_COMPONENTS_OUT_PUT','fparamvalue':'true'}],"
            + "'t_mrp_assdetail':[{'fid':110103,'fcaculatelog':'ASS-110101'}],"
            + "'t_mrp_assdetailentry':["
            + row(110161, 110111, 0, "10", "'fmaterialattr':'10030','fistoindependrequire':'1','fbomid':110121,"
                + "'fsupplybilltype':'新建计划订单','fsupplydate':'2024-03-15 00:00:00','fbillid':110141,'fbillentryid':110142,"
                + "'fbillno':'SO-110101','fbillentryseq':1,'fdemandbillf7':'sm_salorder','fadjustsourcebillno':'DEM-110161',"
                + "'fsupplyadjustsourcebillno':'SUP-110161'") + ","
            + row(110162, 110112, 1, "10", "'fmaterialattr':'10040','fiskeypart':'1','fparentbomid':110121,'fsupplybilltype':'即时库存',"
                + "'fsupplybillf7':'im_inv_realbalance','fsupplydate':'2024-02-20 00:00:00','fsupplybillid':110151,"
                + "'fsupplybillentryid':110152,'fadjustsourcebillno':'SUP-110161'") + ","
            + row(110163, 110113, 1, "6", "'fmaterialattr':'10040','fiskeypart':'1','fparentbomid':110121,'fsupplybilltype':'采购订单',"
                + "'fsupplybillf7':'pm_purorderbill','fsupplydate':'2024-03-05 00:00:00','fadjustdate':'2024-03-12 00:00:00'") + ","
            + row(110164, 110113, 1, "4", "'fmaterialattr':'10040','fiskeypart':'1','fparentbomid':110121,"
                + "'fsupplydate':'2024-03-05 00:00:00'") + ","
            + row(110165, 110114, 1, "10", "'fmaterialattr':'10040','fparentbomid':110121,'fsupplybilltype':'新建计划订单',"
                + "'fsupplydate':'2024-03-15 00:00:00'") + "]},"
            + "'cache':[{'context':'110101','store':{'affect_plan_materials':[110112]}}],"
            + "'events':[{'class':'kd.mmc.mrp.framework.mq.event.ass.ASSCreateMaterialDetailEvent','context':'110101','id':'110105',"
            + "'node':'n1','params':{'KEY_MATERIAL_ID':'[\"SO-110101\"]','KEY_PO_HEAD_ID':'110109'}}]}";
        assertTrue(CalcNodeHost.run(JSON.parseObject(json)).get(0).acked);

        // Only key parts limit the kit: 6 of 110113 on 03-12 (the non-key 110114 would allow none).
        List<Map<String, Object>> entries = CalcNodeHost.query("select fentryid, frequirematerial, findependrequire, ftotalcpsqty,"
            + " cast(fcpsdate as date) d, fbillid, frequirebillno, frequireseq, fleadtime from t_mrp_materialdetailentry where fid = 110109");
        assertEquals(1, entries.size());
        Map<String, Object> entry = entries.get(0);
        assertEquals(110111L, entry.get("frequirematerial"));
        assertEquals("1", entry.get("findependrequire"));
        assertEquals("6", entry.get("ftotalcpsqty"));
        assertEquals("2024-03-12", String.valueOf(entry.get("d")));
        assertEquals(110141L, entry.get("fbillid"));
        assertEquals("SO-110101", entry.get("frequirebillno"));
        assertEquals(1, entry.get("frequireseq"));
        // each row takes its material's lead time at its org (J06 and the reports read it back)
        assertEquals(4, entry.get("fleadtime"));

        // Key parts only are output: the top (level 0, as the kitting reports read it) and 110112/110113.
        List<Map<String, Object>> subs = CalcNodeHost.query("select fclevel, fcmaterial, fcrequireqty, fcsupplyqty,"
            + " cast(fcsupplydate as date) sd, fccpsqty, fcisshortage, fcpurshortage, fcdemandauxptyplan, ftopmaterial, ftoprequireorg,"
            + " fcrequireorg, fcbillid, fcbillentryid, fcrequirebilltypef7, fcadjustsourcebillno, fcsupadjustsourcebillno,"
            + " fcreqsourcebillno, fcsupplybillid, fcsupplybillentryid, fcleadtime from t_mrp_materialdetailsen where fentryid = "
            + entry.get("fentryid") + " order by fseq");
        assertEquals(4, subs.size());
        Map<String, Object> top = subs.get(0);
        assertEquals("0", top.get("fclevel"));
        assertEquals(110102L, top.get("fcrequireorg"));
        assertEquals(110141L, top.get("fcbillid"));
        assertEquals(110142L, top.get("fcbillentryid"));
        assertEquals("sm_salorder", top.get("fcrequirebilltypef7"));
        assertEquals("DEM-110161", top.get("fcadjustsourcebillno"));
        assertEquals("SUP-110161", top.get("fcsupadjustsourcebillno"));
        assertEquals("SO-110100", top.get("fcreqsourcebillno"));
        assertEquals(4, top.get("fcleadtime"));

        Map<String, Object> stock = subs.get(1);
        assertEquals("1", stock.get("fclevel"));
        assertEquals(110112L, stock.get("fcmaterial"));
        // the stock of 02-20 is there on the plan date; its material's aux property counts for planning
        assertEquals("2024-03-01", String.valueOf(stock.get("sd")));
        assertEquals("1", stock.get("fcdemandauxptyplan"));
        assertEquals("SUP-110161", stock.get("fcadjustsourcebillno"));
        assertEquals(110151L, stock.get("fcsupplybillid"));
        assertEquals(110152L, stock.get("fcsupplybillentryid"));
        assertEquals(110111L, stock.get("ftopmaterial"));
        assertEquals(110102L, stock.get("ftoprequireorg"));
        assertEquals(2, stock.get("fcleadtime"));

        // 110113: the order arrives on its adjust date; the part without a supply bill supplies
        // nothing and is a purchase shortage.
        Map<String, Object> order = subs.get(2).get("fcrequireqty").equals("6") ? subs.get(2) : subs.get(3);
        Map<String, Object> none = order == subs.get(2) ? subs.get(3) : subs.get(2);
        assertEquals("2", order.get("fclevel"));
        assertEquals("2024-03-12", String.valueOf(order.get("sd")));
        assertEquals("6", order.get("fccpsqty"));
        assertEquals("0", order.get("fcdemandauxptyplan"));
        assertEquals("0", none.get("fcsupplyqty"));
        assertEquals("A", none.get("fcisshortage"));
        assertEquals("1", none.get("fcpurshortage"));
    }

    @Test
    void extensionFieldsAreSavedByColumnOrProperty() {
        // An extension names its fields by column (as the shortage detail's extension does) or by
        // property, with the row key that holds the value and a default.
        IASSCreateMaterialDetailExt ext = new IASSCreateMaterialDetailExt() {
            @Override
            public List<Object[]> getExtDetailInsertFields(IMRPEnvProvider ctx) {
                return Arrays.asList(new Object[] {"FCCPSTYPE", "extcpstype", ""}, new Object[] {"cshortagetype", "extshort", "B"});
            }
        };
        JSONObject top = new JSONObject().fluentPut("cmaterial", 110211L).fluentPut("cllc", "0").fluentPut("cbomid", 110221L)
            .fluentPut("crequireqty", BigDecimal.TEN).fluentPut("isshortage", "A").fluentPut("extcpstype", "T");
        JSONObject child = new JSONObject().fluentPut("cmaterial", 110212L).fluentPut("cllc", "1").fluentPut("cparentbomid", 110221L)
            .fluentPut("crequireqty", BigDecimal.TEN).fluentPut("csupplyqty", BigDecimal.TEN).fluentPut("extshort", "C");
        ASSSortByLLCObject kit = new ASSSortByLLCObject(null, top, "110221", new JSONArray(Arrays.asList((Object) top)),
            BigDecimal.TEN, Collections.singletonList(child), false, false, false);
        ASSCreateMaterialDetailUtil.saveDetail(null, Collections.singletonList(kit), 110209L, ext);

        List<Map<String, Object>> subs = CalcNodeHost.query("select s.fclevel, s.fccpstype, s.fcshortagetype from t_mrp_materialdetailsen s"
            + " join t_mrp_materialdetailentry e on s.fentryid = e.fentryid where e.fid = 110209 order by s.fseq");
        assertEquals(2, subs.size());
        assertEquals("T", subs.get(0).get("fccpstype"));
        assertEquals("B", subs.get(0).get("fcshortagetype"));
        assertEquals("", subs.get(1).get("fccpstype"));
        assertEquals("C", subs.get(1).get("fcshortagetype"));
    }
}
