/*
 * Splits and reschedules dependent requirement rows according to adjustment records that
 * supply-side code registers per source bill. registDataAdjustInfo turns a supply row's strategy,
 * workday shift and quantity into a SplitActionInfo keyed by bill entry id, falling back to bill
 * id. flushAdjustInfos writes the collected map into the MRP context's Redis store under
 * MRP_ADJUST_INFOS. executeImpl later reads those records back in batches of 50 bill ids, and the
 * static adjustRequireOnce carves a ratio-based share out of each dependent requirement, shifts
 * its date for ADVANCE or DELAY and tags it with exception 113 or 114. executeImpl only sees
 * records that were flushed to the store before it runs, and the cloned rows are handed to the
 * requirement table after every batch is done.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.calcnode.framework.step.algo.MRPCalculateService;
import kd.mmc.mrp.calcnode.framework.step.benchmark.MRPBenchMarkCalcUtil;
import kd.mmc.mrp.common.enums.ExceptionInfo;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.bitset.BitSetFactory;
import kd.mmc.mrp.utils.bitset.IntBitSet;

/**
 *
 * 需求拆分步骤
 *
 */
public class MRPRequireAdjustStep extends AbstractMRPSubStep {

    /**
     * Requirement table taken from the context at construction; it is scanned for dependent rows,
     * updated in place, and receives the split-off clones at the end.
     */
    protected RequirementDataTable requireTbl;

    /**
     * Redis map name shared by flushAdjustInfos, which writes the records, and adjustRequireOnce,
     * which reads them back by bill id.
     */
    private static final String MRP_ADJUST_INFOS = "MRP_ADJUST_INFOS";

    public MRPRequireAdjustStep(IMRPEnvProvider ctx) {
        super(ctx);
        this.requireTbl = ctx.requireDatas();
    }

    /**
     * One adjustment to apply to a bill's dependent requirements: adjustRatio is the share of each
     * requirement's original quantity, and adjustDays and strategy say how to reschedule it.
     * adjustedRequires is transient and only stops the same record from being applied twice to one
     * row.
     */
    public static class SplitActionInfo implements Serializable {

        private static final long serialVersionUID = -7382079127354856471L;

        /**
         * 拆分周期
         */
        private int adjustDays = 0;

        /**
         * 拆分数量
         */
        private BigDecimal adjustQty = BigDecimal.ZERO;

        /**
         * 拆分比率
         */
        private BigDecimal adjustRatio = BigDecimal.ZERO;

        /**
         * 拆分策略
         */
        private BillAdjustStrategy strategy;

        /**
         * 拆分来源
         */
        private String adjustSourceBillNo = "";

        //记录已有调整处理的需求
        private transient IntBitSet adjustedRequires;

        public int getAdjustDays() {
            return this.adjustDays;
        }

        public void setAdjustDays(final int adjustDays) {
            this.adjustDays = adjustDays;
        }

        public BigDecimal getAdjustQty() {
            return this.adjustQty;
        }

        public void setAdjustQty(final BigDecimal adjustQty) {
            this.adjustQty = adjustQty;
        }

        public BigDecimal getAdjustRatio() {
            return this.adjustRatio;
        }

        public void setAdjustRatio(final BigDecimal adjustRatio) {
            this.adjustRatio = adjustRatio;
        }

        public void setStrategy(final BillAdjustStrategy strategy) {
            this.strategy = strategy;
        }

        public BillAdjustStrategy getStrategy() {
            return this.strategy;
        }

        public String getAdjustSourceBillNo() {
            return this.adjustSourceBillNo;
        }

        public void setAdjustSourceBillNo(String sourceBillNo) {
            this.adjustSourceBillNo = sourceBillNo;
        }

        /**
         * Returns true only the first time a row index is offered, creating the bitset lazily; a
         * false result makes adjustRequireOnce skip that row for this record.
         */
        public boolean addAdjustRequire(Integer idx) {
            if (adjustedRequires == null) {
                adjustedRequires = BitSetFactory.createIntBitSet();
            }
            boolean isAdd = adjustedRequires.get(idx);
            if (!isAdd) {
                adjustedRequires.set(idx);
                return true;
            }
            return false;
        }

