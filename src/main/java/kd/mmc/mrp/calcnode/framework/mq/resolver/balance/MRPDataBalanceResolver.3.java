/*
 * Runs the MRP balance for one material, in a fixed order. First it loads supply material
 * extension properties and, if configured, brings safety-stock requirements forward. It then
 * adjusts requirements and computes yield. Next it builds the reserve mapping, the MPS plan ids,
 * the supply plugin data and, on the replacement path, the replacement and benchmark structures. A
 * loop then checks the environment, reloads requirement extension properties, computes supply-org
 * quantities, merges requirements, ranks their priority and balances. Any collaborate requirements
 * the balance returns are filled back into the context requirement data, and the loop repeats
 * until none come back. Finally the results are saved and per-phase timings are reported as
 * business metrics.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.business.helper.IntellExceBizMetricsHelper;
import kd.mmc.mrp.business.info.IntellExceBizMetricsRecord;
import kd.mmc.mrp.calcnode.framework.step.MRPMergeRule;
import kd.mmc.mrp.calcnode.framework.step.MRPYieldCal;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.struct.BenchMarkBalanceStruct;
import kd.mmc.mrp.model.struct.ReplaceDataBalanceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

/**
 * Keeps per-material state in fields that the steps share through the same instance and the same
 * ctx environment.
 */
public class MRPDataBalanceResolver implements IEventResolver {

    private static Log logger = LogFactory.getLog(MRPDataBalanceResolver.class);

    /**
     * Low-level code of the material; only used here in log lines and the "llc" metrics label.
     */
    protected int llc;
    protected String materialId;
    /**
     * Together with ctx.isReplace(), a non-null value switches on the replacement balance
     * initialisation.
     */
    protected List<String> groupMIds;
    protected RequirementDataTable requireTbl;
    protected SupplymentDataTable supplyTbl;

    protected IMRPEnvProvider ctx;

    /**
     * Reported in the balance log and the metrics labels; the metrics idcount is requireCount +
     * supplyCount.
     */
    protected int requireCount;
    protected int supplyCount;

    /**
     * Consumed once by initReserveMapping and then set to null, so the list is released before the
     * balance loop starts.
     */
    private List<Object[]> reserveDatas;
    /**
     * May be null, in which case initSupplyData does nothing.
     */
    private IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin;

    // 替代代替计算结构
    protected ReplaceDataBalanceStruct replaceDataBalanceStruct;
    /**
     * Created only on the replacement path and set back to null after the loop, together with the
     * other two structures.
     */
    protected BenchMarkBalanceStruct benchMarkBalanceStruct;
    protected BenchMarkBalanceStruct normalBenchMarkBalanceStruct;

    /**
     * Stays null unless the plan asks for an MPS recalculation; see initRequireData.
     */
    protected Set<Long> mpsPlanInfoIds = null;

