/*
 * The run's environment as KDCloudCPSEnv.create builds it from the run log: configuration values
 * and custom parameters of its paramentry, the plan's flags, a copy per balance round, and the
 * constraints of a kitting (ASS) run.
 */
package kd.mmc.mrp.integrate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.CalcNodeHost;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.utils.MRPUtil;

class KDCloudCPSEnvTest {

    @BeforeAll
    static void seed() {
        CalcNodeHost.seed(JSON.parseObject("{'tables': {"
                + "'t_mrp_plansetting': [{'fid': 80101, 'fplanmode': 'B,C', 'fisreplace': '0'}],"
                + "'t_mrp_plansettingorg': [{'fentryid': 80102, 'fid': 80101, 'forg': 80011, 'fisrequireorg': '1', 'fdemandgroup': 80050},"
                + "  {'fentryid': 80103, 'fid': 80101, 'forg': 80012, 'fdemandgroup': 80050}],"
                + "'t_mrp_plansettingmodel': [{'fentryid': 80104, 'fid': 80101, 'fresmodel': 80106, 'fpriority': 3},"
                + "  {'fentryid': 80105, 'fid': 80101, 'fresmodel': 80107, 'fpriority': 1}],"
                + "'t_mrp_caculate_log': [{'fid': 80100, 'fnumber': 'RUN-80100', 'fplandate': '2024-03-01 00:00:00', 'fplan': 80101,"
                + "  'fplanorg': 80011, 'fisass': '0'},"
                + "  {'fid': 80120, 'fnumber': 'RUN-80120', 'fplan': 80101, 'fplanorg': 80011, 'fisass': '1',"
                + "  'fassrange': '10030, 10040'}],"
                + "'t_mrp_caculate_logparam': [{'fentryid': 80110, 'fid': 80100, 'fparamkey': 'DYNAMIC_BOM_RESTORE', 'fparamvalue': '1'},"
                + "  {'fentryid': 80111, 'fid': 80100, 'fparamkey': 'DETAIL_SAVING_BATCH', 'fparamvalue': '200'},"
                + "  {'fentryid': 80112, 'fid': 80100, 'fparamkey': 'PLAN_ORDER_SAVE_BATCH', 'fparamvalue': 'lots'},"
                + "  {'fentryid': 80113, 'fid': 80100, 'fparamkey': 'DETAIL_SAVING_MODE', 'fparamvalue': 'BY_SPLIT'},"
                + "  {'fentryid': 80114, 'fid': 80100, 'fparamkey': 'mycustom', 'fparamvalue': 'v80100'}],"
                + "'t_mrp_caculate_logcons': [{'fentryid': 80121, 'fid': 80120, 'fmaterial': 80001, 'fconstrainttype': '1'},"
                + "  {'fentryid': 80122, 'fid': 80120, 'fmaterial': 80002, 'fconstrainttype': '2'}],"
                + "'t_mrp_supcapacity': [{'fid': 80125, 'fmaterial': 80003, 'forg': 80012, 'fqty': 40, 'fenable': '1'},"
                + "  {'fid': 80126, 'fmaterial': 80003, 'forg': 80011, 'fqty': 10, 'fenable': '1'},"
                + "  {'fid': 80127, 'fmaterial': 80004, 'forg': 80011, 'fqty': 5, 'fenable': '0'}]},"
                + "'cache': [{'context': '80120',"
                + "  'data': {'meta|80150|80151': ['entryentity.material', 'entryentity.bomid', 'entryentity.childmaterial',"
                + "    'entryentity.childqty']},"
                + "  'sub': {'bom-0': {'data|80150|80151|': [[80001, 80152, 80002, 2.0]]}}}]}"));
    }

