/*
 * Rules of the shortage detail (J09) its example does not reach, through the consumer on run
 * 110501: rows are summed per demand group of their organisation (the supplying one where no
 * requiring one is set; group 0 for an organisation in none), each with the supplier capacity of
 * its group; a purchased attribute wins over the others, the longest lead time counts, and a key
 * part run with key-part-only output leaves other parts out.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSTestHelper.doubles;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.CalcNodeHost;

class ASSCreateShortageDetailNewRuleTest {

    /** A detail row of material 110511 needing qty on 03-0day, supplied by supply. */
    private static String row(int id, int requireOrg, int supplyOrg, String attr, boolean keyPart, String qty, int day,
            String supply) {
        return "{'fentryid':" + id + ",'fid':110508,'fmaterial':110511,'fmaterialattr':'" + attr + "','frequireorg':" + requireOrg
            + ",'fsupplyorg':" + supplyOrg + ",'foutputshortage':'1','fiskeypart':'" + (keyPart ? 1 : 0) + "','fdemandqty':" + qty
            + ",'fdemanddate':'2024-03-0" + day + " 00:00:00'," + supply + "}";
    }

    @Test
    void sumsPerDemandGroupWithItsSupplierCapacity() throws Exception {
        String days = "[{\\\"fieldname\\\":\\\"2024-03-04\\\",\\\"fielddate\\\":\\\"2024-03-04\\\"},"
            + "{\\\"fieldname\\\":\\\"2024-03-05\\\",\\\"fielddate\\\":\\\"2024-03-05\\\"},"
            + "{\\\"fieldname\\\":\\\"2024-03-06\\\",\\\"fielddate\\\":\\\"2024-03-06\\\"}]";
        String json = "{'tables':{'t_mrp_plansetting':[{'fid':110500,'fplanmode':'B','fiskeypart':'1'}],"
            + "'t_mrp_plansettingorg':[{'fentryid':110520,'fid':110500,'fseq':1,'forg':110502,'fdemandgroup':110503},"
            + "{'fentryid':110521,'fid':110500,'fseq':2,'forg':110507,'fdemandgroup':110503},"
            + "{'fentryid':110522,'fid':110500,'fseq':3,'forg':110504,'fdemandgroup':110505}],"
            + "'t_mrp_caculate_log':[{'fid':110501,'fnumber':'ASS-110501','fplandate':'2024-03-06 00:00:00','fplan':110500,"
            + "'fplanorg':110502,'fisass':'1'}],"
            + "'t_mrp_caculate_logparam':[{'fentryid':110523,'fid':110501,'fseq':1,'fparamkey':'ASS_SHORTAGE_FIELDS','fparamvalue':'" + days
            + "'},{'fentryid':110524,'fid':110501,'fseq':2,'fparamkey':'KEY_COMPONENTS_OUT_PUT','fparamvalue':'true'}],"
            + "'t_mpdm_materialplan':[{'fid':110530,'fmasterid':110511,'fcreateorg':110502,'ffixedleadtime':3},"
            + "{'fid':110531,'fmasterid':110511,'fcreateorg':110507,'ffixedleadtime':8}],"
            + "'t_mrp_supcapacity':[{'fid':110540,'fmaterial':110511,'forg':110502,'fqty':50,'fenable':'1'},"
            + "{'fid':110541,'fmaterial':110511,'forg':110504,'fqty':30,'fenable':'1'},"
            + "{'fid':110542,'fmaterial':110511,'forg':110506,'fqty':7,'fenable':'1'}],"
            + "'t_mrp_assdetail':[{'fid':110508,'fcaculatelog':'ASS-110501'}],"
            + "'t_mrp_assdetailentry':["
            + row(110551, 110502, 110502, "10030", true, "10", 5,
                "'fsupplybillf7':'im_inv_realbalance','fsupplyqty':4,'fsupplydate':'2024-03-04 00:00:00'") + ","
            + row(110552, 110502, 110502, "10040", true, "2", 6,
                "'fsupplybillf7':'pm_purorderbill','fsupplyqty':2,'fsupplydate':'2024-03-05 00:00:00'") + ","
            + row(110553, 110507, 110507, "10050", true, "1", 6,
                "'fsupplybillf7':'pm_purorderbill','fsupplyqty':1,'fsupplydate':'2024-03-06 00:00:00'") + ","
            + row(110554, 0, 110504, "10040", true, "5", 5,
                "'fsupplybillf7':'pm_purorderbill','fsupplyqty':5,'fsupplydate':'2024-03-06 00:00:00'") + ","
            + row(110555, 110506, 110506, "10040", true, "3", 4,
                "'fsupplybilltype':'新建计划订单','fsupplyqty':3,'fsupplydate':'2024-03-04 00:00:00'") + ","
            + row(110556, 110502, 110502, "10040", false, "100", 5,
                "'fsupplybilltype':'新建计划订单','fsupplyqty':100,'fsupplydate':'2024-03-05 00:00:00'") + "]},"
            + "'events':[{'class':'kd.mmc.mrp.framework.mq.event.ass.ASSCreateShortageDetailNewEvent','context':'110501',"
            + "'id':'110509','node':'n1','params':{'KEY_MATERIAL_ID':'[\"110511\"]','KEY_CALC_DETAIL_ID':'110510'}}]}";
        assertTrue(CalcNodeHost.run(JSON.parseObject(json)).get(0).acked);

        Map<Long, Map<String, Object>> byGroup = new HashMap<>();
        for (Map<String, Object> row : CalcNodeHost.query("select fdemandgroup, frequireorgid, fmaterialattr, fleadtime,"
                + " fsuppliercapacity, frequireqty, finvqty, fonwayqty, fshortageqty, fcshortageqtytxt_tag"
                + " from t_mrp_assshortagedetaile where fid = 110510")) {
            byGroup.put((Long) row.get("fdemandgroup"), row);
        }
        assertEquals(3, byGroup.size());
        // group 110503 (orgs 110502, 110507): 13 required, 4 in stock, 3 on order; the non-key 100 left out
        Map<String, Object> first = byGroup.get(110503L);
        assertEquals("50", first.get("fsuppliercapacity"));
        assertEquals("10040", first.get("fmaterialattr"));
        assertEquals(8, first.get("fleadtime"));
        assertEquals("13", first.get("frequireqty"));
        assertEquals("3", first.get("fonwayqty"));
        assertEquals("-6", first.get("fshortageqty"));
        assertArrayEquals(new double[] {4, -4, -6}, doubles(first.get("fcshortageqtytxt_tag")));
        // a row without a requiring org counts for its supplying org's group
        Map<String, Object> second = byGroup.get(110505L);
        assertEquals(110504L, second.get("frequireorgid"));
        assertEquals("30", second.get("fsuppliercapacity"));
        assertEquals("0", second.get("fshortageqty"));
        // an org in no demand group: group 0 and its capacity
        Map<String, Object> none = byGroup.get(0L);
        assertEquals("7", none.get("fsuppliercapacity"));
        assertEquals("-3", none.get("fshortageqty"));
    }
}
