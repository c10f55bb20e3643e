/*
 * Rules of the balance (J01, and J02 where its own steps differ) that the jobs' examples do not
 * reach, each run through the consumer on product P01 of organisation P11 (P = the run's id
 * prefix): lot policies, period lots, demand merge rules, yield, requirement adjustment after a
 * parent's supply adjustment, priority levels and lead-time scheduling of plan orders.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.day;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;

class MRPDataBalanceRuleTest {

    /** Calendar P93 of organisation P11 (or of the material plans that name it) with the weekend rest days of 13-28 January 2024. */
    private static final String WEEKENDS = weekends(93, 94);

    /** P01's BOM: child P02, childqty per unit. */
    private static String bom(String childQty) {
        return "'data':{'meta|$63|$73':['entryentity.material','entryentity.bomid','entryentity.childmaterial','entryentity.childqty']},"
            + "'sub':{'bom-0':{'data|$63|$73|':[[$01,$92,$02," + childQty + "]]}}";
    }

    /** Three requirements of P01: 3 on 20, 4 on 24 and 5 on 29 January. */
    private static final String THREE = "[[$01,$11,@2024-01-20,3.0,$81,'SO-1'],[$01,$11,@2024-01-24,4.0,$82,'SO-2'],"
        + "[$01,$11,@2024-01-29,5.0,$83,'SO-3']]";

    /**
     * Seeds run P00 (plan setting P51 with the extra columns plan; product P01 with material plan
     * P31 and the extra columns mplan) and delivers the balance event of P01 (class event, LLC 0).
     * Requirement and supply rows are cached rows of the metas below; "@yyyy-MM-dd" stands for a
     * day's millis and "$" for P. more adds table rows (tables), cache entries (data, sub), params
     * of the first event (params) and further events (events). Every event must be acked.
     */
    private static void run(String p, String event, String plan, String mplan, String reqs, String sups, String more)
            throws Exception {
        String json = "{'tables':{'t_mpdm_manustrategy':[{'fid':$41}],"
            + "'t_mpdm_materialplan':[" + materialPlan("31", "01", "11", mplan) + "],"
            + planRun(plan) + "},"
            + "'cache':[{'context':'$00','data':{"
            + "'meta|$61|$71':['entryentity.material','entryentity.productionorgunit','entryentity.billdate','entryentity.demandqty',"
            + "'entryentity.billid','entryentity.billnumber','entryentity.yield','entryentity.requiretype','entryentity.isdependent',"
            + "'entryentity.supplybillid','__PRIORITY_LEVEL__'],"
            + "'meta|$62|$72':['entryentity.material','entryentity.supplyorgunit','entryentity.date','entryentity.qty',"
            + "'entryentity.billid','entryentity.billnumber','entryentity.isstoragedata','entryentity.yield']},"
            + "'sub':{'require-$01':{'data|$61|$71|':" + reqs + "}"
            + (sups == null ? "" : ",'supply-$01':{'data|$62|$72|':" + sups + "}")
            + "}}],'events':[" + balanceEvent(event, "90", "01", "0") + "]}";
        JSONObject input = parse(json, p);
        if (more != null) {
            JSONObject extra = parse(more, p);
            merge(input, extra);
            if (extra.containsKey("params")) {
                input.getJSONArray("events").getJSONObject(0).getJSONObject("params").putAll(extra.getJSONObject("params"));
            }
        }
        runAcked(input);
    }

    /** The plan orders of P01 after its balance in run P00 (see orders). */
    private static List<String> balance(String p, String event, String plan, String mplan, String reqs, String sups,
            String more) throws Exception {
        run(p, event, plan, mplan, reqs, sups, more);
        return orders(p, "01", false);
    }

    /**
     * The plan orders cached for material P + suffix, sorted, as "quantity@available day", with
     * "/start day" when withStart.
     */
    private static List<String> orders(String p, String suffix, boolean withStart) {
        List<String> orders = new ArrayList<>();
        for (Map<String, Object> po : planOrders(p, suffix)) {
            orders.add(((BigDecimal) po.get("orderqty")).stripTrailingZeros().toPlainString() + "@" + day(po.get("availabledate"))
                + (withStart ? "/" + day(po.get("startdate")) : ""));
        }
        Collections.sort(orders);
        return orders;
    }

    private static List<Map<String, Object>> planOrders(String p, String suffix) {
        return ResolverTestHelper.planOrders(KDCloudCPSEnv.create(p + "00"), p + suffix);
    }

    /** The balance details of material P + suffix by requirement bill number (the last one of each). */
    private static Map<String, Map<String, Object>> details(String p, String suffix) {
        Map<String, Map<String, Object>> details = new TreeMap<>();
        for (Map<String, Object> detail : ResolverTestHelper.details(KDCloudCPSEnv.create(p + "00"), p + suffix)) {
            details.put(detail.get("billno") + "|" + detail.get("exceptionnumber"), detail);
        }
        return details;
    }

    @Test
    void lotPoliciesCutTheNetRequirementIntoPlanOrderLots() throws Exception {
        // B: 10 rounded up to fixed lots of 4, each lot an order with its own BOM entry (2 per unit)
        assertEquals(Arrays.asList("4@2024-01-20", "4@2024-01-20", "4@2024-01-20"), balance("601", J01, ",'fisbatchpolicy':'1'",
            ",'fbatchpolicy':'B','ffixedlotsize':4,'fmaterialattr':'10030'", "[[$01,$11,@2024-01-20,10.0,$81,'SO-1']]", null,
            "{" + bom("2.0") + "}"));
        for (Map<String, Object> po : planOrders("601", "01")) {
            assertQty("8", ((List<Map<String, Object>>) po.get("entryentity")).get(0).get("entryrequireqty"));
        }
        // A: 19 in maximum lots of 9 and a rest raised to the minimum 3; 5 raised to the minimum plus whole increments of 3
        assertEquals(Arrays.asList("3@2024-01-20", "6@2024-01-25", "9@2024-01-20", "9@2024-01-20"), balance("602", J01,
            ",'fisbatchpolicy':'1'", ",'fbatchpolicy':'A','fminlotsize':3,'flotincrement':3,'fmaxlotsize':9",
            "[[$01,$11,@2024-01-20,19.0,$81,'SO-1'],[$01,$11,@2024-01-25,5.0,$82,'SO-2']]", null, null));
        // A: 20, the maximum lot, raised to the minimum 10 plus increments of 7 would pass the maximum: the lot stays 20
        assertEquals(Arrays.asList("20@2024-01-20"), balance("619", J01, ",'fisbatchpolicy':'1'",
            ",'fbatchpolicy':'A','fminlotsize':10,'flotincrement':7,'fmaxlotsize':20", "[[$01,$11,@2024-01-20,20.0,$81,'SO-1']]",
            null, null));
        // the plan's batch policy switched off: one order of the net requirement
        assertEquals(Arrays.asList("10@2024-01-20"), balance("603", J01, "", ",'fbatchpolicy':'B','ffixedlotsize':4",
            "[[$01,$11,@2024-01-20,10.0,$81,'SO-1']]", null, null));
    }

    @Test
    void periodLotsMergeTheRequirementsOfACycleIntoOneOrder() throws Exception {
        // fixed period of 7 days from the first date (20th): 1 (3 less the stock of 2) + 4 on the 20th, 5 on the 27th; minimum lot 8
        assertEquals(Arrays.asList("8@2024-01-20", "8@2024-01-27"), balance("604", J01, ",'fisbatchpolicy':'1'",
            ",'fbatchpolicy':'C','ffixedperiod':7,'fminlotsize':8", THREE, "[[$01,$11,@2024-01-03,2.0,$84,'INV-1',true]]", null));
        // dynamic period of 2 requirement dates: 20th and 24th, then 29th
        assertEquals(Arrays.asList("5@2024-01-29", "7@2024-01-20"), balance("605", J01, ",'fisbatchpolicy':'1'",
            ",'fbatchpolicy':'C','fdynamiccycle':2", THREE, null, null));
        // specified period: 15th-25th merged on the 18th, the 29th outside every cycle
        assertEquals(Arrays.asList("5@2024-01-29", "7@2024-01-18"), balance("606", J01, ",'fisbatchpolicy':'1'",
            ",'fbatchpolicy':'C','fspecifiedperiod':$91", THREE, null,
            "{'tables':{'t_mpdm_specifiedperiod':[{'fid':$91}],'t_mpdm_specifiedperiodentry':[{'fentryid':$92,'fid':$91,'fseq':1,"
                + "'fstartdate':'2024-01-15 00:00:00','fenddate':'2024-01-25 00:00:00','fmergedate':'2024-01-18 00:00:00'}]}}"));
    }

    /** Demand merge rule P95 of P01 merging by requirement date, with the given columns; its chosen cycle is 15th-25th, merged on the 18th. */
    private static String mergeRule(String cols) {
        return "'t_mrp_mergerule':[{'fid':$95" + cols + "}],"
            + "'t_mrp_mergerulefield':[{'fentryid':$96,'fid':$95,'fseq':1,'ffieldname':'entryentity.billdate'}],"
            + "'t_mrp_mergerulecycle':[{'fentryid':$97,'fid':$95,'fseq':1,'fstartdate':'2024-01-15 00:00:00',"
            + "'fenddate':'2024-01-25 00:00:00','fmergedate':'2024-01-18 00:00:00'}]";
    }

    @Test
    void demandMergeRulesMergeRequirementsByCycle() throws Exception {
        // fixed cycle of 7 days from the 22nd, merged at the cycle end (Sunday 28th, Saturday 4 Feb),
        // moved back to a work day of the material's own calendar
        assertEquals(Arrays.asList("5@2024-02-02", "7@2024-01-26"), balance("607", J01, "", ",'fdemandmergerule':$95,'fcalendar':$93",
            "[[$01,$11,@2024-01-22,3.0,$81,'SO-1'],[$01,$11,@2024-01-24,4.0,$82,'SO-2'],[$01,$11,@2024-01-31,5.0,$83,'SO-3']]", null,
            "{'tables':{" + mergeRule(",'fcycletype':'B','fmergetype':'B','ffixedcycle':7") + ","
                + WEEKENDS.replace("'fcreateorg':$11", "'fcreateorg':$12").replace("'2024-01-13", "'2024-02-03").replace("'2024-01-14", "'2024-02-04") + "}}"));
        Map<String, Object> merged = details("607", "01").get("SO-2|null");
        assertEquals(Boolean.TRUE, merged.get("ismerge"));
        assertEquals("SO-1", merged.get("mergebillno"));
        // dynamic cycle of 2 requirement dates, merged 1 date after the cycle's first
        assertEquals(Arrays.asList("5@2024-01-29", "7@2024-01-24"), balance("608", J01, "", ",'fdemandmergerule':$95", THREE, null,
            "{'tables':{" + mergeRule(",'fcycletype':'A','fmergetype':'A','fdynamiccycle':2,'fdateoffsetday':1") + "}}"));
        // chosen cycle, the merged 7 split into batches of 5
        assertEquals(Arrays.asList("2@2024-01-18", "5@2024-01-18", "5@2024-01-29"), balance("609", J01, "", ",'fdemandmergerule':$95",
            THREE, null, "{'tables':{" + mergeRule(",'fcycletype':'C','fsplitbatch':5") + "}}"));
    }

    @Test
    void yieldRaisesThePlanOrderAndLowersWhatNonStockSuppliesGive() throws Exception {
        // 10 needed at a yield of 0.8; stock 2 counts whole, the order of 5 at 0.8 gives 4: 4 ÷ 0.8 = 5
        assertEquals(Arrays.asList("5@2024-01-20"), balance("610", J01, ",'fisyield':'1'", "", "[[$01,$11,@2024-01-20,10.0,$81,'SO-1',0.8]]",
            "[[$01,$11,@2024-01-03,2.0,$84,'INV-1',true,0.5],[$01,$11,@2024-01-10,5.0,$85,'MO-1',false,0.8]]", null));
        // the yield taken from the BOM (0.5) when the run says so
        assertEquals(Arrays.asList("20@2024-01-20"), balance("611", J01, ",'fisyield':'1'", ",'fmaterialattr':'10030'",
            "[[$01,$11,@2024-01-20,10.0,$81,'SO-1',0.8]]", null,
            "{'tables':{'t_mrp_caculate_logparam':[{'fentryid':$53,'fid':$00,'fseq':1,'fparamkey':'YIELD_FROM_BOM','fparamvalue':'true'}]},"
                + "'data':{'meta|$63|$73':['entryentity.material','entryentity.bomid','entryentity.childmaterial','entryentity.childqty','entryentity.yield']},"
                + "'sub':{'bom-0':{'data|$63|$73|':[[$01,$92,$02,1.0,0.5]]}}}"));
    }

    /**
     * Run P00: P01's requirement takes its production order MO-1 (bill P85, resource model P72
     * with cascade adjustment), then the balance of the child P02 (LLC 1) whose requirement of 10
     * belongs to MO-1; returns the child's details.
     */
    private static Map<String, Map<String, Object>> adjustChain(String p, String event, String mplan, String req, String sup,
            String childDate) throws Exception {
        run(p, event, "", ",'fmaterialattr':'10030'" + mplan, req, sup, "{'tables':{" + WEEKENDS + ","
            + "'t_mrp_plansettingmodel':[{'fentryid':$53,'fid':$51,'fseq':1,'fresmodel':$72,'fpriority':1,'fiscascadeadjust':'1'}],"
            + "'t_mpdm_materialplan':[" + materialPlan("32", "02", "11", "") + "]},"
            + "'sub':{'require-$02':{'data|$61|$71|':[[$02,$11," + childDate + ",10.0,$86,'PPBOM-1',null,null,true,$85]]}},"
            + "'events':[" + balanceEvent(event, "89", "02", "1") + "]}");
        return details(p, "02");
    }

    @Test
    void supplyAdjustmentsOfTheParentMoveOrCancelTheDependentRequirements() throws Exception {
        // MO-1 (10, Friday 12th) is delayed to the requirement of 6 (Wednesday 17th): 3 work days;
        // its other 4 are cancelled. The child's 10 splits: 6 delayed from Wednesday 10th to Monday 15th, 4 cancelled.
        Map<String, Map<String, Object>> child = adjustChain("612", J01, ",'ftolerofdelay':10", "[[$01,$11,@2024-01-17,6.0,$81,'SO-1']]",
            "[[$01,$11,@2024-01-12,10.0,$85,'MO-1',false]]", "@2024-01-10");
        assertEquals(Arrays.asList("6@2024-01-15"), orders("612", "02", false));
        assertQty("6", child.get("PPBOM-1|113").get("demandqty"));
        assertEquals("2024-01-15", day(child.get("PPBOM-1|113").get("demanddate")));
        assertQty("4", child.get("PPBOM-1|114").get("demandqty"));
        // J02: MO-1 (Wednesday 17th) advanced to the requirement (Friday 12th), the child's requirement with it
        child = adjustChain("613", J02, ",'fadvanceadjust':10,'ftoleroforward':10", "[[$01,$11,@2024-01-12,10.0,$81,'SO-1']]",
            "[[$01,$11,@2024-01-17,10.0,$85,'MO-1',false]]", "@2024-01-17");
        assertEquals(Arrays.asList("10@2024-01-12"), orders("613", "02", false));
        assertEquals("2024-01-12", day(child.get("PPBOM-1|113").get("demanddate")));
        // MO-1 on time, 6 of its 10 used: the other 4 are cancelled, and so are 4 of the child's 10
        child = adjustChain("618", J01, "", "[[$01,$11,@2024-01-12,6.0,$81,'SO-1']]", "[[$01,$11,@2024-01-12,10.0,$85,'MO-1',false]]",
            "@2024-01-10");
        assertQty("4", details("618", "01").get("null|null").get("adjustqty"));
        assertEquals(Arrays.asList("6@2024-01-10"), orders("618", "02", false));
        assertQty("4", child.get("PPBOM-1|114").get("demandqty"));
    }

    /** Priority model P94 on the requirement type: type A before type B. */
    private static final String PRIORITY_MODEL = "'t_msplan_priority_model':[{'fid':$94,'fnumber':'PM-$','fdbfieldval':'requiretype'}],"
        + "'t_msplan_priority_modelentry':[{'fentryid':$95,'fid':$94,'fseq':1,'fdimvalue':'A'},{'fentryid':$96,'fid':$94,'fseq':2,'fdimvalue':'B'}]";

    @Test
    void priorityLevelsDecideWhichRequirementTheStockMeets() throws Exception {
        // the later requirement of type A ranks first and takes the stock; the earlier one gets the order
        String plan = ",'fprioritylevelapplytype':'DYNAMIC','fprioritymodel':$94";
        String reqs = "[[$01,$11,@2024-01-20,6.0,$81,'SO-1',null,'B',null,null,3],[$01,$11,@2024-01-25,6.0,$82,'SO-2',null,'A']]";
        String stock = "[[$01,$11,@2024-01-03,6.0,$84,'INV-1',true]]";
        assertEquals(Arrays.asList("6@2024-01-20"), balance("614", J01, plan, "", reqs, stock, "{'tables':{" + PRIORITY_MODEL + "}}"));
        Map<String, Map<String, Object>> details = details("614", "01");
        assertEquals(2, details.get("SO-2|null").get("reqpriority"));
        assertEquals(1, details.get("SO-1|null").get("reqpriority"));
        // below the top level in inherit mode the level SO-1 carries (3) stays, so SO-1 takes the stock
        assertEquals(Arrays.asList("6@2024-01-25"), balance("615", J01, plan + ",'fprioritylevelcalcmode':'INHERIT'", "", reqs, stock,
            "{'tables':{" + PRIORITY_MODEL + "},'params':{'KEY_LLC':'1'}}"));
        assertEquals(3, details("615", "01").get("SO-1|null").get("reqpriority"));
    }

    @Test
    void leadTimesBackScheduleThePlanOrderOnTheWorkCalendar() throws Exception {
        // fixed: Wednesday 24th less 1 inspection day is the end (23rd), less 1 + 1 + 5 work days the start (12th);
        // the child's requirement is due at the start
        run("616", J01, "", ",'fmaterialattr':'10030','fleadtimetype':'A','ffixedleadtime':5,'finspectionleadtime':1,"
            + "'fpreprocessingtime':1,'fpostprocessingtime':1", "[[$01,$11,@2024-01-24,10.0,$81,'SO-1']]", null,
            "{'tables':{" + WEEKENDS + "}," + bom("1.0") + "}");
        assertEquals(Arrays.asList("10@2024-01-24/2024-01-12"), orders("616", "01", true));
        assertEquals("2024-01-12", day(((List<Map<String, Object>>) planOrders("616", "01").get(0).get("entryentity")).get(0).get("entrydemanddate")));
        // J02, dynamic: a requirement on Sunday 21st is due Friday 19th; each lot of 4 takes 2 days per batch of 4
        run("617", J02, ",'fisbatchpolicy':'1'", ",'fbatchpolicy':'B','ffixedlotsize':4,'fleadtimetype':'B','fchangeleadtime':2,"
            + "'fchangebatch':4", "[[$01,$11,@2024-01-21,10.0,$81,'SO-1']]", null, "{'tables':{" + WEEKENDS + "}}");
        assertEquals(Arrays.asList("4@2024-01-19/2024-01-17", "4@2024-01-19/2024-01-17", "4@2024-01-19/2024-01-17"),
            orders("617", "01", true));
        // dynamic with a batch of 0: the 2 days count once
        run("620", J02, "", ",'fleadtimetype':'B','fchangeleadtime':2,'fchangebatch':0", "[[$01,$11,@2024-01-21,10.0,$81,'SO-1']]",
            null, "{'tables':{" + WEEKENDS + "}}");
        assertEquals(Arrays.asList("10@2024-01-19/2024-01-17"), orders("620", "01", true));
    }

}