    /**
     * Order matters: extension properties and requirement adjustment come before yield, data
     * initialisation comes before the loop, and saving comes only after the loop ends.
     */
    protected void innerexecute() {

        // Start of the whole run, used only for the "totaltime" label.
        long totalStart = System.currentTimeMillis();
        Date innerExecStartDate = new Date();
        IntellExceBizMetricsRecord innerMetrics = new IntellExceBizMetricsRecord();
        RunLogModel innerRunLog = ctx.getService(RunLogModel.class);
        // The metrics record number is the run log number with a fixed suffix, so the inner record
        // can be told apart from the outer one.
        innerMetrics.setNumber(innerRunLog.getNumber() + "_data_balance_inner");
        innerMetrics.setEntity(this.materialId);
        innerMetrics.recordStartTime();
        // Phases run once assign their time; loop phases add to theirs with += across iterations.
        // A phase that is skipped keeps 0, e.g. safeInvAdvanceTime when the mode is not
        // REQUIRE_ADJUST.
        long loadSupplyExtTime = 0L;
        long safeInvAdvanceTime = 0L;
        long requireAdjustTime = 0L;
        long yieldCalTime = 0L;
        long initDataTime = 0L;
        long loadRequireExtTime = 0L;
        long calQty4SupplyOrgTime = 0L;
        long mergeRuleTime = 0L;
        long requirePriorityTime = 0L;
        long balanceStepTime = 0L;
        long saveTime = 0L;
        int balanceLoopCount = 0;

        // Detail logging is on only when RECORD_DETAIL_LOG is exactly "1"; any other value or null
        // leaves it off.
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-setup requiresize: %s, llc: %s, supplysize: %s, mid: %s",
                ctx.getMRPContextId(), ctx.requireDatas().size(), this.llc, ctx.supplyDatas().size(), this.materialId));
        }

        // 任务执行当前物料的所有数据组装
        long start = System.currentTimeMillis();
        // Stays null until the first balance result, and the loop condition reads it after each
        // pass.
        List<RequireRowData> requires = null;
        MRPYieldCal yieldCal;

        // Supply extension properties load once here. Requirement extension properties reload
        // inside the loop, because collaborate requirements add new rows between passes.
        ctx.loadSupplyMaterialExtProps();
        loadSupplyExtTime = System.currentTimeMillis() - start;
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-loadSupplyMaterialExtProps llc: %s, mid: %s, timecost: %s(ms)",
                ctx.getMRPContextId(), this.llc, this.materialId, loadSupplyExtTime));
        }

        // 安全库存需求提前调整
        if ("REQUIRE_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.SAFE_INV_REQUIRE_APPLY_MODE))) {
            // start is reused for every phase, so it must be reset before each timed step.
            start = System.currentTimeMillis();
            executeSafeInvRequireAdvanceStep();
            safeInvAdvanceTime = System.currentTimeMillis() - start;
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format(
                    "ctxid: %s, mrprunner-executeSafeInvRequireAdvanceStep llc: %s, mid: %s, timecost: %s(ms), rCnt: %s",
                    ctx.getMRPContextId(), this.llc, this.materialId, safeInvAdvanceTime, this.requireTbl.size()));
            }
        }

        /**
         * 1.需求调整
         */
        start = System.currentTimeMillis();
        // Its time goes only into the metrics label, with no detail log line.
        executeRequireAdjustStep();
        requireAdjustTime = System.currentTimeMillis() - start;

        /**
         * 2.产出计算
         */
        long redisTime = 0L;
        start = System.currentTimeMillis();
        // Yield is computed once, before the reserve mapping and the balance loop.
        yieldCal = new MRPYieldCal(ctx, 0);
        yieldCal.execute();
        yieldCalTime = System.currentTimeMillis() - start;
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(
                String.format("ctxid: %s, mrprunner-MRPYieldCal llc: %s, mid: %s, timecost: %s(ms)",
                    ctx.getMRPContextId(), this.llc, this.materialId, yieldCalTime));
        }

        start = System.currentTimeMillis();
        // Needs requireTbl as left by the adjustment and yield steps, since reservations are
        // mapped against those requirement rows.
        this.supplyTbl.initReserveMapping(this.requireTbl, this.reserveDatas);
        // Clearing the field means a second call would pass null reserve data.
        this.reserveDatas = null;

        this.initRequireData(this.requireTbl);

        this.initSupplyData(this.supplyTbl);

        // 替代料计算数据初始化
        boolean isReplaceBalance = ctx.isReplace() && this.groupMIds != null;
        // Filled by initReplaceData only on the replacement path; otherwise initByQty gets an
        // empty set.
        Set<Long> byQtymIds = new HashSet<>(2);
        if (isReplaceBalance) {
            // 逻辑初始化
            this.replaceDataBalanceStruct = new ReplaceDataBalanceStruct();
            this.benchMarkBalanceStruct = new BenchMarkBalanceStruct();
            this.normalBenchMarkBalanceStruct = new BenchMarkBalanceStruct();

            // 替代料相关数据初始化
            initReplaceData(byQtymIds);
        }

        // Runs on both paths, after any replacement ids are collected.
        this.initByQty(byQtymIds);

        // Covers the reserve mapping through initByQty, all measured from the single start taken
        // before initReserveMapping.
        initDataTime = System.currentTimeMillis() - start;

        // do-while, so at least one balance pass always runs even when no collaborate requirements
        // will follow.
        do {
            balanceLoopCount++;
            /**
             * 校验环境状态
             */
            start = System.currentTimeMillis();
            // Runs at the start of every pass; its time adds up under redisTime.
            ctx.testEnvStatus();
            redisTime += (System.currentTimeMillis() - start);

            /**
             * 加载需求物料扩展属性
             */
            start = System.currentTimeMillis();
            // Reloaded each pass so that rows filled from the previous pass's collaborate
            // requirements get their properties.
            ctx.loadRequireMaterialExtProps();
            loadRequireExtTime += (System.currentTimeMillis() - start);
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(
                    String.format(
                        "ctxid: %s, mrprunner-loadRequireMaterialExtProps llc: %s, mid: %s, timecost: %s(ms), rCnt: %s, sCnt: %s",
                        ctx.getMRPContextId(), this.llc, this.materialId, System.currentTimeMillis() - start,
                        this.requireTbl.size(), this.supplyTbl.size()));
            }

            /**
             * 2.1 供应组织数量计算
             */
            start = System.currentTimeMillis();
            // Supply-org quantities are computed before merging, so merged rows carry the computed
            // quantities.
            executeCalQty4SupplyOrg();
            calQty4SupplyOrgTime += (System.currentTimeMillis() - start);
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(
                    String.format("ctxid: %s, mrprunner-MRPCalQty4SupplyOrg llc: %s, mid: %s, timecost: %s(ms), rCnt: %s",
                        ctx.getMRPContextId(), this.llc, this.materialId, System.currentTimeMillis() - start,
                        this.requireTbl.size()));
            }

            /**
             * 2.2 需求合并
             */
            start = System.currentTimeMillis();
            (new MRPMergeRule(ctx)).execute();
            // Merge time adds up across passes, like the other loop phases.
            mergeRuleTime += (System.currentTimeMillis() - start);
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-MRPMergeRule llc: %s, mid: %s, timecost: %s(ms), rCnt: %s",
                    ctx.getMRPContextId(), this.llc, this.materialId, System.currentTimeMillis() - start,
                    this.requireTbl.size()));
            }

            /**
             * 2.3 需求优先级计算
             */
            start = System.currentTimeMillis();
            // Priority is ranked on the merged requirement rows, just before balancing.
            executeRequirePriorityStep();
            requirePriorityTime += (System.currentTimeMillis() - start);
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(
                    String.format("ctxid: %s, mrprunner-MRPMReuqirePriorityLevelCalcStep llc: %s, mid: %s, timecost: %s(ms)",
                        ctx.getMRPContextId(), this.llc, this.materialId, System.currentTimeMillis() - start));
            }

            /**
             * 3.主计划物料平衡计算
             */
            start = System.currentTimeMillis();
            MRPDataBalanceResult bResult;
            // try-with-resources closes the trace span even when executeBalanceStep throws.
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executeBalanceStep", "executeBalanceStep")) {
                bResult = executeBalanceStep();
            }
            balanceStepTime += (System.currentTimeMillis() - start);

            // A slow pass is logged even without detail logging. For example, a pass of 12000 ms
            // exceeds 10000 ms and is logged.
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))
                || (System.currentTimeMillis() - start) > 10000) {
                logger.warn(
                    String.format("ctxid: %s, mrprunner-executeBalanceStep llc: %s, mid: %s, timecost: %s(ms), rCnt: %s, sCnt: %s, rsMappingCnt: %s",
                        ctx.getMRPContextId(), this.llc, this.materialId, System.currentTimeMillis() - start,
                        this.requireCount, this.supplyCount, ctx.calcBalanceDetails().getUnVisitedSize()));
            }
            // 如果是下阶替代物料计算则平衡完成直接结束
            boolean reCalcBalance = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.BENCH_REPLACE_RE_CALC), false) &&
                MRPUtil.convert(ctx.getLocalParams(LocalParamField.IS_RE_CALC_BALANCE.name()), false);
            // Both flags default to false when missing. When both are true the method returns at
            // once, skipping the collaborate loop, the release of the replacement structures,
            // saving and metrics.
            if (reCalcBalance) {
                return;
            }

            /**
             * 4.获取协同需求
             */
            ctx.requireDatas().lockAll();
            // A null or empty list ends the loop after this pass.
            requires = bResult.getCollaborates();
            // From here on the environment reports that the first balance pass has finished.
            ctx.putLocalParam(LocalParamField.__IS_FIRST_DATA_BALANCE__.name(), "0");
            // 需求保存到环境, 用于协同重算
            if (requires != null && !requires.isEmpty()) {
                // Adds the collaborate rows to the context requirement data so the next pass
                // balances them.
                ctx.requireDatas().fill(requires.toArray(new RowData[0]));
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("ctxid: %s, llc: %s, collaborate bill count: %s", ctx.getMRPContextId(),
                        this.llc, requires.size()));
                }
            }
        } while (requires != null && !requires.isEmpty());

        // redisTime is the sum of the environment status checks over all passes.
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-mrpdatabalanceresolver-cacheacctime llc: %s, mid: %s, timecost: %s(ms)",
                ctx.getMRPContextId(), this.llc, this.materialId, redisTime));
        }

        /**
         * 5.物料计算结束,资源释放
         */
        this.replaceDataBalanceStruct = null;
        // Releases the per-material replacement structures once balancing is over; this happens
        // only on the normal exit path.
        this.benchMarkBalanceStruct = null;
        this.normalBenchMarkBalanceStruct = null;

        /**
         * 6.保存计算结果
         */
        start = System.currentTimeMillis();
        // Runs once, after all passes, so results from collaborate recalculation are saved
        // together.
        saveDatas();
        saveTime = System.currentTimeMillis() - start;
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(
                String.format("ctxid: %s, mrprunner-saveDatas llc: %s, mid: %s, timecost: %s(ms)",
                    ctx.getMRPContextId(), this.llc, this.materialId, saveTime));
        }

        // 记录执行指标
        innerMetrics.setIdcount(String.valueOf(this.requireCount + this.supplyCount));
        // Must run before getLabels is read, so the record's own timing is complete.
        innerMetrics.calQueryTime();
        Map<String, String> innerLabels = innerMetrics.getLabels();
        innerLabels.put("materialid", this.materialId);
        innerLabels.put("llc", String.valueOf(this.llc));
        innerLabels.put("requirecount", String.valueOf(this.requireCount));
        innerLabels.put("supplycount", String.valueOf(this.supplyCount));
        innerLabels.put("loadsupplyexttime", String.valueOf(loadSupplyExtTime));
        innerLabels.put("safeinvadvancetime", String.valueOf(safeInvAdvanceTime));
        innerLabels.put("requireadjusttime", String.valueOf(requireAdjustTime));
        innerLabels.put("yieldcaltime", String.valueOf(yieldCalTime));
        innerLabels.put("initdatatime", String.valueOf(initDataTime));
        innerLabels.put("loadrequireexttime", String.valueOf(loadRequireExtTime));
        innerLabels.put("calqty4supplyorgtime", String.valueOf(calQty4SupplyOrgTime));
        innerLabels.put("mergeruletime", String.valueOf(mergeRuleTime));
        innerLabels.put("requireprioritytime", String.valueOf(requirePriorityTime));
        innerLabels.put("balancesteptime", String.valueOf(balanceStepTime));
        innerLabels.put("savetime", String.valueOf(saveTime));
        innerLabels.put("redistime", String.valueOf(redisTime));
        innerLabels.put("balanceloopcount", String.valueOf(balanceLoopCount));
        // Measured last, so it includes saving but not the metrics report itself.
        innerLabels.put("totaltime", String.valueOf(System.currentTimeMillis() - totalStart));
        // Reports under the "mrp_mrpcalculate" metric with the start date taken at entry.
        IntellExceBizMetricsHelper.bizMetrics("mrp_mrpcalculate", innerExecStartDate, innerLabels);
    }

    /**
     * Turns marked supplies into virtual requirement rows. Mapping keys are requirement column
     * names and values are supply field names. Indices 0 to supplyTbl.size()-1 are read from
     * ctx.supplyDatas().
     */
    protected void initSupply2VirtRequire() {
        // 制造虚拟需求和获取对应赋值关系
        PlanModel planModel = ctx.getService(PlanModel.class);
        Map<String, String> wipSupply2Require = planModel.getWipSupply2Require();
        // With no mapping configured no rows can be built, so the method returns before scanning
        // any supply.
        if (wipSupply2Require.isEmpty()) {
            return;
        }
        // 遍历供应
        for (int i = 0; i < this.supplyTbl.size(); i++) {
            RowData supply = ctx.supplyDatas().fetchRow(i);
            // Only supplies whose model id is marked by the plan become requirements.
            boolean isSp2Require = planModel.isToRequireSpMark(supply.getString(DefaultField.CommonField.__MODEL_ID__.name()));
            if (isSp2Require) {
                // Sized to the requirement column count; columns with no mapping stay null.
                Object[] requireRow = new Object[this.requireTbl.getColIdx().size()];
                wipSupply2Require.forEach((k, v) -> {
                    // Mapping keys that are not requirement columns are skipped.
                    Integer idx = this.requireTbl.getColIdx().get(k);
                    if (idx != null) {
                        requireRow[idx] = supply.get(v);
                    }
                });
                // Flags the built row with __ISONWORK__ = true.
                requireRow[this.requireTbl.getColIdx().get(DefaultField.RequireField.__ISONWORK__.getName())] = true;
                // Rows that fail the date check are dropped without being filled.
                if (this.requireTbl.isValidDateImpl(this.ctx, requireRow,
                    supply.getString(DefaultField.SupplyField.BILL_ENTITY.getName()),
                    supply.getString(DefaultField.CommonField.__MODEL_ID__.name()))) {
                    // Completes the row from the supply's bill entity, model number and model id
                    // before it is added.
                    this.requireTbl.afterFillRowImpl(requireRow,
                        supply.getString(DefaultField.SupplyField.BILL_ENTITY.getName()),
                        supply.getString(DefaultField.CommonField.__MODEL_NUMBER__.name()),
                        supply.getString(DefaultField.CommonField.__MODEL_ID__.name()));
                    this.requireTbl.fill(requireRow);

                }
            }
        }
    }

    /**
     * 重算主计划时收集主计划需求对应的物料计划主键
     */
    protected void initRequireData(RequirementDataTable requireTbl) {
        // Reads the recalc flag from the plan model; the flag defaults to false.
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isReCalcMpsRequire = planModel.getPlanDataByParam("isrecalcmps", false);
        if (isReCalcMpsRequire) {
            // A new set is made on every recalculation call. It is published to the
            // MPS_MATERIAL_PLANINFO_IDS local parameter after all rows are scanned.
            mpsPlanInfoIds = new HashSet<>(2);
            // 计算主计划物料信息
            for (int rowIdx = 0; rowIdx < requireTbl.size(); rowIdx++) {
                RequireRowData nextRequire = requireTbl.fetchRow(rowIdx);
                // A missing or unconvertible value becomes 0, which starts the lookup below.
                Long materialPlanId =
                    MRPUtil.convert(nextRequire.getValue(DefaultField.RequireField.__MATERIALPLAN__.getName()), 0L);
                boolean isMpsRequire =
                    MRPUtil.convert(nextRequire.getValue(DefaultField.RequireField.ISMPSREQUIRE.getName()), false);
                // Without a plan id, the id is looked up by material and org. The supply org is
                // used when positive, otherwise the production org. For example, supply org 0 and
                // production org 100 give a lookup with org "100".
                if (materialPlanId <= 0) {
                    // 按照需求组织与物料获取
                    Long org =
                        MRPUtil.convert(nextRequire.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), 0L);
                    if (org <= 0) {
                        org = MRPUtil.convert(nextRequire.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()),
                            0L);
                    }
                    Long material = MRPUtil.convert(nextRequire.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
                    // The extended values are copied into a new HashMap before being passed.
                    Map<String, Object> info = ctx.getMaterialPlanInfo(material.toString(), org.toString(),
                        new HashMap<>(InvPlanUtil.getExtendValMap(ctx, nextRequire, 0)));
                    // A failed lookup leaves the id at 0, so the row is not collected.
                    if (info != null) {
                        materialPlanId = MRPUtil.convert(info.get("id"), 0L);
                    }
                }
                // Only MPS requirements with a positive plan id are kept; repeated ids collapse in
                // the set.
                if (isMpsRequire && materialPlanId > 0) {
                    mpsPlanInfoIds.add(materialPlanId);
                }
            }
            // 保存当前关联物料计划关系
            ctx.putLocalParam(LocalParamField.MPS_MATERIAL_PLANINFO_IDS.name(), mpsPlanInfoIds);
        }
    }

    /**
     * Extension hook that lets the plugin adjust the supply table before the balance loop.
     */
    protected void initSupplyData(SupplymentDataTable supplyTbl) {
        if (this.imrpCalcNetDemandPlugin != null) {
            // Passes the SDK environment and the live supply table, so the plugin works on the
            // same table the balance uses.
            this.imrpCalcNetDemandPlugin.initSupplyDatas(ctx.getMrpSdkEnv(), supplyTbl);
        }
    }

}
