/*
 * Reworks the balance result of an MRP run one material at a time, splitting or allocating each
 * open requirement-supply mapping by its lot policy. executeBatchpolicy takes the unvisited
 * mappings from the context, groups them by material and recalculates quantities. It then routes
 * each eligible mapping to lot splitting, a cyclic bucket or quota allocation, and runs the cyclic
 * passes afterwards. Every quota-allocated mapping, and every mapping in the context's mapping
 * map, is then marked not to generate plan orders and is appended back to the unvisited list. The
 * ctx field must be set before any call.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.QuotaAllocationUtil;

public class MRPDataBalanceResolver implements IEventResolver {

    /**
     * Detail logs are written at warn level and only when the RECORD_DETAIL_LOG config value is
     * exactly "1".
     */
    private static Log logger = LogFactory.getLog(MRPDataBalanceResolver.class);

    /**
     * This is the shared run context that every step reads from and writes mappings back into, so
     * it must be non-null before executeBatchpolicy runs.
     */
    protected IMRPEnvProvider ctx;
    /**
     * Kept for the resolver's lifetime and handed to every getSupplierRatio call, so values
     * recorded for one material or batch stay visible to later ones.
     */
    protected Map<String, Map<String, BigDecimal>> historySupplierQty = new HashMap<>(2);

    protected void executeBatchpolicy() {
        // This list is grouped below, and mappings are also appended to it at the end of each
        // material group and after all groups.
        List<RSMapping> mappings = ctx.calcBalanceDetails().getUnVisitedMappings();

        PlanModel planModel = (PlanModel) ctx.getService(PlanModel.class);
        // A false switch disables A and B splitting and non-quota cyclic bucketing, and leaves
        // quota mappings with a null supplier ratio.
        boolean isbatchpolicy = (boolean) planModel.getPlanDataByParam("isbatchpolicy", true);
        // 以一个物料为单位，判断是否需要进行批次分批和数量投放
        Map<String, List<RSMapping>> map;
        try(TraceSpan traceSplitRSMappingByMaterialSpan = Tracer.create("MRPDataBalanceResolver.splitRSMappingByMaterial", "splitRSMappingByMaterial")) {
            map = splitRSMappingByMaterial(mappings);
        }

        for (Entry<String, List<RSMapping>> entry : map.entrySet()) {
            List<RSMapping> calList = entry.getValue();
            try(TraceSpan traceCalQtySpan = Tracer.create("MRPDataBalanceResolver.calQty", "calQty")) {
                calQty(calList);
            }
            List<RSMapping> dealMappings = calList;
            if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-batch-begin,size: %s,unmapsize: %s",ctx.getMRPContextId(), dealMappings.size(), ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }

            // The plain and pur maps are filled only by initCycleMappings and are consumed after
            // the per-mapping loop, so they are recreated for each material group.
            Map<Long, List<RSMapping>> specialMappings = new HashMap<>(3);
            Map<Long, List<RSMapping>> fixedMappings = new HashMap<>(3);
            Map<Long, List<RSMapping>> dynamicMappings = new HashMap<>(3);
            Map<Long, List<RSMapping>> purSpecialMappings = new HashMap<>(3);
            Map<Long, List<RSMapping>> purFixedMappings = new HashMap<>(3);
            Map<Long, List<RSMapping>> purDynamicMappings = new HashMap<>(3);

            if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-batch-end,size: %s, unmapsize: %s", ctx.getMRPContextId(), dealMappings.size(), ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }
            // Collects mappings produced during quota allocation for this material; the cache is
            // shared by all split and allocation calls of the same group.
            List<RSMapping> purQuotaRich = new ArrayList<>(16);
            Map<Integer, Boolean> cache = new HashMap<>(16);
            for (RSMapping mapping : dealMappings) {
                RequireRowData require = mapping.getRequire();
                Object strategy = require.getValue(DefaultField.RequireField.PLAN_STRATEGY.getName());
                if (strategy == null) {
                    strategy = require.getValue(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName());
                }

                // A mapping is skipped if it has no plan strategy and is neither an inventory
                // requirement nor part of a special plan. It is also skipped if it carries an
                // exception number, is a new inventory requirement, is a copy, or has a
                // requirement quantity at or below zero. For example, a PLAN_STRATEGY of null with
                // DEFAULT_PLAN_STRATEGY set still passes the first test.
                if (!(strategy != null || InvPlanUtil.isInvRequire(ctx, require) || ctx.isSpecialPlan()) || MRPUtil.hasException((String) MRPUtil.convert(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "")) || InvPlanUtil.isNewInvRequire(ctx, require) || mapping.isCopied() || mapping.getrQty().compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                Boolean isOnWork = MRPUtil.convert(require.getValue(DefaultField.RequireField.__ISONWORK__.getName()), Boolean.FALSE);
                // A missing on-work flag converts to FALSE, so only an explicit true excludes the
                // row.
                if (isOnWork || mapping.isBenchMarkMapping() || mapping.isNoBatchMapping()) {
                    continue;
                }

                String batchpolicy = require.getString(DefaultField.RequireField.BATCHPOLICY.getName());
                boolean ispurquota = isPurchaseQuota(require);
                // Each continue sits inside the try-with-resources block, so the trace span closes
                // before the next mapping starts.
                if ("A".equals(batchpolicy) && !ispurquota && isbatchpolicy) {
                    try(TraceSpan splitOrdersByDirectLotPolicySpan = Tracer.create("MRPDataBalanceResolver.splitOrdersByDirectLotPolicy", "splitOrdersByDirectLotPolicy")) {
                        MRPUtil.splitOrdersByDirectLotPolicy(ctx, mapping, cache);
                        continue;
                    }
                }

                if ("B".equals(batchpolicy) && !ispurquota && isbatchpolicy) {
                    try(TraceSpan splitOrdersByFixedLotPolicySpan = Tracer.create("MRPDataBalanceResolver.splitOrdersByFixedLotPolicy", "splitOrdersByFixedLotPolicy")) {
                        MRPUtil.splitOrdersByFixedLotPolicy(ctx, mapping, cache);
                        continue;
                    }
                }

                // Policy C never falls through to quota allocation. Quota rows go to the pur
                // buckets even when the switch is off, but non-quota rows are bucketed only when
                // it is on and are otherwise left untouched.
                if ("C".equals(batchpolicy)) {
                    if (ispurquota) {
                        initCycleMappings(purSpecialMappings, purDynamicMappings, purFixedMappings, mapping);
                    } else if (isbatchpolicy) {
                        initCycleMappings(specialMappings, dynamicMappings, fixedMappings, mapping);
                    }
                    continue;
                }
                // 数量投放
                if (ispurquota) {
                    // 保存分配之前的需求数量
                    if (mapping.getBeforeMergedQty() == null) {
                        // The null check keeps the first recorded quantity if this mapping is
                        // processed again.
                        mapping.setBeforeMergedQty(mapping.getrQty());
                    }

                    // With the switch off, the ratio stays null and leadDayMap stays empty when
                    // passed to executePurQuotaAllocation.
                    Map<Long, BigDecimal> supplierRatio = null;
                    Map<Long,Integer> leadDayMap = new HashMap<>(16);
                    if(isbatchpolicy) {
                        BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, mapping, purQuotaRich, cache);
                        supplierRatio = getSupplierRatio(require, rQty,leadDayMap);
                        // The enriched quantity replaces rQty before allocation, and the ratio is
                        // computed from that same value.
                        mapping.setrQty(rQty);
                    }
                    try(TraceSpan executePurQuotaAllocationSpan = Tracer.create("MRPDataBalanceResolver.executePurQuotaAllocation", "executePurQuotaAllocation")) {
                        executePurQuotaAllocation(ctx, mapping, purQuotaRich, cache, supplierRatio, leadDayMap);
                    }
                    continue;
                }
            }

            if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-executeCycleBatch-begin, unmapsize: %s",ctx.getMRPContextId(), ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }

            try(TraceSpan executeCycleBatchSpan = Tracer.create("MRPDataBalanceResolver.executeCycleBatch", "executeCycleBatch")) {
                // Cyclic passes run after every mapping of the group has been classified, because
                // the buckets must be complete before they are used.
                this.executeCycleBatch(specialMappings, dynamicMappings, fixedMappings);
            }
            if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-executeCycleBatch-end, unmapsize: %s",ctx.getMRPContextId(), ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }

            if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-executeCyclePurQuotaAllocation-begin, unmapsize: %s",ctx.getMRPContextId(), ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }

            try(TraceSpan executeCyclePurQuotaAllocationSpan = Tracer.create("MRPDataBalanceResolver.executeCyclePurQuotaAllocation", "executeCyclePurQuotaAllocation")) {
                this.executeCyclePurQuotaAllocation(purSpecialMappings, purDynamicMappings, purFixedMappings, purQuotaRich);
            }
            if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-executeCyclePurQuotaAllocation-end, unmapsize: %s",ctx.getMRPContextId(), ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }
            // 数量投放结束,需要把分配后的需求数量,设置拆分后的需求里,并设置不触发更新供应
            for (DataBalanceTable.RSMapping mapping : purQuotaRich) {
                // These rows return to the unvisited list with no plan order, no new supply, no
                // dependent requirement and an emptied PO list. Their requirement QTY is
                // overwritten with the allocated rQty.
                mapping.setGenPlanOrder(false);
                mapping.setClearRequire(true);
                mapping.getRequire().update(DefaultField.RequireField.QTY.getName(), mapping.getrQty());
                if (mapping.getPoList() != null) {
                    mapping.getPoList().clear();
                }
                mapping.setCreateDepentRequire(false);
                this.ctx.calcBalanceDetails().getUnVisitedMappings().add(mapping);
            }

        }
        // This runs once after all material groups and applies the same reset to every mapping
        // held in the context's mapping map, appending each one to the unvisited list as well.
        Map<Long, List<RSMapping>> mappingMap = this.ctx.getRsMappings();
        for (Entry<Long, List<RSMapping>> entryList : mappingMap.entrySet()) {
            List<RSMapping> mappingList = entryList.getValue();
            for (RSMapping mapping : mappingList) {
                mapping.setGenPlanOrder(false);
                mapping.setClearRequire(true);
                mapping.getRequire().update(DefaultField.RequireField.QTY.getName(), mapping.getrQty());
                if (mapping.getPoList() != null) {
                    mapping.getPoList().clear();
                }
                mapping.setCreateDepentRequire(false);
                this.ctx.calcBalanceDetails().getUnVisitedMappings().add(mapping);
            }
        }
    }

    /**
     * This overridable hook decides whether a requirement takes the quota path, which excludes it
     * from A and B splitting and sends its C rows to the pur buckets.
     */
    protected boolean isPurchaseQuota(RequireRowData require) {
        return QuotaAllocationUtil.isPurchaseQuota(ctx, require);
    }

    /**
     * Delegates with the shared historySupplierQty map, so it may read or update state carried
     * across calls. Lead days are returned through the caller-supplied leadDayMap.
     */
    protected Map<Long, BigDecimal> getSupplierRatio(RequireRowData require,BigDecimal qty,Map<Long,Integer> leadDayMap) {
        return QuotaAllocationUtil.getSupplierRatio(ctx, require, qty, historySupplierQty,leadDayMap);
    }

}
