/*
 * Rules of the replacement (substitute material) balance of J02, run through the consumer on run
 * P00 of organisation P11 (P = the run's id prefix): product P01 needs 10 on 20 January 2024, and
 * its BOM P92 names its children, one unit each, in the replacement plan P93. The product's balance
 * (LLC 0) gives a plan order of 10 and the dependent requirements of the plan; the group balance
 * (LLC 1, KEY_MATERIAL_ID_BY_GROUP) shares the 10 among the children; the save job then writes the
 * product's plan order with the components the group ended with.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.details;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.planOrders;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.ResolverTestHelper.runAcked;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.J02;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.materialPlan;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.merge;
import static kd.mmc.mrp.calcnode.framework.mq.resolver.balance.BalanceTestHelper.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.mmc.mrp.integrate.KDCloudCPSEnv;

class MRPReplaceBalanceRuleTest {

    /**
     * Run P00 of 2 January 2024 (plan P21, organisation P11, unit P31 of precision 0; resource models
     * P61 requirements, P62 stock of priority 1, P64 orders of priority 2, P63 BOM); the product's
     * requirement of 10 on 20 January (dates are UTC millis, as the tests run in UTC).
     */
    private static final String BASE = "{'tables':{'t_bd_measureunits':[{'fid':$31,'fnumber':'U$','fprecision':0}],"
        + "'t_bd_material':[{'fid':$01,'fnumber':'P$','fbaseunit':$31}],'t_mpdm_manustrategy':[{'fid':$41}],"
        + "'t_mpdm_materialplan':[{'fid':$51,'fmasterid':$01,'fcreateorg':$11,'fplanmode':'B','fmaterialattr':'10030','fmanustrategy':$41}],"
        + "'t_mrp_plansetting':[{'fid':$21,'fplanmode':'B','fplanoutlook':365,'fisreplace':'1',"
        + "'foutputtype':'mrp_planorder'}],"
        + "'t_mrp_plansettingorg':[{'fentryid':$22,'fid':$21,'fseq':1,'forg':$11,'fisrequireorg':'1','fissupplyorg':'1'}],"
        + "'t_mrp_plansettingmodel':[{'fentryid':$23,'fid':$21,'fseq':1,'fresmodel':$62,'fpriority':1},"
        + "{'fentryid':$24,'fid':$21,'fseq':2,'fresmodel':$64,'fpriority':2}],"
        + "'t_mrp_resource_dataconfig':[{'fid':$62,'fnumber':'INV-$'},{'fid':$64,'fnumber':'PUR-$'}],"
        + "'t_mrp_caculate_log':[{'fid':$00,'fnumber':'RUN-$','fplandate':'2024-01-02 00:00:00','fplan':$21,'fplanorg':$11,'fisass':'0'}],"
        + "'t_mrp_caculate_logparam':[]},"
        + "'cache':[{'context':'$00','data':{"
        + "'meta|$71|$61':['entryentity.material','entryentity.productionorgunit','entryentity.billdate','entryentity.demandqty',"
        + "'entryentity.billid','entryentity.billnumber'],"
        + "'meta|$72|$62':['entryentity.material','entryentity.supplyorgunit','entryentity.date','entryentity.qty',"
        + "'entryentity.billid','entryentity.billnumber','entryentity.isstoragedata'],"
        + "'meta|$74|$64':['entryentity.material','entryentity.supplyorgunit','entryentity.date','entryentity.qty',"
        + "'entryentity.billid','entryentity.billnumber','entryentity.isstoragedata'],"
        + "'meta|$73|$63':['entryentity.material','entryentity.bomid','entryentity.productorgunit','entryentity.entryid',"
        + "'entryentity.childmaterial','entryentity.childqty','entryentity.replaceplan','entryentity.isreplace',"
        + "'entryentity.isreplaceplanmm','entryentity.replacepriority','entryentity.replacemethod','entryentity.replacestra',"
        + "'entryentity.replaceratio','entryentity.isratiosplit','entryentity.isbyqty','entryentity.childunit']},"
        + "'sub':{'require-$01':{'data|$71|$61|':[[$01,$11,1705708800000,10.0,$81,'SO-$']]}}}]}";

    /**
     * Seeds run P00 and delivers the product's balance, the group balance and the save of the
     * product's plan order; every event must be acked. stra: the plan's replace strategy (A whole,
     * B mix, C whole and mix). children: "material priority method" and any of "main" (the plan's
     * main material), "ratio=r", "split" (ratio split), "byqty", "qty=q" (BOM quantity), "late" (a
     * fixed lead time of 30 days).
     * supplies: "material qty" (stock, model P62, priority 1) or "material qty po" (order of 11
     * January, model P64, priority 2); requires: "material qty millis" (own requirements of a child).
     * more may give 'plan' (plan setting columns), 'params' (configuration values), 'tables' (rows
     * added) and 'group' (parameters of the group event).
     */
    private static void run(String p, String stra, String[] children, String[] supplies, String[] requires, String more)
            throws Exception {
        JSONObject input = parse(BASE, p);
        JSONObject extra = parse("{" + (more == null ? "" : more) + "}", p);
        JSONObject tables = input.getJSONObject("tables");
        JSONObject sub = input.getJSONArray("cache").getJSONObject(0).getJSONObject("sub");
        JSONArray bom = new JSONArray();
        JSONArray group = new JSONArray();
        int n = 0;
        for (String child : children) {
            List<String> f = Arrays.asList(child.split(" "));
            String m = p + f.get(0);
            n++;
            tables.getJSONArray("t_bd_material").add(JSON.parseObject("{'fid':" + m + ",'fnumber':'M" + m + "','fbaseunit':" + p + "31}"));
            tables.getJSONArray("t_mpdm_materialplan").add(parse(materialPlan("5" + (1 + n), f.get(0), "11",
                f.contains("late") ? ",'fleadtimetype':'A','ffixedleadtime':30" : ""), p));
            bom.add(JSON.parseArray("[" + p + "01," + p + "92," + p + "11," + p + "7" + (4 + n) + "," + m + "," + option(f, "qty", "1") + ","
                + p + "93,true," + f.contains("main") + "," + f.get(1) + ",'" + f.get(2) + "','" + stra + "',"
                + option(f, "ratio", "1") + "," + f.contains("split") + "," + f.contains("byqty") + "," + p + "31]"));
            group.add(m);
        }
        sub.put("bom-0", JSON.parseObject("{'data|" + p + "73|" + p + "63|':" + bom + "}"));
        int id = 82;
        for (String supply : supplies) {
            String[] f = supply.split(" ");
            boolean po = f.length > 2;
            JSONObject bucket = sub.containsKey("supply-" + p + f[0]) ? sub.getJSONObject("supply-" + p + f[0]) : new JSONObject();
            bucket.put("data|" + p + (po ? "74|" + p + "64|" : "72|" + p + "62|"), JSON.parseArray("[[" + p + f[0] + "," + p + "11,"
                + (po ? "1704931200000" : "1704153600000") + "," + f[1] + "," + p + (id++) + ",'" + (po ? "PO-" : "INV-") + f[0] + "'," + !po + "]]"));
            sub.put("supply-" + p + f[0], bucket);
        }
        for (String require : requires) {
            String[] f = require.split(" ");
            sub.put("require-" + p + f[0], JSON.parseObject("{'data|" + p + "71|" + p + "61|':[[" + p + f[0] + "," + p + "11,"
                + f[2] + "," + f[1] + "," + p + (id++) + ",'SO-" + f[0] + "']]}"));
        }
        JSONObject params = extra.containsKey("params") ? extra.getJSONObject("params") : new JSONObject();
        for (String key : params.keySet()) {
            tables.getJSONArray("t_mrp_caculate_logparam").add(JSON.parseObject("{'fentryid':" + p + (id++) + ",'fid':" + p
                + "00,'fparamkey':'" + key + "','fparamvalue':'" + params.getString(key) + "'}"));
        }
        merge(input, extra);
        JSONObject groupParams = JSON.parseObject("{'KEY_MATERIAL_ID':'" + group.get(0) + "','KEY_LLC':'1','KEY_MATERIAL_ID_BY_GROUP':'"
            + JSON.toJSONString(group).replace("'", "") + "'}");
        if (extra.containsKey("group")) {
            groupParams.putAll(extra.getJSONObject("group"));
        }
        JSONArray events = new JSONArray();
        events.add(event(p, J02, "p", JSON.parseObject("{'KEY_MATERIAL_ID':'" + p + "01','KEY_LLC':'0'}")));
        events.add(event(p, J02, "g", groupParams));
        events.add(event(p, "MRPDataSaveEvent", "s", JSON.parseObject("{'KEY_MODEL_ID':'','KEY_MATERIAL_ID':'" + p + "01'}")));
        input.put("events", events);
        runAcked(input);
    }

    private static String option(List<String> f, String name, String def) {
        for (String s : f) {
            if (s.startsWith(name + "=")) {
                return s.substring(name.length() + 1);
            }
        }
        return def;
    }

    private static JSONObject event(String p, String cls, String id, JSONObject params) {
        JSONObject e = new JSONObject();
        e.put("class", "kd.mmc.mrp.framework.mq.event." + cls);
        e.put("context", p + "00");
        e.put("id", p + "-" + id);
        e.put("params", params);
        return e;
    }

    /** What run P00 ended with: "material=qty" of the replacement log, of the saved product order's components, and the plan orders of each child. */
    private static String result(String p, String... children) {
        IMRPEnvProvider ctx = KDCloudCPSEnv.create(p + "00");
        StringBuilder out = new StringBuilder("log");
        out.append(rows("select fmaterial m, fqty q from t_mrp_replacelog where fcalclogno = 'RUN-" + p + "'"));
        out.append(" saved").append(rows("select e.fentrymaterial m, e.fentryrequireqty q from t_mrp_planorderentry e "
            + "join t_mrp_planorder o on o.fid = e.fid where o.fplanoperatenum = 'RUN-" + p + "'"));
        for (String child : children) {
            List<String> qs = new ArrayList<>();
            for (Map<String, Object> po : planOrders(ctx, p + child)) {
                qs.add(new BigDecimal(String.valueOf(po.get("orderqty"))).stripTrailingZeros().toPlainString());
            }
            Collections.sort(qs);
            out.append(' ').append(child).append(" po").append(qs);
        }
        return out.toString();
    }

    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> r : CalcNodeHost.query(sql)) {
            rows.add(String.valueOf(r.get("m")).substring(3) + "=" + r.get("q"));
        }
        Collections.sort(rows);
        return rows;
    }

    private static final String[] NONE = new String[0];

    /** Main material P02 (priority 1) and its replacement P03 (priority 2), both replacing ("A"). */
    private static final String[] PAIR = {"02 1 A main", "03 2 A"};

    /**
     * Whole replacement gives the group to one material: the first whose supply covers it, else
     * the main material. Mixed replacement takes the supplies of the materials in priority order
     * and leaves the rest to the main material. Whole-and-mixed replaces whole where one material
     * covers the group, else mixes.
     */
    @Test
    void wholeReplacementTakesOneMaterialAndMixedReplacementTakesThemAll() throws Exception {
        run("901", "A", PAIR, new String[] {"02 4", "03 3"}, NONE, null);
        assertEquals("log[02=10] saved[02=10] 02 po[6] 03 po[]", result("901", "02", "03"));
        run("902", "B", PAIR, new String[] {"02 4", "03 3"}, NONE, null);
        assertEquals("log[02=7, 03=3] saved[02=7, 03=3] 02 po[3] 03 po[]", result("902", "02", "03"));
        run("903", "C", PAIR, new String[] {"02 4", "03 12"}, NONE, null);
        assertEquals("log[03=10] saved[03=10] 02 po[] 03 po[]", result("903", "02", "03"));
        run("904", "C", PAIR, new String[] {"02 4", "03 3"}, NONE, null);
        assertEquals("log[02=7, 03=3] saved[02=7, 03=3] 02 po[3] 03 po[]", result("904", "02", "03"));
    }

    /**
     * Replacements are taken by replace priority (2 before 3), whatever the order of the BOM; with
     * ratio split the open quantity is shared by the replace ratios at the unit's precision (8 after
     * a stock of 2: 5 and 3), and only among the materials that can still be ordered in time when
     * the plan considers lead times.
     */
    @Test
    void replacementsAreTakenByPriorityOrSplitByRatio() throws Exception {
        run("905", "B", new String[] {"02 1 A main", "03 3 A", "04 2 A"}, new String[] {"03 6", "04 6"}, NONE, null);
        assertEquals("log[03=4, 04=6] saved[03=4, 04=6] 02 po[] 03 po[] 04 po[]", result("905", "02", "03", "04"));
        String[] split = {"02 1 A main ratio=60 split late", "03 2 A ratio=40 split"};
        run("906", "B", split, new String[] {"02 2"}, NONE, null);
        assertEquals("log[02=7, 03=3] saved[02=7, 03=3] 02 po[5] 03 po[3]", result("906", "02", "03"));
        run("907", "B", split, NONE, NONE, "'plan':{'fisconsideradvdays':'1'}");
        assertEquals("log[03=10] saved[03=10] 02 po[] 03 po[10]", result("907", "02", "03"));
    }

    /**
     * A replacement needing 2 per unit of the product covers 5 of the 10 with its stock of 10 (the
     * main replace ratio); replacements of one priority are one combination, of which as many sets
     * are taken as its scarcest member gives.
     */
    @Test
    void replacementQuantitiesFollowTheBomQuantitiesAndCombinations() throws Exception {
        run("908", "B", new String[] {"02 1 A main", "03 2 A qty=2"}, new String[] {"03 10"}, NONE, null);
        assertEquals("log[02=5, 03=10] saved[02=5, 03=10] 02 po[5] 03 po[]", result("908", "02", "03"));
        run("909", "B", new String[] {"02 1 A main", "03 2 A", "04 2 A"}, new String[] {"03 10", "04 4"}, NONE, null);
        assertEquals("log[02=6, 03=4, 04=4] saved[02=6, 03=4, 04=4] 02 po[6] 03 po[] 04 po[]", result("909", "02", "03", "04"));
    }

    /**
     * By total quantity (replacesppriority A) the main material takes its stock first; by supply
     * priority (B) the order of the larger model priority comes first, whichever material it is for.
     */
    @Test
    void supplyPriorityFirstTakesTheHigherPrioritySupplyOfAnyMaterial() throws Exception {
        run("910", "B", PAIR, new String[] {"02 6", "03 6 po"}, NONE, null);
        assertEquals("log[02=6, 03=4] saved[02=6, 03=4] 02 po[] 03 po[]", result("910", "02", "03"));
        run("911", "B", PAIR, new String[] {"02 6", "03 6 po"}, NONE, "'plan':{'freplacesppriority':'B'}");
        assertEquals("log[02=4, 03=6] saved[02=4, 03=6] 02 po[] 03 po[]", result("911", "02", "03"));
    }

    /**
     * A substituted (old) material's own requirement of 5 on 25 January takes its stock before the
     * group of 20 January only when the plan balances non-replacement requirements first.
     */
    @Test
    void ownRequirementsOfTheOldMaterialComeFirstWhenThePlanSaysSo() throws Exception {
        String[] old = {"02 1 B main", "03 2 A"};
        String[] own = {"02 5 1706140800000"};
        run("912", "B", old, new String[] {"02 10", "03 5"}, own, null);
        assertEquals("log[02=10] saved[02=10] 02 po[5] 03 po[]", result("912", "02", "03"));
        run("913", "B", old, new String[] {"02 10", "03 5"}, own, "'plan':{'fisfirstcalcindepend':'1'}");
        assertEquals("log[02=5, 03=5] saved[02=5, 03=5] 02 po[] 03 po[]", result("913", "02", "03"));
    }

    /**
     * By-quantity substitution (mpdm_replacebyqty of the product: 4 of P02 to use up) gives the old
     * material exactly its quantity and the new one the rest; without a definition the old
     * material's requirement carries exception 117.
     */
    @Test
    void byQuantitySubstitutionGivesTheOldMaterialItsQuantity() throws Exception {
        String[] sub = {"02 1 B main byqty", "03 2 B"};
        run("914", "B", sub, NONE, NONE, "'tables':{'t_mpdm_replacebyqty':[{'fid':$35,'fcreateorg':$11,'fmaterial':$01,"
            + "'fstatus':'C','fenable':'1'}],'t_mpdm_replacebyqtyentry':[{'fentryid':$36,'fid':$35,'fseq':1,"
            + "'freplacemateriel':$02,'funallocatedqty':4,'fqty':4}]}");
        assertEquals("log[02=4, 03=6] saved[02=4, 03=6] 02 po[4] 03 po[6]", result("914", "02", "03"));
        run("915", "B", sub, new String[] {"02 10"}, NONE, null);
        assertEquals("log[02=10] saved[02=10] 02 po[] 03 po[]", result("915", "02", "03"));
        List<String> exceptions = new ArrayList<>();
        for (Map<String, Object> d : details(KDCloudCPSEnv.create("91500"), "91502")) {
            exceptions.add(String.valueOf(d.get("exceptionnumber")));
        }
        assertEquals(Collections.singletonList("117"), exceptions);
    }

    /**
     * A benchmark group shares the group as the plain replacement does. Its recalculation
     * (BENCH_REPLACE_RE_CALC) finds the old material's own requirement short while the group used
     * the old material's stock, reserves that stock for it and balances the group again: the group
     * then takes the replacement's stock instead of leaving an order for the own requirement.
     */
    @Test
    void benchmarkGroupsRecalculateToKeepTheOldMaterialsStockForItsOwnRequirements() throws Exception {
        String bench = "'group':{'IS_BENCH_MARK_MATERIAL_BY_GROUP':true,'BENCH_MARK_GROUP_NO':'G-$'}";
        run("916", "B", PAIR, new String[] {"02 4", "03 3"}, NONE, bench);
        assertEquals("log[02=7, 03=3] saved[02=7, 03=3] 02 po[3] 03 po[]", result("916", "02", "03"));
        String[] old = {"02 1 B main", "03 2 A"};
        String[] own = {"02 5 1706140800000"};
        bench += ",'plan':{'fisfirstcalcindepend':'1'}";
        run("917", "B", old, new String[] {"02 10", "03 5"}, own, bench);
        assertEquals("log[02=10] saved[02=10] 02 po[5] 03 po[]", result("917", "02", "03"));
        run("918", "B", old, new String[] {"02 10", "03 5"}, own, bench + ",'params':{'BENCH_REPLACE_RE_CALC':'true'}");
        assertEquals("log[02=5, 03=5] saved[02=5, 03=5] 02 po[] 03 po[]", result("918", "02", "03"));
    }
}
