/*
 * Runs the MRP supply and demand balance for one event's material, or for a group of materials
 * when the event carries a group list. execute calls executeImpl again while it reports that a
 * recalculation is needed, up to nine rounds, then runs one last round with a last-recalc flag
 * set. Each round reads its parameters from the event, clones the environment and shares its
 * require, supply and BOM tables, then calls setup and innerexecute. The finally block clears the
 * clone's per-round tables, caches and local params, flushes collected adjustments and restores
 * the thread name.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import com.alibaba.fastjson.JSON;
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
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqStep;
import kd.mmc.mrp.calcnode.framework.step.MRPRequireAdjustStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.utils.ConsistentUtil;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

public class MRPDataBalanceResolver implements IEventResolver {

	private static Log logger = LogFactory.getLog(MRPDataBalanceResolver.class);
	/** 低层码 */
	protected int llc;

	/** 物料Id */
	protected String materialId;

	// 本轮待计算的按组平衡物料ID
	protected List<String> groupMIds;

	/** 需求数据表 */
	protected RequirementDataTable requireTbl;

	/** 供给数据表 */
	protected SupplymentDataTable supplyTbl;

	/** 物料清单表 */
	protected BOMStructDataTable bomTbl;

	/** 启动上下文 */
	protected IMRPEnvProvider ctx;

	/** 事件 */
	protected MRPEvent event;

	/** 需求个数 */
	protected int requireCount;

	/** 供给个数 */
	protected int supplyCount;

	private String threadName;

	/** 计算类型 */
	protected String outputType;

	private boolean isDynamicBOM;

	private IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin;

	protected Map<String, RequireRowData> invPlanKey2Require;

	/**
	 * Adjustments gathered during a round; executeImpl hands them to
	 * MRPRequireAdjustStep.flushAdjustInfos at the end of every round.
	 */
	protected Map<String, List<MRPRequireAdjustStep.SplitActionInfo>> adjusts = new HashMap<>();

	protected MRPMDependentReqStep mrpmDependentReqStep;

	/**
	 * When the event does not carry the benchmark flag, this keeps the value from the previous
	 * round.
	 */
	protected boolean isBenchMarkBalance = false;

	protected String benchMarkGroupNo = "";

	/**
	 * The key is built from the row as passed in, before filling. The stored value is the row
	 * fetched back from the require table after filling, so the map holds the table's row rather
	 * than the argument.
	 */
	private void addInvEmptyRequire(IMRPEnvProvider ctx, RequireRowData requireRowData, boolean isEnablePlanScope) {
		CacheDatas cacheDatas = (CacheDatas) ctx.getService(CacheDatas.class);
		String key = InvPlanUtil.getEmptyRequireKey(requireRowData, isEnablePlanScope);
		requireRowData = requireTbl.fetchRow(requireTbl.fill(requireRowData));
		invPlanKey2Require.put(key, requireRowData);
		if (cacheDatas.isSelectBillPlan()) {
			// Missing or unconvertible bill ids default to 0, so the bill is then recorded under
			// "0".
			Long billId = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.BILLID.getName()), 0L);
			Long billEntryId = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.BILLENTRYID.getName()),
					0L);
			Set<String> entrys =
					requireTbl.getBill2billEntrys().computeIfAbsent(billId.toString(), k -> new HashSet<>(2));
			// An entry id of 0 or less marks a header-level require, which is registered under the
			// bill as both "" and "0".
			if (billEntryId <= 0) {
				// 增加单据头的
				entrys.add("");
				entrys.add("0");
			} else {
				entrys.add(billEntryId.toString());
			}
		}
	}

	/**
	 * 自制件
	 */
	protected boolean isFabricatedpart(RequireRowData row) {
		// A missing or unconvertible attribute falls back to 10070 before the comparison.
		int value = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), 10070);
		return MaterialAttribute.STORAGEPART.getValue() == value;
	}

	/**
	 * Default is false; nothing in this class calls it.
	 */
	protected boolean handleDUNMaterial() {
		return false;
	}

	@Override
	public void execute(MRPEvent event, IMRPEnvProvider actx) {

		boolean isReCalc = false;
		long startTime = System.currentTimeMillis();
		// executeImpl always runs at least once. If every round asks for a recalculation, it runs
		// 9 times here and once more below, 10 in total.
		int loop = 0;
		do {
			isReCalc = executeImpl(event, actx);
			loop++;
		} while (isReCalc && loop < 9);
		// 超过重算次数上限时，标记为最后一次重算再执行一次
		if (isReCalc) {
			logger.warn(String.format(
					"mrprunner-loop-exceeds-limit-worker-info :ctxid: %s, mrprunner-event-resolve(%s), evtid: %s,materialId: %s, benchMarkGroupNo: %s, timecost: %s(S), rCnt: %s, sCnt: %s",
					event.getMrpContextId(), event.getClass().getName(), event.getEventId(), this.materialId,
					this.benchMarkGroupNo, (System.currentTimeMillis() - startTime) / 1000, this.requireCount,
					this.supplyCount));
			// The flag exists only for this final run and is removed right after it.
			ctx.putLocalParam(LocalParamField.IS_LAST_RE_CALC_BALANCE.name(), true);
			executeImpl(event, actx);
			ctx.removeLocalParam(LocalParamField.IS_LAST_RE_CALC_BALANCE.name());
		}
		ctx.setBenchReserveNetDemandQtys(null);
	}

	/**
	 * Returns true only when the benchmark replace recalculation config and the round's recalc
	 * local param are both true. A false setup returns false no matter what the finally block
	 * computes.
	 */
	public boolean executeImpl(MRPEvent event, IMRPEnvProvider actx) {

		this.threadName = Thread.currentThread().getName();

		long start = System.currentTimeMillis();
		boolean reCalcBalance = false;
		try {

			// 按组平衡时，初始化本组物料
			Object tmp = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP);
			if (tmp != null) {
				this.groupMIds = JSON.parseArray(tmp.toString(), String.class);
				// Sorting gives the group a fixed order regardless of the order in the event.
				this.groupMIds.sort(String::compareTo);
			}
			tmp = event.getParam(MultiThreadCacheKey.IS_BENCH_MARK_MATERIAL_BY_GROUP);
			if (tmp != null) {
				this.isBenchMarkBalance = MRPUtil.convert(tmp, Boolean.FALSE);
			}
			this.benchMarkGroupNo = MRPUtil.convert(event.getParam(MultiThreadCacheKey.BENCH_MARK_GROUP_NO), "");
			// Throws if the event has no low-level code, because of toString on null, or if the
			// value is not an integer.
			this.llc = Integer.parseInt(event.getParam(MultiThreadCacheKey.KEY_LLC).toString());
			this.materialId = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();

			this.event = event;
			// All later reads, writes and the clearing in finally act on this clone, not on actx.
			this.ctx = MRPUtil.clone(actx);
			// The unboxing cast throws if the dynamic BOM config value is null.
			this.isDynamicBOM = (boolean) this.ctx.getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE);

			// 与上下文共享需求，供给表的数据
			this.requireTbl = this.ctx.requireDatas();
			this.supplyTbl = this.ctx.supplyDatas();
			this.bomTbl = this.ctx.bomDatas();

			// 净需求计算扩展插件初始化
			imrpCalcNetDemandPlugin =
					ExtPluginUtil.getProxyPlugin(null, IMRPCalcNetDemandPlugin.class, "MRP_CALCNETDEMAND_EXT", null);
			this.ctx.setMRPCalcNetDemandPlugin(imrpCalcNetDemandPlugin);

			this.invPlanKey2Require = this.ctx.getInvPlanKey2Require();
			// 依赖需求步骤
			this.mrpmDependentReqStep = getDependentReqStep();
			// 记录一致性供应商物料
			putConsistRecord();
			// 标记首次数据平衡
			this.ctx.putLocalParam(LocalParamField.__IS_FIRST_DATA_BALANCE__.name(), "1");
			try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.setup", "setup")) {
				// The finally block still runs on this early return and clears everything.
				if (!this.setup()) {
					return false;
				}
			}
			this.ctx.putLocalParam(LocalParamField.BENCH_MARK_GROUPNO.name(), benchMarkGroupNo);
			this.ctx.putLocalParam(LocalParamField.IS_BENCH_MARK_BALANCE.name(), this.isBenchMarkBalance);
			// 低层码
			this.llc = Integer.parseInt(event.getParam(MultiThreadCacheKey.KEY_LLC).toString());
			// 物料
			this.materialId = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
			RequireDataModel requireDataModel = this.ctx.getService(RequireDataModel.class);
			this.outputType = requireDataModel.getOutputType();
			StringBuilder sb = new StringBuilder();
			// Gives a name such as "MRPCalcWorker[eid=E1, mid=M1, rc=3, sc=2, llc=0] start at
			// <time>worker-1". The original name is appended with no separator and restored in
			// finally.
			sb.append("MRPCalcWorker[eid=").append(event.getEventId()).append(", mid=").append(this.materialId)
					.append(", rc=").append(this.requireCount).append(", sc=").append(this.supplyCount).append(", llc=")
					.append(this.llc).append(']');
			sb.append(" start at ").append(new Date().toLocaleString());
			sb.append(this.threadName);

			Thread.currentThread().setName(sb.toString());

			try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.innerexecute", "innerexecute")) {
				this.innerexecute();
			}
			// Reports the require row count after innerexecute, before finally clears the table.
			event.setParam(MultiThreadCacheKey.KEY_REPLY_DC, this.ctx.requireDatas().size());
		} finally {
			// Read before clearLocalParams below, which would otherwise remove the recalc flag and
			// always yield false.
			reCalcBalance = MRPUtil.convert(this.ctx.getCfgValue(EnvCfgItem.BENCH_REPLACE_RE_CALC), Boolean.FALSE)
					&& MRPUtil.convert(this.ctx.getLocalParams(LocalParamField.IS_RE_CALC_BALANCE.name()),
							Boolean.FALSE);
			this.ctx.getReserveCacheData().clear();
			this.ctx.requireDatas().clear();
			this.ctx.supplyDatas().clear();
			this.ctx.calcBalanceDetails().clear();
			this.ctx.getRichQtyMap().clear();
			this.ctx.getRsMappings().clear();
			this.ctx.getSpecialCycleCache().clear();
			this.ctx.getPo2BomIdx().clear();
			this.ctx.getInvPlanKey2Require().clear();
			this.ctx.getPoNum2InvRequireQty().clear();
			this.ctx.getSupplyOccupyQty().clear();
			this.ctx.getProduct2MAllocateQty().clear();
			this.ctx.getColBill2DynamicObj().clear();
			this.clearLocalParams();
			this.supplyTbl.clearReserveDataCache();
			this.requireTbl.getBill2billEntrys().clear();
			// Runs after the tables are cleared, so it relies only on the adjusts map and the
			// clone.
			MRPRequireAdjustStep.flushAdjustInfos(ctx, this.adjusts);

			Thread.currentThread().setName(threadName);

			long resolverTime = System.currentTimeMillis() - start;
			// The threshold is 10 seconds; for example, 12500 ms logs a cost of 12, since the
			// division is integer.
			if (resolverTime > 10000L) {
				// 超过10秒的计算， 输出告警日志
				logger.warn(String.format(
						"mrprunner-slowcal-worker-info :ctxid: %s, mrprunner-event-resolve(%s), evtid: %s,materialId: %s, timecost: %s(S), rCnt: %s, sCnt: %s",
						event.getMrpContextId(), event.getClass().getName(), event.getEventId(), this.materialId,
						(resolverTime / 1000), this.requireCount, this.supplyCount));
			}
		}
		return reCalcBalance;

	}

	/**
	 * Removes the name of every LocalParamField constant, including flags such as the
	 * first-balance and benchmark ones set during the round.
	 */
	private void clearLocalParams() {
		for (LocalParamField e : LocalParamField.values()) {
			ctx.removeLocalParam(e.name());
		}
	}

	private void putConsistRecord() {
		// The record is loaded only for consistent-supplier runs. The cached JSON array becomes a
		// set, so duplicate keys collapse; with no cached value the local param stays unset.
		if (ConsistentUtil.isConsistSupplier(ctx)) {
			String cacheValue = MRPCacheManager.getInst().getData(ctx,
					MRPRuntimeConsts.getConsistentRecordKey(ctx.getMRPContextId()));
			if (cacheValue != null) {
				Set<String> dimFieldCol = new HashSet<>(JSON.parseArray(cacheValue, String.class));
				ctx.putLocalParam(LocalParamField.CONSIST_RECORD_KEYS.name(), dimFieldCol);
			}
		}
	}

}