        /**
         * Drops the per-row history so a record fetched from the store starts with no rows marked.
         */
        public void clearAdjustRequire() {
            adjustedRequires = null;
        }
    }

    @Override
    protected IMRPResult executeImpl() {
        // Minimal result that only carries the count of newly created rows.
        IMRPResult imrpResult = new IMRPResult() {

            private int amount = 0;

            @Override
            public void setDataAmount(int dataAmount) {
                amount = dataAmount;
            }

            public int getDataAmount() {
                return amount;
            }
        };
        // ids is the current batch of bill ids, at most 50; bits maps a bill id to the indices of
        // requirement rows that depend on it; splitRows collects the clones.
        Set<String> ids = new HashSet<>(50);
        List<RowData> splitRows = new ArrayList<RowData>(7);
        Map<String, IntBitSet> bits = new HashMap<>(7);
        Set<String> allBillIds = new HashSet<>(50);
        // 1.取依赖需求
        for (int i = 0; i < this.requireTbl.size(); i++) {
            RequireRowData requireData = this.requireTbl.fetchRow(i);
            Long billId = MRPBenchMarkCalcUtil.getRequireSrcBillId(requireData);
            // A row counts as dependent only when ISDEPENDENT is true and the internal
            // __ISDEPENDENT__ flag is not; missing values read as false.
            boolean isDepend = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.ISDEPENDENT.getName()), Boolean.FALSE)
                    && !(MRPUtil.convert(requireData.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName()), Boolean.FALSE));
            if (isDepend) {
                IntBitSet index = bits.computeIfAbsent(billId.toString(), k -> BitSetFactory.createIntBitSet());
                index.set(i);
                allBillIds.add(billId.toString());
            }
        }

        // Bill ids go to the store 50 at a time, and adjustRequireOnce clears ids after each
        // fetch, so 120 bills produce calls with 50, 50 and finally 20 ids.
        for (String billId : allBillIds) {
            ids.add(billId);
            if (ids.size() == 50) {
                adjustRequireOnce(ids, splitRows, bits);
            }
        }
        // Handles the remainder; an empty set returns at once.
        adjustRequireOnce(ids, splitRows, bits);
        // Clones are passed to the table only after every batch is processed, so the indices
        // collected in the first loop are used against the original rows.
        this.requireTbl.fill(splitRows.toArray(new RowData[0]));
        imrpResult.setDataAmount(splitRows.size());
        return imrpResult;
    }

    /**
     * Fetches the adjustment lists for a whole batch in one store call and applies each list to
     * that bill's dependent rows; bills with no stored list or no dependent rows are skipped.
     */
    protected void adjustRequireOnce(Set<String> ids, List<RowData> splitRows, Map<String, IntBitSet> bits) {
        if (ids.isEmpty()) return;

        final MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());

        final Map<String, List<SplitActionInfo>> adjusts = store.mapMGet(MRP_ADJUST_INFOS, ids.toArray(new String[0]));
        // Emptied here so the caller can refill the batch with the next ids.
        ids.clear();
        for (Map.Entry<String, List<SplitActionInfo>> entry : adjusts.entrySet()) {
            List<SplitActionInfo> splits = entry.getValue();
            if (splits == null) continue;
            IntBitSet index = bits.get(entry.getKey());
            if (index == null) continue;
            // Resets per-row tracking so no row is treated as already adjusted by a freshly
            // fetched record.
            for (SplitActionInfo split : splits) {
                split.clearAdjustRequire();
            }
            adjustRequireOnce(this.ctx, splitRows, index, splits);
        }
    }

    /**
     * 变更下层依赖需求
     *
     * @param ctx mrp环境
     * @param splitRows 拆分的新需求数据
     * @param index 当前需求行索引
     * @param splits 拆分信息
     * @return 变更下层依赖的需求BitSet
     */
    public static IntBitSet adjustRequireOnce(IMRPEnvProvider ctx, List<RowData> splitRows, IntBitSet index, List<SplitActionInfo> splits) {
        // Applies every record in splits, in list order, to each row in index and returns the set
        // of rows that were touched.
        MRPWorkCalendarManager wcm = ctx.dateManager();
        final IntBitSet adjustBit = BitSetFactory.createIntBitSet();
        Iterator<Integer> iter = index.iterator();
        while (iter.hasNext()) {
            Integer idx = iter.next();
            RowData srcRow = ctx.requireDatas().fetchRow(idx);
            // The base quantity is frozen in __MERGE_REQQTY_ the first time a row is seen, so
            // every ratio is taken of the original quantity even after earlier records have
            // reduced QTY.
            if (srcRow.getValue(DefaultField.RequireField.__MERGE_REQQTY_.getName()) == null) {
                srcRow.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), srcRow.getValue(DefaultField.RequireField.QTY.getName()));
            }
            BigDecimal srcQty = MRPUtil.convert(srcRow.getValue(DefaultField.RequireField.__MERGE_REQQTY_.getName()), srcRow.getBigDecimal(DefaultField.RequireField.QTY.getName()));
            //获取需求行的数量精度，用于舍入
            MRPUtil.UnitPrecisionParam unit = MRPUtil.getUnitPrecisionParam(srcRow.getValue(DefaultField.RequireField.BASEUNIT.getName()), ctx);
            // 按供应组织与生产组织取日历推算日期
            String productOrgId = String.valueOf((Object) srcRow.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
            String supplyOrgId = String.valueOf((Object) srcRow.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
            OrgBasedCalendarModel calendar = wcm.get(supplyOrgId, productOrgId);

            // Running sum of ratios over the records seen so far for this row; it grows even for
            // records that are skipped below.
            BigDecimal adjustRatio = BigDecimal.ZERO;

            for (SplitActionInfo split : splits) {
                adjustRatio = adjustRatio.add(split.getAdjustRatio());
                BigDecimal currentQty = srcRow.getBigDecimal(DefaultField.RequireField.QTY.getName());
                //数量已不大于0的需求不再调整
                if (currentQty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }

                // Each record changes a given row at most once.
                if (!split.addAdjustRequire(idx)) {
                    continue;
                }

                adjustBit.set(idx);

                // Example: base 100 with ratios 0.3 then 0.7. First record: modifyQty 30, current
                // 100 > 30, so a clone of 30 is made and the source keeps 70. Second: the running
                // ratio reaches 1, so nothing is split and the source row itself, now 70, takes
                // the change.
                BigDecimal modifyQty = MRPUtil.multiply(srcQty, split.getAdjustRatio());
                //舍入精度设置为需求行物料的数量精度
                modifyQty = modifyQty.setScale(unit.scale, unit.roundingMode);
                String adjustTip = getAdjustTip();
                String cancelTip = getCancelTip();
                RowData clone = null;

                //数量是否大于0，数量是否几乎相等
                //大于0才拆分
                //几近相等也处理为不拆行
                boolean isSplit = currentQty.compareTo(modifyQty) > 0 && !MRPCalculateService.areAlmostEqual(currentQty, modifyQty, unit.scale, unit.roundingMode);

                //累计比例为1时不再拆分
                if (isSplit && MRPCalculateService.areAlmostEqual(adjustRatio, BigDecimal.ONE, unit.scale, unit.roundingMode)) {
                    isSplit = false;
                }

                // When isSplit is false, clone is the source row itself, so the date shift and
                // exception tags land on the original requirement instead of a new one.
                switch (split.getStrategy()) {
                    case ADVANCE:
                    // The date moves by the absolute value of adjustDays on the calendar of the
                    // supply and production orgs, with a flag that is true for ADVANCE.
                    case DELAY:
                        // 2.1 分割需求
                        clone = splitAdjustRequire(splitRows, srcRow, currentQty, modifyQty, isSplit);
                        // 2.2 修改新数据
                        clone.update(DefaultField.RequireField.DATE.getName(),
                                calendar.getDate(clone.getDate(DefaultField.RequireField.DATE.getName()), split.getStrategy() == BillAdjustStrategy.ADVANCE, Math.abs(split.getAdjustDays())).getTimeInMillis());
                        // Exception number 113 pairs with the text from getAdjustTip; both are
                        // appended to the values already on the source row.
                        clone.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), MRPUtil.appendExceptionNumber(srcRow.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "113"));
                        clone.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), MRPUtil.appendExceptionMsg(srcRow.getString(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), adjustTip));
                        break;
                    // Cancel only tags the affected quantity with 114 and its message; the date
                    // stays as it was.
                    case CANCEL:
                        // 2.1 分割需求
                        clone = splitAdjustRequire(splitRows, srcRow, currentQty, modifyQty, isSplit);
                        // 2.2 修改新数据
                        clone.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), MRPUtil.appendExceptionNumber(srcRow.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "114"));
                        clone.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), MRPUtil.appendExceptionMsg(srcRow.getString(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), cancelTip));
                        break;
                    // Any other strategy, including NONE, splits the row and appends 113 without a
                    // message.
                    default:
                        // 2.1 分割需求
                        clone = splitAdjustRequire(splitRows, srcRow, currentQty, modifyQty, isSplit);
                        clone.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), MRPUtil.appendExceptionNumber(srcRow.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "113"));
                        break;
                }
                // Links the changed row to the supply row that received the same number in
                // registDataAdjustInfo.
                if (clone != null) {
                    clone.update(DefaultField.RequireField.ADJUST_SOURCE_BILLNO.getName(), split.getAdjustSourceBillNo());
                }
            }
        }
        return adjustBit;
    }

    // 需求数量大于供应比例数量,拆分新需求
    private static RowData splitAdjustRequire(final List<RowData> splitRows, final RowData srcRow, final BigDecimal currentQty,
        final BigDecimal modifyQty, boolean isSplit) {
        // The clone takes modifyQty and is queued in splitRows while the source keeps currentQty
        // minus modifyQty, so the total is unchanged; without a split the source row is returned
        // for in-place change.
        RowData clone;
        if (isSplit) { // 1.需求数量大于调整数量
            clone = srcRow.clone();
            splitRows.add(clone);
            clone.update(DefaultField.RequireField.QTY.getName(), modifyQty);
            srcRow.update(DefaultField.RequireField.QTY.getName(), currentQty.subtract(modifyQty));
        } else {
            clone = srcRow; // 2.需求与供应比例数量相等
        }
        return clone;
    }

    /**
     * Message texts appended alongside exception numbers 113 and 114.
     */
    public static String getAdjustTip() {
        return ExceptionInfo.CODE_113.getName();
    }

    public static String getCancelTip() {
        return ExceptionInfo.CODE_114.getName();
    }

    /**
     * Overload that merges NONE-strategy records of the same bill.
     */
    public static void registDataAdjustInfo(final IMRPEnvProvider ctx, final Map<String, List<SplitActionInfo>> adjusts, final RowData supply, final BillAdjustStrategy adjustStrategy) {
        registDataAdjustInfo(ctx, adjusts, supply, adjustStrategy, true);
    }

    /**
     * Turns one supply row into a SplitActionInfo in adjusts, keyed by BILLENTRYID or, when that
     * is missing or "0", by BILLID. Supplies that carry an exception number, are occupied at
     * inventory level, have cascade adjustment disabled, or use NONE with whole-bill splitting
     * (unless split-dependent mode is on or a first whole split is flagged) are ignored.
     */
    public static void registDataAdjustInfo(final IMRPEnvProvider ctx, final Map<String, List<SplitActionInfo>> adjusts, final RowData supply,
        BillAdjustStrategy adjustStrategy, boolean isMergeNoAdjustSupply) {
        Boolean isInvOccupy = MRPUtil.convert(supply.getValue(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.getName()), Boolean.FALSE); // 库存占单
        boolean isCascadeAdjust = ctx.isCascadeAdjustEnabled(supply.getString(DefaultField.CommonField.__MODEL_ID__.name())); // 逐层调整

        BillSplitStrategy splitStrategy = MRPUtil.getStrategy(ctx, supply, BillSplitStrategy.NONE);

        //异常计划单，不纳入调整信息
        if (MRPUtil.hasExceptionSupply(String.valueOf((Object) supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName())))) {
            return;
        }


        if (isInvOccupy || !isCascadeAdjust) {
            return; // 忽略不需要拆分合并到下层的供应
        }

        // Plan parameter issplitdepend; it changes both the ignore rule below and which quantities
        // whole-bill splits use.
        boolean isSplitDependRequire = isSplitNoNeAdjustSupply(ctx);
        // 合并策略
        if (!isSplitDependRequire && BillAdjustStrategy.NONE == adjustStrategy && BillSplitStrategy.WHOLE == splitStrategy
                && supply.get(DefaultField.SupplyField.__WHOLE_ADJUST_FIRST_SPLIT__.name()) == null) {
            return; // 忽略NONE策略合并整单的
        }
        String billId = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), "0");
        if ("0".equals(billId)) {
            billId = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), "0");
        }

        SplitActionInfo split = null;
        BigDecimal adjustQty = null;
        boolean isAdd = true;
        //提前策略和推迟策略，独立记录
        if ((adjustStrategy == BillAdjustStrategy.ADVANCE) || (adjustStrategy == BillAdjustStrategy.DELAY)) {
            // ADVANCE, DELAY and CANCEL always get a record of their own and never merge.
            split = new SplitActionInfo();
            Long adjustDate = supply.getLong(DefaultField.SupplyField.__ADJUST_PLAN_DATE__.name());
            Long srcDate = supply.getLong(DefaultField.SupplyField.DATE.getName());

            MRPWorkCalendarManager wcm = ctx.dateManager();
            //供应组织
            String supplyOrgId = String.valueOf((Object) supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));

            OrgBasedCalendarModel calendar = wcm.get(supplyOrgId);
            int adjustSeq = calendar.getWorkDaySeq(new Date(adjustDate)); // 调整后日期
            int srcSeq = calendar.getWorkDaySeq(new Date(srcDate));// 原日期

            if (adjustStrategy == BillAdjustStrategy.ADVANCE) {
                // Workday sequence difference minus the calcRestDays result, e.g. original seq 20,
                // adjusted seq 15 and 1 rest day give an advance of 4.
                split.setAdjustDays(srcSeq - adjustSeq - calendar.calcRestDays(adjustDate, srcDate));
            } else if (adjustStrategy == BillAdjustStrategy.DELAY) {
                split.setAdjustDays(adjustSeq - srcSeq - calendar.calcRestDays(srcDate, adjustDate));
            }
            adjustQty = supply.getBigDecimal(DefaultField.SupplyField.__ADJUST_QTY__.getName());

            //拆分依赖需求且整单拆分时，取原始数量
            if (isSplitDependRequire && BillSplitStrategy.WHOLE == splitStrategy) {
                adjustQty = MRPUtil.convert(supply.getBigDecimal(DefaultField.SupplyField.ORIGINQTY.getName()), supply.getBigDecimal(DefaultField.SupplyField.QTY.getName()));
            }
        } else if (adjustStrategy == BillAdjustStrategy.CANCEL) {
            split = new SplitActionInfo();
            adjustQty = supply.getBigDecimal(DefaultField.SupplyField.__ADJUST_QTY__.getName());
        } else {
            // Any other strategy, including null, is treated as NONE.
            adjustStrategy = BillAdjustStrategy.NONE;
            int adjustDays = 0;
            List<SplitActionInfo> splits = adjusts.computeIfAbsent(billId, k -> new ArrayList<>(3));
            //merge
            if (!isSplitDependRequire && isMergeNoAdjustSupply) {
                // With merging on, the last NONE record already in the bill's list is reused, so
                // several unadjusted supplies of one bill add their quantities into one record.
                for (SplitActionInfo splitActionInfo : splits) {
                    if (splitActionInfo.getStrategy() == BillAdjustStrategy.NONE) {
                        split = splitActionInfo;
                    }
                }
            }
            BigDecimal sQty = BigDecimal.ZERO;
            if (BillSplitStrategy.WHOLE == splitStrategy) {
                if (isSplitDependRequire) {
                    if (!splits.isEmpty()) {//沿用已有调整信息的策略和天数
                        SplitActionInfo splitActionInfo = splits.get(0);
                        adjustStrategy = splitActionInfo.getStrategy();
                        adjustDays = splitActionInfo.getAdjustDays();
                    }
                } else {
                    // For whole-bill splits the internal source quantity comes first; a zero,
                    // negative or missing value falls back to ORIGINQTY and then QTY.
                    sQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__INTERNALE_SRC_QTY__.getName()), BigDecimal.ZERO);
                }
            }
            if (sQty.compareTo(BigDecimal.ZERO) <= 0) {
                sQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ORIGINQTY.getName()), supply.getBigDecimal(DefaultField.SupplyField.QTY.getName()));
            }
            if (split == null) {
                split = new SplitActionInfo();
                adjustQty = sQty;
                split.setAdjustDays(adjustDays);
            } else { // 可合并策略
                // A merged record is already in the list, so it is not added again and keeps its
                // source bill number.
                isAdd = false;
                adjustQty = split.getAdjustQty().add(sQty);
            }
        }
        if (split != null) {
            split.setAdjustQty(adjustQty);
            // The divisor prefers __INTERNALE_SRC_QTY__, then ORIGINQTY, then QTY; the same chain
            // minus the first step fills a missing adjustQty.
            BigDecimal qty = MRPUtil.convert(supply.getBigDecimal(DefaultField.SupplyField.ORIGINQTY.getName()), supply.getBigDecimal(DefaultField.SupplyField.QTY.getName()));
            BigDecimal srcQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__INTERNALE_SRC_QTY__.getName()), qty);
            if (srcQty.compareTo(BigDecimal.ZERO) == 0) {
                srcQty = qty;
            }
            if (split.getAdjustQty() == null) {
                split.setAdjustQty(qty);
            }
            // Ratio to 10 decimals, HALF_UP: adjustQty 30 of source 120 gives 0.2500000000; on a
            // merge it is recomputed from the summed quantity.
            split.setAdjustRatio(split.getAdjustQty().divide(srcQty, 10, RoundingMode.HALF_UP));
            split.setStrategy(adjustStrategy);

            if (isAdd) {//不合并
                List<SplitActionInfo> splits = adjusts.computeIfAbsent(billId, k -> new ArrayList<>(3));
                // The sequence is the list size before adding, so a bill's records are numbered 0,
                // 1, 2 in registration order.
                split.setAdjustSourceBillNo(genAdjustSourceBillNo(supply, splits.size()));
                splits.add(split);
            }
            // The supply row carries the same number that adjustRequireOnce later writes on the
            // requirement rows this record changes.
            supply.update(DefaultField.SupplyField.ADJUST_SOURCE_BILLNO.getName(), split.getAdjustSourceBillNo());
        }
    }

    /**
     * Writes all collected records to the context's store under MRP_ADJUST_INFOS and empties the
     * map so the caller can reuse it; an empty map skips the store call.
     */
    public static void flushAdjustInfos(final IMRPEnvProvider ctx, final Map<String, List<SplitActionInfo>> adjusts) {
        if (adjusts.isEmpty()) return;
        final MRPRedisStore dstore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        dstore.mapMSet(MRP_ADJUST_INFOS, adjusts);
        adjusts.clear();
    }

    /**
     * Builds billno_entryseq_date_seq from the adjusted plan date when present, otherwise the
     * supply date; a missing entry seq is written as 0.
     */
    public static String genAdjustSourceBillNo(RowData supply, int seq) {
        Long adjustDate = supply.getLong(DefaultField.SupplyField.__ADJUST_PLAN_DATE__.name()); // 调整后日期
        Long srcDate = supply.getLong(DefaultField.SupplyField.DATE.getName());// 原日期
        Date date = new Date(adjustDate == null ? srcDate : adjustDate);
        String dateStr = MRPUtil.createSimpleDateFormat().format(date);
        String billno = String.valueOf((Object) supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
        Integer billSeq = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYSEQ.getName()), 0);
        return String.format("%s_%s_%s_%s", billno, billSeq, dateStr, seq);
    }

    /**
     * Reads plan parameter issplitdepend, passing false as the default.
     */
    public static boolean isSplitNoNeAdjustSupply(final IMRPEnvProvider ctx) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        return planModel.getPlanDataByParam("issplitdepend", Boolean.valueOf(false));
    }

    public String getDesc() {
        return null;
    }
}
