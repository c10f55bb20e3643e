/*
 * Rules of the BOM explosion into dependent requirements (MRPMDependentReqStep for J01,
 * MRPMDependentReqNewStep for J02) when a product's requirement is not met, each run through the
 * consumer on product P01 (fabricated) of organisation P11 (P = the run's id prefix): child
 * quantities by amount type, scrap and tiers (J14's tier cache), co-products, the exceptions of
 * missing BOMs, plan info and validity, BOM choice by production version, phantom and jump
 * children, and the children's dates.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.day;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.details;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.planOrders;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.runAcked;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.J01;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.J02;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.assertQty;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.balanceEvent;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.materialPlan;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.merge;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.parse;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.planRun;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.weekends;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;

class MRPDependentRequireRuleTest {

    /** Material plan P3n of material P0n (purchased unless cols say otherwise). */
    private static String plan(String n, String cols) {
        return materialPlan("3" + n, "0" + n, "11", cols);
    }

    /** The balance event of material P0n at the LLC. */
    private static String balance(String id, String n, String llc) {
        return balanceEvent(J01, id, "0" + n, llc);
    }

    /**
     * Seeds run P00 (plan setting P51 with the extra columns plan) and delivers the balance event
     * of P01 (class event, LLC 0) for one requirement of qty on 24 January 2024. P01 is fabricated
     * (material plan P31 + mplan), child P02 purchased (P32 + cplan). The BOM rows have the columns
     * material, bomid, childmaterial, childqty and bomCols. more adds table rows (tables), cache
     * entries (data, sub), events delivered after (events) and before (first) the balance. "$"
     * stands for P, "@yyyy-MM-dd" for a day's millis. Every event must be acked.
     */
    private static IMRPEnvProvider run(String p, String event, String plan, String mplan, String cplan, String qty,
            String bomCols, String bomRows, String more) throws Exception {
        String json = "{'tables':{'t_mpdm_manustrategy':[{'fid':$41}],"
            + "'t_mpdm_materialplan':[" + plan("1", ",'fmaterialattr':'10030'" + mplan) + "," + plan("2", cplan) + "],"
            + planRun(plan) + "},"
            + "'cache':[{'context':'$00','data':{"
            + "'meta|$61|$71':['entryentity.material','entryentity.productionorgunit','entryentity.billdate','entryentity.demandqty',"
            + "'entryentity.billid','entryentity.billnumber'],"
            + "'meta|$63|$73':['entryentity.material','entryentity.bomid','entryentity.childmaterial','entryentity.childqty'" + bomCols + "]},"
            + "'sub':{'require-$01':{'data|$61|$71|':[[$01,$11,@2024-01-24," + qty + ",$81,'SO-1']]},"
            + "'bom-0':{'data|$63|$73|':" + bomRows + "}}}],"
            + "'events':[" + balanceEvent(event, "90", "01", "0") + "]}";
        JSONObject input = parse(json, p);
        if (more != null) {
            merge(input, parse(more, p));
        }
        runAcked(input);
        return KDCloudCPSEnv.create(p + "00");
    }

    /** The dependent requirements cached for material P + suffix, each as column -> value, by date. */
    private static List<Map<String, Object>> dependents(IMRPEnvProvider ctx, String p, String suffix) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Integer> cols = ctx.requireDatas().getColIdx();
        for (String v : MRPCacheManager.getInst().getSubDataMap(ctx, "require-" + p + suffix).values()) {
            for (Object[] row : JSON.parseArray(v, Object[].class)) {
                Map<String, Object> m = new HashMap<>();
                for (Map.Entry<String, Integer> c : cols.entrySet()) {
                    m.put(c.getKey(), row[c.getValue()]);
                }
                rows.add(m);
            }
        }
        rows.sort((a, b) -> Long.compare(((Number) a.get("entryentity.billdate")).longValue(),
            ((Number) b.get("entryentity.billdate")).longValue()));
        return rows;
    }

    /** The one dependent requirement of material P + suffix. */
    private static Map<String, Object> dependent(IMRPEnvProvider ctx, String p, String suffix) {
        List<Map<String, Object>> rows = dependents(ctx, p, suffix);
        assertEquals(1, rows.size(), p + suffix);
        return rows.get(0);
    }

    /** The plan orders cached for material P + suffix, by available date. */
    private static List<Map<String, Object>> orders(IMRPEnvProvider ctx, String p, String suffix) {
        List<Map<String, Object>> orders = planOrders(ctx, p + suffix);
        orders.sort((a, b) -> Long.compare(((Number) a.get("availabledate")).longValue(), ((Number) b.get("availabledate")).longValue()));
        return orders;
    }

    /** The material entries of a plan order. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entries(Map<String, Object> order, String part) {
        return (List<Map<String, Object>>) order.get(part);
    }

    /** The materials (suffix after P) of the entries. */
    private static List<String> materials(List<Map<String, Object>> entries, String p, String field) {
        List<String> materials = new ArrayList<>();
        for (Map<String, Object> entry : entries) {
            materials.add(String.valueOf(entry.get(field)).substring(p.length()));
        }
        return materials;
    }

    /** The exception numbers of P01's balance detail of the requirement bill. */
    private static Object detailException(IMRPEnvProvider ctx, String p, String billno) {
        for (Map<String, Object> detail : details(ctx, p + "01")) {
            if (billno.equals(detail.get("billno"))) {
                return detail.get("exceptionnumber");
            }
        }
        throw new AssertionError(billno);
    }

    @Test
    void childQuantitiesFollowTheAmountTypeScrapAndCoProductType() throws Exception {
        // 10 of P01 with scrap: P02 variable 2 per unit (20), its plan's formula A: 20 ÷ (1 - 0.1) + 1;
        // P03 fixed 3, formula B (default): 3 × 1.1 + 1; by-product P04 (0.5 per unit) goes to the order's co-product entries
        String cols = ",'entryentity.childamttype','entryentity.childscraprate','entryentity.childfixedscrap','entryentity.coptype',"
            + "'__IS_KEY_MATERIAL__'";
        IMRPEnvProvider ctx = run("1000", J01, ",'fisscrapration':'1'", "", ",'fwastagerateformula':'A'", "10.0", cols,
            "[[$01,$92,$02,2.0,'A',0.1,1.0,null,true],[$01,$92,$03,3.0,'B',0.1,1.0,null,null],[$01,$92,$04,0.5,'A',null,null,'B',null]]",
            "{'tables':{'t_mpdm_materialplan':[" + plan("3", "") + "]}}");
        Map<String, Object> p02 = dependent(ctx, "1000", "02");
        assertQty("23.2222222222", p02.get("entryentity.demandqty"));
        assertQty("20", p02.get("entryentity.stand_qty"));
        assertEquals(Boolean.TRUE, p02.get("__IS_KEYPART__"));
        assertQty("4.3", dependent(ctx, "1000", "03").get("entryentity.demandqty"));
        assertQty("3", dependent(ctx, "1000", "03").get("entryentity.stand_qty"));
        assertTrue(dependents(ctx, "1000", "04").isEmpty());
        Map<String, Object> order = orders(ctx, "1000", "01").get(0);
        assertQty("3.2222222222", entries(order, "entryentity").get(0).get("entrylossqty"));
        Map<String, Object> cop = entries(order, "copentry").get(0);
        assertEquals(Arrays.asList("04"), materials(entries(order, "copentry"), "1000", "copentrymaterial"));
        assertQty("5", cop.get("copentryqty"));
        assertEquals("B", cop.get("copentrytype"));
        // the plan leaves scrap out: the standard quantity is required
        ctx = run("1001", J01, "", "", ",'fwastagerateformula':'A'", "10.0", cols, "[[$01,$92,$02,2.0,'A',0.1,1.0,null,null]]", null);
        assertQty("20", dependent(ctx, "1001", "02").get("entryentity.demandqty"));
    }

    @Test
    void tiersThatTheBomFetchCachesChooseTheChildQuantityByTheParentQuantity() throws Exception {
        // J14 reads BOM P92 (child P02, tiered, amount type C) through model P74 and caches its tiers by batch
        // start: 0-5 1/1, 5-100 3/2 with scrap 1 + 10%, 100-1000 fixed 40. The balance of 3, 10 and 150 of P01:
        String more = "{'tables':{'t_mrp_billfieldtransfer':[{'fid':$13,'fnumber':'BOM-$13','fsrcbill':'mrp_srcbom'}],"
            + "'t_mrp_billfieldtransferentry':["
            + "{'fentryid':$14,'fid':$13,'fseq':1,'fsrcfield':'material','ftargetfield':'entryentity.material'},"
            + "{'fentryid':$15,'fid':$13,'fseq':2,'fsrcfield':'id','ftargetfield':'entryentity.bomid'},"
            + "{'fentryid':$16,'fid':$13,'fseq':3,'fsrcfield':'entry.id','ftargetfield':'entryentity.entryid'},"
            + "{'fentryid':$17,'fid':$13,'fseq':4,'fsrcfield':'entry.childmaterial','ftargetfield':'entryentity.childmaterial'},"
            + "{'fentryid':$18,'fid':$13,'fseq':5,'fsrcfield':'entry.qty','ftargetfield':'entryentity.childqty'},"
            + "{'fentryid':$19,'fid':$13,'fseq':6,'fsrcfield':'entry.qtytype','ftargetfield':'entryentity.childamttype'},"
            + "{'fentryid':$20,'fid':$13,'fseq':7,'fsrcfield':'entry.istieredqty','ftargetfield':'entryentity.istieredqty'}],"
            + "'t_mrp_resource_dataconfig':[{'fid':$74,'fnumber':'BOM-$74','fbillfieldtransfer':$13}],"
            + "'t_mrp_srcbom':[{'fid':$92,'fnumber':'BOM-$92','forg':$11,'fmaterial':$01}],"
            + "'t_mrp_srcbomentry':[{'fentryid':$93,'fid':$92,'fseq':1,'fchildmaterial':$02,'fqty':1,'fqtytype':'C','fistieredqty':'1'}],"
            + "'t_mrp_srcbomqtyentry':["
            + "{'fdetailid':$94,'fentryid':$93,'fseq':1,'fqtyentrybatchstartqty':100,'fqtyentrybatchendqty':1000,"
            + "'fqtyentryisstepfix':'1','fqtyentryqtynumerator':40,'fqtyentryqtydenominator':1},"
            + "{'fdetailid':$95,'fentryid':$93,'fseq':2,'fqtyentrybatchstartqty':5,'fqtyentrybatchendqty':100,'fqtyentryisstepfix':'0',"
            + "'fqtyentryqtynumerator':3,'fqtyentryqtydenominator':2,'fqtyentryfixscrap':1,'fqtyentryscraprate':0.1},"
            + "{'fdetailid':$96,'fentryid':$93,'fseq':3,'fqtyentrybatchstartqty':0,'fqtyentrybatchendqty':5,'fqtyentryisstepfix':'0',"
            + "'fqtyentryqtynumerator':1,'fqtyentryqtydenominator':1}]},"
            + "'sub':{'require-$01':{'data|$61|$71|':[[$01,$11,@2024-01-24,3.0,$81,'SO-1'],[$01,$11,@2024-01-25,10.0,$82,'SO-2'],"
            + "[$01,$11,@2024-01-26,150.0,$83,'SO-3']]}},"
            + "'first':[{'class':'kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM','context':'$00','id':'$86',"
            + "'params':{'KEY_MODEL_ID':'$74'}}]}";
        IMRPEnvProvider ctx = run("1002", J01, ",'fisscrapration':'1'", "", "", "0.0", "", "[]", more);
        List<Object[]> tiers = JSON.parseArray(MRPCacheManager.getInst().getSubData(ctx, "bom-qtyentry", "100293"), Object[].class);
        assertEquals(3, tiers.size());
        assertQty("5", tiers.get(1)[0]);
        assertEquals(Boolean.TRUE, tiers.get(2)[2]);
        // 3 × 1; 10 × 1.5 = 15, required 15 × 1.1 + 1; fixed 40
        List<Map<String, Object>> p02 = dependents(ctx, "1002", "02");
        assertQty("3", p02.get(0).get("entryentity.demandqty"));
        assertQty("15", p02.get(1).get("entryentity.stand_qty"));
        assertQty("17.5", p02.get(1).get("entryentity.demandqty"));
        assertQty("40", p02.get(2).get("entryentity.demandqty"));
    }

    @Test
    void missingBomsPlanInfoAndValidityGiveTheirExceptions() throws Exception {
        // P02 valid from February (87: out of the order's entries), P03 valid, P04 without material plan (90: stays),
        // P05 passes no requirement down (in the order's entries, not planned itself)
        String cols = ",'entryentity.childvaliddate','entryentity.childinvaliddate','entryentity.ispassreq'";
        IMRPEnvProvider ctx = run("1003", J01, "", "", "", "10.0", cols, "[[$01,$92,$02,1.0,@2024-02-01,@2024-03-01,null],"
            + "[$01,$92,$03,1.0,@2024-01-01,@2024-03-01,null],[$01,$92,$04,1.0,null,null,null],[$01,$92,$05,1.0,null,null,false]]",
            "{'tables':{'t_mpdm_materialplan':[" + plan("3", "") + "," + plan("5", "") + "]}}");
        assertEquals("87", dependent(ctx, "1003", "02").get("entryentity.exceptionnumber"));
        assertNull(dependent(ctx, "1003", "03").get("entryentity.exceptionnumber"));
        assertEquals("90", dependent(ctx, "1003", "04").get("entryentity.exceptionnumber"));
        assertTrue(dependents(ctx, "1003", "05").isEmpty());
        assertEquals(Arrays.asList("03", "04", "05"), materials(entries(orders(ctx, "1003", "01").get(0), "entryentity"), "1003", "entrymaterial"));
        // no BOM of the fabricated P01 (30); its plan order has no entries
        ctx = run("1004", J01, "", "", "", "10.0", "", "[[$05,$92,$02,1.0]]", null);
        assertEquals("30", detailException(ctx, "1004", "SO-1"));
        assertTrue(dependents(ctx, "1004", "02").isEmpty());
        assertNull(orders(ctx, "1004", "01").get(0).get("entryentity"));
        // P02's plan has no manufacturing strategy: its dependent requirement keeps none of P01's (95, no order)
        ctx = run("1011", J01, "", "", ",'fmanustrategy':null", "14.0", "", "[[$01,$92,$02,1.0]]",
            "{'events':[" + balance("89", "2", "1") + "]}");
        assertEquals("95", details(ctx, "101102").get(0).get("exceptionnumber"));
        assertTrue(orders(ctx, "1011", "02").isEmpty());
    }

    /** BOMs P92 (child P02) and P93 (child P03) of P01, chosen through P01's production versions. */
    private static final String TWO_BOMS = "[[$01,$92,$02,1.0],[$01,$93,$03,2.0]]";

    private static String versions(String rows, String more) {
        return "{'tables':{'t_mpdm_materialplan':[" + plan("3", "") + "],"
            + "'t_mrp_caculate_logparam':[{'fentryid':$53,'fid':$00,'fseq':1,'fparamkey':'MRP_CONSIDER_PRO_VERSION_TO_BOM','fparamvalue':'true'}],"
            + "'t_mpdm_mftversion':" + rows + "}" + more + "}";
    }

    @Test
    void productionVersionsChooseTheBomByDateAndQuantity() throws Exception {
        // version P95 (BOM P92) until 20 January, P96 (BOM P93) from the 21st for 6 or more: 3 on the 18th, 10 on the 24th
        IMRPEnvProvider ctx = run("1005", J01, "", "", "", "10.0", "", TWO_BOMS, versions(
            "[{'fid':$95,'fcreateorg':$11,'fmaterial':$01,'fbom':$92,'fexpdate':'2024-01-20 00:00:00'},"
            + "{'fid':$96,'fcreateorg':$11,'fmaterial':$01,'fbom':$93,'feffectdate':'2024-01-21 00:00:00','fminqty':6}]",
            ",'sub':{'require-$01':{'data|$61|$71|':[[$01,$11,@2024-01-18,3.0,$81,'SO-1'],[$01,$11,@2024-01-24,10.0,$82,'SO-2']]}}"));
        assertQty("3", dependent(ctx, "1005", "02").get("entryentity.demandqty"));
        assertQty("20", dependent(ctx, "1005", "03").get("entryentity.demandqty"));
        assertEquals(Arrays.asList("100592", "100593"), Arrays.asList(orders(ctx, "1005", "01").get(0).get("bomid"),
            orders(ctx, "1005", "01").get(1).get("bomid")));
        // the version's BOM P94 is not in the run's BOM data: 121, then no BOM (30)
        ctx = run("1006", J01, "", "", "", "10.0", "", TWO_BOMS, versions("[{'fid':$95,'fcreateorg':$11,'fmaterial':$01,'fbom':$94}]", ""));
        assertEquals("121,30", detailException(ctx, "1006", "SO-1"));
        assertTrue(dependents(ctx, "1006", "02").isEmpty() && dependents(ctx, "1006", "03").isEmpty());
    }

    @Test
    void phantomChildrenAreExpandedIntoTheirParentsOrder() throws Exception {
        // P02 fabricated and jumped (delay 1 day): a virtual requirement (112) whose child P03 (2 per unit, delay 1)
        // comes into P01's order, due 1 + 1 days after P01's start; P04 purchased and jumped stays a plain child
        String cols = ",'entryentity.isjump','entryentity.childproducedelaytime'";
        IMRPEnvProvider ctx = run("1007", J01, "", "", ",'fmaterialattr':'10030'", "10.0", cols,
            "[[$01,$92,$02,1.0,true,1],[$01,$92,$04,1.0,true,0],[$02,$93,$03,2.0,false,1]]",
            "{'tables':{'t_mpdm_materialplan':[" + plan("3", "") + "," + plan("4", "") + "]}}");
        Map<String, Object> p02 = dependent(ctx, "1007", "02");
        assertEquals("112", p02.get("entryentity.exceptionnumber"));
        assertEquals(Boolean.TRUE, p02.get("entryentity.is_virtual_require"));
        Map<String, Object> p03 = dependent(ctx, "1007", "03");
        assertQty("20", p03.get("entryentity.demandqty"));
        assertEquals("2024-01-26", day(p03.get("entryentity.billdate")));
        assertNull(dependent(ctx, "1007", "04").get("entryentity.exceptionnumber"));
        assertEquals(Arrays.asList("02", "03", "04"), materials(entries(orders(ctx, "1007", "01").get(0), "entryentity"), "1007", "entrymaterial"));
    }

    @Test
    void jumpChildrenThatMatchSupplyBecomeJumpOrders() throws Exception {
        // with the plan's virtual-part supply matching P02 stays a virtual requirement with a depend-source number,
        // recorded for P01; its balance (LLC 1) makes a jump order
        String cols = ",'entryentity.isjump'";
        IMRPEnvProvider ctx = run("1008", J01, ",'fisvirmatchsupply':'1'", "", ",'fmaterialattr':'10030'",
            "10.0", cols, "[[$01,$92,$02,1.0,true],[$02,$93,$03,2.0,false]]", "{'tables':{'t_mpdm_materialplan':[" + plan("3", "") + "]},"
                + "'events':[" + balance("89", "2", "1") + "]}");
        Object sourceNo = dependent(ctx, "1008", "02").get("entryentity.depend_source_billno");
        assertEquals("[\"" + sourceNo + "\"]",
            MRPCacheManager.getInst().getSubData(ctx, MRPRuntimeConsts.getJumpSourceNoKey("100800"), "100801"));
        Map<String, Object> entry = entries(orders(ctx, "1008", "01").get(0), "entryentity").get(0);
        assertEquals(sourceNo, entry.get("entrydependsourceno"));
        assertEquals(Boolean.TRUE, entry.get("entryisjumplevel"));
        Map<String, Object> jumpOrder = orders(ctx, "1008", "02").get(0);
        assertEquals(Boolean.TRUE, jumpOrder.get("isjumporder"));
        assertEquals(sourceNo, jumpOrder.get("dependsourceno"));
    }

    /** Calendar P97 of organisation P11 with the weekends of 13-28 January 2024 as rest days. */
    private static final String WEEKENDS = weekends(97, 21);

    @Test
    void childDatesRunFromTheParentStartByTheDelayDaysOnTheWorkCalendar() throws Exception {
        // P01 due Wednesday 24th with 3 days' lead starts Friday 19th; P02 (delay 2 work days) is due Tuesday 23rd,
        // P03 (delay -1) Thursday 18th. P02 has no lead time of its own: its order starts on the 23rd, and its
        // child P04 is due then
        String cols = ",'entryentity.childproducedelaytime'";
        String rows = "[[$01,$92,$02,1.0,2],[$01,$92,$03,1.0,-1],[$02,$93,$04,1.0,0]]";
        String more = "{'tables':{'t_mpdm_materialplan':[" + plan("3", "") + "," + plan("4", "") + "]," + WEEKENDS + "}";
        IMRPEnvProvider ctx = run("1009", J01, "", ",'fleadtimetype':'A','ffixedleadtime':3", ",'fmaterialattr':'10030'", "10.0", cols,
            rows, more + ",'events':[" + balance("89", "2", "1") + "]}");
        assertEquals("2024-01-23", day(dependent(ctx, "1009", "02").get("entryentity.billdate")));
        assertEquals("2024-01-18", day(dependent(ctx, "1009", "03").get("entryentity.billdate")));
        assertEquals("2024-01-23", day(orders(ctx, "1009", "02").get(0).get("startdate")));
        assertEquals("2024-01-23", day(dependent(ctx, "1009", "04").get("entryentity.billdate")));
        // J02 anchors the children the same way
        ctx = run("1010", J02, "", ",'fleadtimetype':'A','ffixedleadtime':3", ",'fmaterialattr':'10030'", "10.0", cols, rows, more + "}");
        assertEquals("2024-01-23", day(dependent(ctx, "1010", "02").get("entryentity.billdate")));
        assertEquals("2024-01-18", day(dependent(ctx, "1010", "03").get("entryentity.billdate")));
    }
}