    @Test
    void configurationValuesAndCustomParamsComeFromTheRunLogTypedByTheirDefaults() {
        IMRPEnvProvider ctx = KDCloudCPSEnv.create("80100");
        assertEquals(Boolean.TRUE, ctx.getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE));
        assertEquals(Integer.valueOf(200), ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_BATCH));
        assertEquals("BY_SPLIT", ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_MODE));
        // a stored value that is no number of the item's type, and items with nothing stored, take the default
        assertEquals(Integer.valueOf(1000), ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH));
        assertEquals(Boolean.TRUE, ctx.getCfgValue(EnvCfgItem.REMOVE_ZERO_SUPPLY_FIELDKEY));
        assertEquals(Boolean.FALSE, ctx.getCfgValue(EnvCfgItem.INV_LEVEL_CALC));
        assertEquals("0", ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG));
        assertEquals("v80100", ctx.getCustomParams("mycustom"));
        assertNull(ctx.getCustomParams("notstored"));
    }

    @Test
    void planModesSupplyPrioritiesRequirementOrgsAndTheReplaceSwitchComeFromThePlan() {
        KDCloudCPSEnv ctx = KDCloudCPSEnv.create("80100");
        assertTrue(ctx.isMRP());
        assertTrue(ctx.isMPS());
        assertFalse(ctx.isReorderPoint());
        assertArrayEquals(new int[] {3, 1}, ctx.getSupplyPrioritys());
        assertEquals(Collections.singleton("80011"), ctx.getRequirorgs());
        assertFalse(ctx.isReplace());
        ctx.forceChangeReplace(Boolean.TRUE);
        assertTrue(ctx.isReplace());
        ctx.resetReplace();
        assertFalse(ctx.isReplace());
    }

    /**
     * Balance rounds of one run: each copy has its own rows and maps, the run's settings are shared;
     * the rounds of one event (the same thread) pass their local params on, other events never see them.
     */
    @Test
    void eachRoundCopyOwnsItsTablesAndTheEventsLocalParamsPassToItsNextRound() throws Exception {
        KDCloudCPSEnv ctx = KDCloudCPSEnv.create("80120");
        KDCloudCPSEnv a = (KDCloudCPSEnv) MRPUtil.clone(ctx);
        KDCloudCPSEnv b = (KDCloudCPSEnv) MRPUtil.clone(ctx);
        assertTrue(a instanceof KDCloudASSEnv);

        a.requireDatas().fill(new Object[a.requireDatas().getColIdx().size()]);
        a.supplyDatas().fill(new Object[a.supplyDatas().getColIdx().size()]);
        assertEquals(1, a.requireDatas().size());
        assertEquals(0, b.requireDatas().size());
        assertEquals(0, b.supplyDatas().size());
        assertEquals(0, ctx.requireDatas().size());
        a.bomDatas().updateValue(BOMField.CHILDQTY.getName(), 0, new BigDecimal("5"));
        assertEquals(0, new BigDecimal("2").compareTo(b.bomDatas().getValue(BOMField.CHILDQTY.getName(), 0)));
        a.putCustomParams("mycustom", "a");
        a.forceChangeReplace(Boolean.TRUE);
        a.getRichQtyMap().put("k", "a");
        assertNull(b.getCustomParams("mycustom"));
        assertFalse(b.isReplace());
        assertTrue(b.getRichQtyMap().isEmpty());
        assertNotSame(a.calcBalanceDetails(), b.calcBalanceDetails());
        assertSame(ctx.getService(PlanModel.class), a.getService(PlanModel.class));
        assertSame(((KDCloudASSEnv) ctx).getCpMap(), ((KDCloudASSEnv) a).getCpMap());

        // a recalculation: the next round is a new copy and must know it is the last one and what was reserved
        Map<String, BigDecimal> reserved = Collections.singletonMap("80001", BigDecimal.ONE);
        ctx.startEvent();
        a.setBenchReserveNetDemandQtys(reserved);
        a.putLocalParam(LocalParamField.IS_LAST_RE_CALC_BALANCE.name(), Boolean.TRUE);
        KDCloudCPSEnv next = (KDCloudCPSEnv) MRPUtil.clone(ctx);
        assertEquals(Boolean.TRUE, next.getLocalParams(LocalParamField.IS_LAST_RE_CALC_BALANCE.name()));
        assertEquals(reserved, next.getBenchReserveNetDemandQtys());
        Object[] seen = {"", ""};
        Thread other = new Thread(() -> {
            KDCloudCPSEnv round = (KDCloudCPSEnv) MRPUtil.clone(ctx);
            seen[0] = round.getLocalParams(LocalParamField.IS_LAST_RE_CALC_BALANCE.name());
            seen[1] = round.getBenchReserveNetDemandQtys();
        });
        other.start();
        other.join();
        assertNull(seen[0]);
        assertNull(seen[1]);
        ctx.startEvent();
        assertNull(next.getLocalParams(LocalParamField.IS_LAST_RE_CALC_BALANCE.name()));
        assertNull(next.getBenchReserveNetDemandQtys());
    }

    @Test
    void kittingRunReadsItsConstraintsFromTheRunLog() {
        KDCloudASSEnv ctx = (KDCloudASSEnv) KDCloudCPSEnv.create("80120");
        assertEquals(new HashSet<>(Arrays.asList("10030", "10040")), ctx.getAssRangeSet());
        assertTrue(ctx.isLtMaterial("80001"));
        assertFalse(ctx.isOnlyLtMaterial("80001"));
        assertTrue(ctx.isOnlyLtMaterial("80002"));
        assertFalse(ctx.isLtMaterial("80003"));
        // capacities of the demand group's organisations add up; a disabled one counts for nothing
        assertEquals(new HashSet<>(Arrays.asList(80011L, 80012L)), ctx.getDemandMap().get(80050L));
        assertEquals(0, new BigDecimal("50").compareTo(ctx.getCpMap().get("80050\u000180003")));
        assertTrue(ctx.isSupCapMaterialSet("80003"));
        assertFalse(ctx.isSupCapMaterialSet("80004"));
        assertFalse(KDCloudCPSEnv.create("80100") instanceof KDCloudASSEnv);
    }
}
