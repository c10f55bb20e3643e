/*
 * Loads the data that one MRP balance run needs for a single material or a group of materials, and
 * reports whether there is anything to balance. setup empties the requirement and supply tables,
 * then calls setupSingle for each material. setupSingle reloads that material's cached requirement
 * rows, adds reorder-point or max/min inventory rows, then loads its cached supply and reserve
 * rows. After that, setup may clear earlier plan orders and collaborative orders tied to selected
 * demand bill entries. The steps share the fields materialId, llc, requireCount, supplyCount,
 * reserveDatas and isContainsInvMaterial, so ctx, event and the tables must be set before setup
 * runs.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.business.helper.IntellExceBizMetricsHelper;
import kd.mmc.mrp.business.info.IntellExceBizMetricsRecord;
import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrg;
import kd.mmc.mrp.calcnode.framework.step.MRPInventoryPlanStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMCreatePlanOrder;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMReuqirePriorityLevelCalcStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMSafeInvResolveStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMergeRule;
import kd.mmc.mrp.calcnode.framework.step.MRPRequireAdjustStep;
import kd.mmc.mrp.calcnode.framework.step.MRPYieldCal;
import kd.mmc.mrp.calcnode.framework.step.benchmark.MRPBenchMarkCalcUtil;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.common.enums.ExceptionInfo;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.common.util.MRPORGUtil;
import kd.mmc.mrp.common.util.SnapshotDataUtils;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MultiThreadCacheManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.BenchMarkBalanceStruct;
import kd.mmc.mrp.model.struct.ByQtyStruct;
import kd.mmc.mrp.model.struct.ReplaceDataBalanceStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.ConsistentUtil;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPClearDataUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.QuotaAllocationUtil;
import kd.mmc.mrp.utils.ReserveUtil;
import kd.mmc.mrp.vo.DynamicCycleVo;
import kd.mmc.mrp.vo.MergeCycleVo;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;
import kd.sdk.mmc.mrp.extpoint.IMRPClearHistoryDataPlugin;

/**
 * Keeps per-material state in fields that the steps share through the same instance and the same
 * ctx environment.
 *
 * Event resolver whose quota methods use both a ctx argument and the ctx field, so the field must
 * be set before exeBatchByPolicy or executeCyclePurQuotaAllocation runs.
 */
@SuppressWarnings("unchecked")
public class MRPDataBalanceResolver implements IEventResolver {
	// region Fields
	/**
	 * Detail logs are written at warn level and only when the RECORD_DETAIL_LOG config value is
	 * exactly "1".
	 * Shared by all instances; it only writes warnings when RECORD_DETAIL_LOG is "1".
	 */
	private static Log logger = LogFactory.getLog(MRPDataBalanceResolver.class);

	/**
	 * Low-level code of the material being loaded; bomTbl.getMaterialLLc receives the previous
	 * value as its second argument, and setupSingle pushes the result into both tables.
	 * 低层码
	 * Low-level code of the material; only used here in log lines and the "llc" metrics label.
	 * 低位码
	 * Passed unchanged to putRequireDetail and putSupplyDetail for every entry built in
	 * cancelSupplys.
	 */
	protected int llc; // 低阶码

	/**
	 * In group mode this is overwritten on every loop pass, so after setup it holds the last
	 * member of groupMIds.
	 * 物料id
	 * Used after the loop in refreshDependentRequires as part of the cache keys for the dependency
	 * sets; the loop's local variable of the same name shadows it inside the loop body.
	 */
	protected String materialId; // 物料Id
	/**
	 * 本轮待计算的按组平衡物料ID
	 * Together with ctx.isReplace(), a non-null value switches on the replacement balance
	 * initialisation.
	 * Read only to print the group in the dependrequireloss warning; null prints as "[]".
	 */
	protected List<String> groupMIds;


	protected RequirementDataTable requireTbl; // 需求数据表
	/** 供给数据 */
	protected SupplymentDataTable supplyTbl; // 供给数据表
	/** 物料清单表 */
	protected BOMStructDataTable bomTbl; // BOM结构数据表

	/**
	 * 启动上下文
	 * This is the shared run context that every step reads from and writes mappings back into, so
	 * it must be non-null before executeBatchpolicy runs.
	 * Read by exeBatchByPolicy and executeCyclePurQuotaAllocation; this class never assigns it.
	 * Used by executeCycleBatch; the purchase-quota methods take their context as a parameter
	 * instead.
	 * 计算上下文
	 * 上下文
	 */
	protected IMRPEnvProvider ctx; // mrp上下文
	/**
	 * 事件
	 * Its event id is stamped on every detail entry and is part of the cache key written by
	 * refreshCopSupplys.
	 */
	protected MRPEvent event; // mrp事件
	/**
	 * 需求个数
	 * Reported in the balance log and the metrics labels; the metrics idcount is requireCount +
	 * supplyCount.
	 */
	protected int requireCount; // 需求数量
	/** 供给个数 */
	protected int supplyCount; // 供给数量
	protected int dependentCount; // 独立需求数量
	private String threadName;

	protected PlanOrderCreateResult result;
	/** 计算类型 */
	protected String outputType;
	/**
	 * Recreated on every setup and filled by each setupSingle call, so in group mode it holds
	 * reserve rows for all members.
	 * Consumed once by initReserveMapping and then set to null, so the list is released before the
	 * balance loop starts.
	 */
	private List<Object[]> reserveDatas;

	private boolean isDynamicBOM; // 是否动态BOM替代
	private boolean isContainsInvMaterial = false;		// 本次是否运算库存水位


	/**
	 * May be null, in which case initSupplyData does nothing.
	 */
	private IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin;

	protected Map<String, RequireRowData> invPlanKey2Require;

	/**
	 * Kept for the resolver's lifetime and handed to every getSupplierRatio call, so values
	 * recorded for one material or batch stay visible to later ones.
	 */
	protected Map<String, Map<String, BigDecimal>> historySupplierQty = new HashMap<String, Map<String, BigDecimal>>(2);

	 /** 替代代替计算结构 */
	 protected ReplaceDataBalanceStruct replaceDataBalanceStruct;
	 /**
	  * Adjustments gathered during a round; executeImpl hands them to
	  * MRPRequireAdjustStep.flushAdjustInfos at the end of every round.
	  */
	 protected Map<String, List<MRPRequireAdjustStep.SplitActionInfo>> adjusts = new HashMap<>();
	 /**
	  * Created only on the replacement path and set back to null after the loop, together with the
	  * other two structures.
	  */
	 protected BenchMarkBalanceStruct benchMarkBalanceStruct;

	protected BenchMarkBalanceStruct normalBenchMarkBalanceStruct;

	/**
	 * 步骤：依赖计算
	 */
	protected MRPMDependentReqStep mrpmDependentReqStep;

	/**
	 * When the event does not carry the benchmark flag, this keeps the value from the previous
	 * round.
	 * Chooses the entry key for benchMarkGroupNo in putRequireDetail: true writes
	 * "benchmarkgroup", false writes "replace_packageno".
	 * store benchMark information
	 */
	protected boolean isBenchMarkBalance = false;

	/**
	 * Shared state that putSupplyDetail writes into every entry. Both are protected and never
	 * changed in this class, so anything that changes them must do so before putSupplyDetail runs;
	 * by default the empty group number goes under "replace_packageno".
	 */
	protected String benchMarkGroupNo = "";

	/**
	 * A TreeMap keeps the keys in ascending low-level-code order; it is filled only when
	 * isBenchMarkBalance is true.
	 */
	protected TreeMap<Integer, Set<String>> sortBenchMarkMaterialByLLc  = new TreeMap<>();


	/**
	 * Stays null unless the plan asks for an MPS recalculation; see initRequireData.
	 */
	protected Set<Long> mpsPlanInfoIds = null;

    protected Map<String, String> replaceKey2benchMarkKey = new HashMap<>(2);

	private int detailCnt = 0;

	private int savedBatchCnt = 0;

	/**
	 * 物料及组织 -> 物料特性 映射
	 */
	protected Map<String, Integer> midAndOrg2mAttr = new HashMap<>(2);

	/**
	 * 物料 -> (供给键 -> 数量) 映射
	 */
	protected Map<String, Map<Long, BigDecimal>> mid2billIdQtys = new HashMap<>(2);
	// endregion


	/**
	 * Returns true when the loaded tables hold any requirement or supply row, or when some
	 * material is planned by inventory level. A false result therefore means the material or group
	 * has nothing to balance.
	 */
	private boolean setup() {
		Boolean cfgValue = ctx.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
		// The tables are emptied only here and not between group members, so rows from every
		// material in the group accumulate together.
		requireTbl.clear();
		supplyTbl.clear();
		ctx.calcBalanceDetails().getMappings().clear();
		
		reserveDatas = new ArrayList<>(16);
		
		// The BOM table is reset only for a dynamic BOM; otherwise it keeps its structure, which
		// the getMaterialLLc lookups below rely on.
		if (isDynamicBOM) {
			bomTbl.clear();
		}
		StringBuilder groupIds = new StringBuilder();
		// 获取需求和供给的缓存数据
		if (groupMIds != null) {
			for (String mId : groupMIds) {
				this.materialId = mId;
				llc = bomTbl.getMaterialLLc(this.materialId, llc);
				// 基准平衡下按低位码记录物料
				if (isBenchMarkBalance) {
					sortBenchMarkMaterialByLLc.computeIfAbsent(llc, k -> new HashSet<>(2))
							.add(materialId);
				}
				groupIds.append(mId).append(",");
				// The material id must be non-empty and non-zero before Long.valueOf is reached;
				// the && chain skips the parse otherwise.
				boolean tmp = cfgValue && !DynamicObjDataUtil.isNullStringOr0Long(this.materialId)
						&& isInvLevelMaterial(ctx, Long.valueOf(this.materialId));
				// Once one group member qualifies, the flag stays true; later members cannot reset
				// it.
				if (!isContainsInvMaterial) {
					isContainsInvMaterial = tmp;
				}
				setupSingle();
			}
		} else {
			isContainsInvMaterial = cfgValue && !DynamicObjDataUtil.isNullStringOr0Long(this.materialId)
					&& isInvLevelMaterial(ctx, Long.valueOf(this.materialId));
			setupSingle();
		}
		
		// Runs only after every material's supply rows are loaded, because it works on the
		// combined tables.
		this.initSupply2VirtRequire();
		
		CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
		// Order clean-up runs only for a select-bill plan that actually produced demand bill to
		// entry mappings.
		if (cacheDatas.isSelectBillPlan() && !requireTbl.getBill2billEntrys().isEmpty() ) {
			//清理id的增加
			selectPlanClearOrder(requireTbl.getBill2billEntrys());
		
		}
		// Flex values are loaded after all rows exist, and handleDUNMaterial follows so that it
		// sees them.
		ctx.getFlexDataTable().loadFlexValues();
		handleDUNMaterial();
		// Keeps the trace label short. For example, a 35-character id list is cut to its first 27
		// characters plus two ellipsis characters, giving 29.
		if (groupIds.length() > 30) {
			groupIds = new StringBuilder(groupIds.substring(0, 27));
			groupIds.append("\u2026\u2026");
		}
		// The tag records time, counts, inventory-level flag, dynamic-BOM flag and the material
		// ids; it falls back to materialId when no group was given.
		String calcTag = String.format("%s~%s~%s~%s~%s~%s", new Date().toLocaleString(), requireCount, supplyCount,
				isContainsInvMaterial, isDynamicBOM, groupIds.length() > 0 ? groupIds : materialId);
		// The span opens and closes around the return statement only, so it marks the moment setup
		// finishes and does not measure the loading.
		try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver." + calcTag, calcTag)) {
			return requireCount != 0 || supplyCount != 0 || isContainsInvMaterial;
		}
	}

	/**
	 * Requirement rows are restored with the flag true and supply rows with false, in the order
	 * requirements, then inventory-level rows, then supplies, then reserves.
	 */
	private void setupSingle() {
		requireTbl.setLLC(llc);
		supplyTbl.setLLC(llc);
		// 加载需求缓存数据
		Map<String, String> map = MRPCacheManager.getInst().getSubDataMap(ctx, "require-" + materialId);
		if (map != null) {
			for (Entry<String, String> entry : map.entrySet()) {
				String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
				ctx.restoreTableDatas(splits[0], splits[1], materialId,
						JSON.parseArray(entry.getValue(), Object[].class), true);
			}
		}

		// Records the requirement count before the inventory-level rows below are added.
		this.event.setParam(MultiThreadCacheKey.KEY_REPLY_RC, ctx.requireDatas().size());

		// 初始化库存水位需求
		initInvLevelRequire(ctx, materialId);

		map = MRPCacheManager.getInst().getSubDataMap(ctx, "supply-" + materialId);
		if (map != null && map.size() > 0) {
			// 按数据键的第二段排序，保证加载顺序稳定
			List<Entry<String, String>> sorted = new ArrayList<>(map.size());
			for (Entry<String, String> entry : map.entrySet()) {
				sorted.add(entry);
			}
			// The second segment is compared as a string, so for example "10" sorts before "9".
			sorted.sort(new Comparator<Entry<String, String>>() {
				@Override
				public int compare(Entry<String, String> o1, Entry<String, String> o2) {
					String[] splits1 = MRPRuntimeConsts.splitDataKey(o1.getKey());
					String[] splits2 = MRPRuntimeConsts.splitDataKey(o2.getKey());
					return splits1[1].compareTo(splits2[1]);
				}
			});
			for (Entry<String, String> entry : sorted) {
				String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
				ctx.restoreTableDatas(splits[0], splits[1], materialId,
						JSON.parseArray(entry.getValue(), Object[].class), false);
			}
		}

		
		this.event.setParam(MultiThreadCacheKey.KEY_REPLY_SC, ctx.supplyDatas().size());
		
		// The reserve record is looked up by run context and material, and a blank value adds
		// nothing.
		String cacheKey = MRPRuntimeConsts.getReserveRecordSplitKey(ctx.getMRPContextId(), materialId);
		// 获取预留记录缓存数据
		String jsonStr = MRPCacheManager.getInst().getSubData(ctx, "reserve_record", cacheKey);
		if (StringUtils.isNotBlank(jsonStr)) {
			this.reserveDatas.addAll(JSON.parseArray(jsonStr, Object[].class));
		}
		
		// Because the tables keep earlier members' rows, in group mode these counts are running
		// totals for the whole group.
		requireCount = this.requireTbl.size();
		supplyCount = this.supplyTbl.size();
	}
	
	/**
	 * Does nothing unless the cached clear-history flag converts to true. Otherwise it collects
	 * plan order ids whose demand bill and entry both appear in bill2billEntrys. With automatic
	 * drop and audit order types configured, it also collects matching audited orders. It then
	 * collects matching collaborative orders, hands both id sets to the requirement model and
	 * removes their reservations.
	 */
	private void selectPlanClearOrder(Map<String, Set<String>> bill2billEntrys) {
		String isCLear = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getClearHisOrderKey(ctx.getMRPContextId()));
		if (!MRPUtil.convert(isCLear, false)) {
			return;
		}
		RequireDataModel require = ctx.getService(RequireDataModel.class);
		String outputType = require.getOutputType();
		String outputCollaborativeorder = require.getOutputCollaborativeorder();
		PlanModel planModel = ctx.getService(PlanModel.class);
		boolean isautodropplanbill = planModel.<Boolean>getPlanDataByParam("isautodropplanbill",false);
		List<String> orderTypes = new ArrayList<String>(4);
		String auditordertype = planModel.<String>getPlanDataByParam("auditordertype","");
		// Blank pieces are dropped; for example "A,,B" yields [A, B], and an empty setting yields
		// no types.
		for (String type : auditordertype.split(",")) {
			if (StringUtils.isNotBlank(type)) {
				orderTypes.add(type);
			}
		}
		// Audited bills are deleted only when automatic drop is on and at least one audit order
		// type remains after splitting.
		boolean isDeleteAuditBill = isautodropplanbill && !orderTypes.isEmpty();
		HashSet<String> supplyOrgs = new HashSet<String>(planModel.getSupplyorgs());
		QFilter filterRequireOrg = new QFilter("org", "in", MRPUtil.setStringParseLong(planModel.getRequirorgs()));
		QFilter filterSupplyOrg = new QFilter("proorpurorg", "in", MRPUtil.setStringParseLong(supplyOrgs));
		List<QFilter> qFilters = MRPClearDataUtil.getMRPClearHistoryDataFilter(ctx, filterRequireOrg, filterSupplyOrg);
		// A copy is made so that adding the bill filter leaves qFilters as it was, since both
		// lists are passed separately to getDeleteAuditBillFilters.
		List<QFilter> qFilterList = new ArrayList<QFilter>(qFilters);
		
		QFilter qFilterRequireBill = new QFilter("demandbillid", "in", bill2billEntrys.keySet());
	    qFilterList.add(qFilterRequireBill);
		Set<Long> deleteIds = new HashSet<Long>(16);
		try (DataSet dataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER",
							outputType, "id,demandbillid,demandbillentryid",
							getPlanOrderClearFilters(qFilterList), "")) {
			addClearIds(dataset,  deleteIds ,"demandbillid","demandbillentryid",bill2billEntrys);
			
		}
		if (isDeleteAuditBill) {
			try (DataSet dataset = ctx.getORM()
					.queryDataSet("MRP-PLANORDER-CLEANER", outputType, "id,demandbillid,demandbillentryid",
							getPlanOrderClearFilters(MRPClearDataUtil.getDeleteAuditBillFilters(qFilters, qFilterList, orderTypes)), "");) {
				addClearIds(dataset,  deleteIds ,"demandbillid","demandbillentryid",bill2billEntrys);
				
			}
		}
		
		// These calls rename fields on the same filter objects that qFilterList already holds, so
		// the collaborative-order query below filters on org, supplyorg and demandbillid.
		filterRequireOrg.__setProperty("org");
		filterSupplyOrg.__setProperty("supplyorg");
		qFilterRequireBill.__setProperty("demandbillid");
		Set<Long> deleteCollIds = new HashSet<Long>(16);
		String tmpOutputType = outputCollaborativeorder;		
		// The status filter is added only after both plan order queries have run, so it affects
		// only the collaborative-order query.
		MRPClearDataUtil.addCollaborativeorderBillStatusFilter(qFilterList);
		try (DataSet dataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER",
				tmpOutputType, "id,demandbillid,demandbillentryid",
				getCollaborativeOrderClearFilters(qFilterList),
				"")) {
			addClearIds(dataset,  deleteCollIds ,"demandbillid","demandbillentryid",bill2billEntrys);
		}
		require.getSelectPlanDeleteOrderIds().addAll(deleteIds);
		require.getSelectPlanDeleteCollIds().addAll(deleteCollIds);
		ReserveUtil.reserveRemoveByBillId(deleteIds, ctx.getRunLogNumber());
		ReserveUtil.reserveRemoveByBillId(deleteCollIds, ctx.getRunLogNumber());
	}

	/**
	 * Keeps a row's id only when its demand bill is a key of the map and its trimmed entry id is
	 * in that bill's set. For example, with {"100": {"5"}}, row 100/" 5" is kept and row 100/"6"
	 * is skipped.
	 */
	private void addClearIds(DataSet dataset, Set<Long> deleteIds ,String demandbillidField , String demandbillentryidField,Map<String, Set<String>> bill2billEntrys) {
		for (Row row : dataset) {
			Long id = row.getLong("id");
			String demandbillid = row.getString(demandbillidField);
			String demandbillentryid = row.getString(demandbillentryidField);
			Set<String> billEntrys = bill2billEntrys.get(demandbillid);
			if (billEntrys == null || !billEntrys.contains(demandbillentryid.trim())) {
				// 非明确的单据分录关联，忽略。
				continue;
			}
			deleteIds.add(id);
		}
	}
	
	protected IMRPClearHistoryDataPlugin clearHistoryDataPlugin = null;
	protected boolean isInitClearPlugin = false;

	/**
	 * 删除历史订单的插件
	 */
	protected IMRPClearHistoryDataPlugin getClearHistoryDataPlugin() {
		// The lookup happens once per resolver, and a null result is cached as well, so no later
		// call repeats it.
		if (!isInitClearPlugin) {
			clearHistoryDataPlugin = ExtPluginUtil.getProxyPlugin(null,
					IMRPClearHistoryDataPlugin.class, "MRP_CLEARHISTORYDATA_EXT", null);
			isInitClearPlugin = true;
		}
		return clearHistoryDataPlugin;
	}
	
	/**
	 * With no plugin the list is used unchanged; otherwise the plugin's returned array replaces it
	 * entirely.
	 */
	protected QFilter[] getPlanOrderClearFilters(List<QFilter> qFilterList) {
		IMRPClearHistoryDataPlugin clearHistoryDataPlugin = getClearHistoryDataPlugin();
		return clearHistoryDataPlugin == null?qFilterList.toArray(new QFilter[0]):
			clearHistoryDataPlugin.getPlanOrderClearFilters(ctx.getMrpSdkEnv(), qFilterList);
	}
	
	protected QFilter[] getCollaborativeOrderClearFilters(List<QFilter> qFilterList) {
		IMRPClearHistoryDataPlugin clearHistoryDataPlugin = getClearHistoryDataPlugin();
		return clearHistoryDataPlugin == null?qFilterList.toArray(new QFilter[0]):
			clearHistoryDataPlugin.getCollaborativeOrderClearFilters(ctx.getMrpSdkEnv(), qFilterList);
	}
	
	/**
	 * True only when the plan uses reorder-point or max/min planning, an inventory level exists,
	 * and the material's cached org set shares at least one org with the requirement orgs. A
	 * material absent from the cache map returns false.
	 */
	public static boolean isInvLevelMaterial(IMRPEnvProvider ctx, Long materialId) {
		// 判断物料在需求组织下是否按库存水位计划
		PlanModel pm = ctx.getService(PlanModel.class);
		InventoryModel invModel = ctx.getService(InventoryModel.class);
		InvLevel invLevel = invModel.getInvLevel();
		Map<Long, Set<Long>> mtOrgsMap = invModel.getMtOrgsFromCache();
		boolean isReorderPoint = pm.isReorderPoint() && invLevel != null;
		boolean isMaxMin = pm.isMaxMinInventory() && invLevel != null;
		if (!isReorderPoint && !isMaxMin) {
			return false;
		}
		Set<Long> orgs = mtOrgsMap.get(materialId);
		if (orgs != null) {
			return !Collections.disjoint(orgs, MRPUtil.setStringParseLong(ctx.getRequirorgs()));
		}
		return false;
	}

	private void initInvLevelRequire(IMRPEnvProvider ctx, String materialId) {
		PlanModel pm = ctx.getService(PlanModel.class);
		MtPlanInfoModel planInfoModel = ctx.getService(MtPlanInfoModel.class);
		boolean isReorderPoint = pm.isReorderPoint();
		boolean isMaxMin = pm.isMaxMinInventory();
		HashSet<String> orgs = ctx.getRequirorgs();
		MRPRedisStore dstore = MRPCacheManager.getDStore(ctx.getMRPContextId());
		boolean isEnablePlanScope = pm.isEnablePlanScope();
		// Inventory-level rows are built per requirement org, first from the material plan and
		// then, when plan scopes are enabled, from each cached plan scope.
		if (isReorderPoint || isMaxMin) {
			for (String org : orgs) {
				String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(org, materialId);
				Map<String, Object> info = planInfoModel.getMaterialPlanInfo(materialId, org, false);
				SupplyStruct ss = pm.getPriorityRelations().get(org);
				// A row needs both the material's plan info and a priority relation for the org;
				// the scope loop below runs even when either is missing.
				if (info != null && ss != null) {
					if (info.get("inv_not_allow_strategy") != null) {
						// 不允许库存水位策略，跳过
						continue;
					}
					String planMode = MRPUtil.getString(info, "planmode");
					BigDecimal qty = null;
					// Max/min mode takes "min" and reorder-point mode takes "reorderpoint", each
					// defaulting to zero when absent. Any other mode, or a mode the plan does not
					// enable, leaves qty null, so no row is added.
					if (MaterialPlanMode.MAXANDMININV.getValue().equalsIgnoreCase(planMode) && isMaxMin) {
						qty = MRPUtil.convert(info.get("min"), BigDecimal.ZERO);
					} else if (MaterialPlanMode.REORDERPOINT.getValue().equalsIgnoreCase(planMode) && isReorderPoint) {
						qty = MRPUtil.convert(info.get("reorderpoint"), BigDecimal.ZERO);
					}
					if (qty != null) {
						// The plan scope passed is 0 when plan scopes are disabled.
						RequireRowData requireRowData = InvPlanUtil.createEmptyRequire(ctx, qty,
								isEnablePlanScope ? ss.getPlanScope().longValue() : 0L,
								Long.parseLong(org), Long.parseLong(materialId), ctx.getPlanDate().getTime(),
								MRPUtil.getLong(info, "id"), 0L, 0, "mpdm_materialplan");
						addInvEmptyRequire(ctx, requireRowData, isEnablePlanScope);
					}
				}
				if (isEnablePlanScope) {
					// Entries are keyed by plan scope id under the org-and-material key computed
					// above; a missing map skips the org.
					Map<String, String> subMap = (Map<String, String>) dstore.mapGet("mpList_scope", cacheKey);
					if (subMap == null) {
						continue;
					}
					for (Entry<String, String> entry : subMap.entrySet()) {
						long planScope = Long.parseLong(entry.getKey());
						if (entry.getValue() != null) {
							Object[] data = JSON.parseObject(entry.getValue(), Object[].class);
							// A row is used only when element 17 converts to true. Element 0 then
							// gives the plan mode, and element 6 or element 3 gives the quantity,
							// mirroring the branch above.
							if (MRPUtil.convert(data[17], false)) {
								String planMode = MRPUtil.convert(data[0], "");
								BigDecimal qty = null;
								if (MaterialPlanMode.MAXANDMININV.getValue().equalsIgnoreCase(planMode) && isMaxMin) {
									qty = MRPUtil.convert(data[6], BigDecimal.ZERO);
								} else if (MaterialPlanMode.REORDERPOINT.getValue().equalsIgnoreCase(planMode)
										&& isReorderPoint) {
									qty = MRPUtil.convert(data[3], BigDecimal.ZERO);
								}

								if (qty != null) {
									// Unlike the material-plan row, this one takes its scope from
									// the map key and its three trailing ids from elements 13 to
									// 15, each defaulting to 0.
									RequireRowData requireRowData = InvPlanUtil.createEmptyRequire(ctx, qty, planScope,
											Long.parseLong(org), Long.parseLong(materialId),
											ctx.getPlanDate().getTime(),
											MRPUtil.convert(data[13], 0L), MRPUtil.convert(data[14], 0L),
											MRPUtil.convert(data[15], 0), "msplan_matplanscop");
									addInvEmptyRequire(ctx, requireRowData, isEnablePlanScope);
								}
							}
						}
					}
				}
			}
		}
	}

	/*
	 * Runs the MRP supply and demand balance for one event's material, or for a group of materials
	 * when the event carries a group list. execute calls executeImpl again while it reports that a
	 * recalculation is needed, up to nine rounds, then runs one last round with a last-recalc flag
	 * set. Each round reads its parameters from the event, clones the environment and shares its
	 * require, supply and BOM tables, then calls setup and innerexecute. The finally block clears the
	 * clone's per-round tables, caches and local params, flushes collected adjustments and restores
	 * the thread name.
	 */

	/**
	 * The key is built from the row as passed in, before filling. The stored value is the row
	 * fetched back from the require table after filling, so the map holds the table's row rather
	 * than the argument.
	 */
	private void addInvEmptyRequire(IMRPEnvProvider ctx, RequireRowData requireRowData, boolean isEnablePlanScope) {
		CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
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

    /**
     * 初始化按数量替代的可分配数量
     */
    private void initByQty(Set<Long> byQtymIds) {
        for (int i = 0; i < requireTbl.size(); i++) {
            RequireRowData requireData = requireTbl.fetchRow(i);
            Long product = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.PRODUCT.getName()), 0L);
            boolean isByQty = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.ISBYQTY.getName()), Boolean.FALSE);
            boolean isDepend = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName()), Boolean.FALSE);
            if (isByQty && !isDepend) {
                byQtymIds.add(product);
            }
        }
        for (Map.Entry<Integer, Set<String>> entry : sortBenchMarkMaterialByLLc.entrySet()) {
            if (!entry.getKey().equals(sortBenchMarkMaterialByLLc.lastKey())) {
                byQtymIds.addAll(MRPUtil.setStringParseLong(entry.getValue()));
            }
        }
        if (!byQtymIds.isEmpty()) {
            MRPORGUtil orgUtil = new MRPORGUtil();
            PlanModel planModel = ctx.getService(PlanModel.class);
            Set<Long> requireOrgs = MRPUtil.setStringParseLong(planModel.getRequirorgs());
            Map<String, Map<String, ByQtyStruct>> product2MAllocateQty = ctx.getProduct2MAllocateQty();
            QFilter qFilterMid = new QFilter("material", "in", byQtymIds);
            QFilter qFilterStatus = new QFilter("status", "=", "C");
            qFilterStatus.and("enable", "=", "1");

            Map<String, Object> dataVersionMap = SnapshotDataIntegrateUtils.getDataVersionInfoByCtx(this.ctx);
            Long versionId = MRPUtil.convert(dataVersionMap.get("dataversion"), 0L);
            Long hisnoId = MRPUtil.convert(dataVersionMap.get("hisno"), 0L);
            // 获取快照数据
            DataSet dataSet = SnapshotDataUtils.queryDataSet(this.getClass().getSimpleName(), versionId, hisnoId, "mpdm_replacebyqty"
                    , "id,createorg,material,ctrlstrategy,entryentity.replacemateriel as repmaterial ,entryentity.unallocatedqty as qty, entryentity.qty as sumqty", new QFilter[]{qFilterMid, qFilterStatus});
            try (DataSet dataSetReplace = dataSet) {
                for (Row row : dataSetReplace) {
                    Long orgId = row.getLong("createorg");
                    Long id = row.getLong("id");
                    Long product = row.getLong("material");
                    String ctrlstrategy = row.getString("ctrlstrategy");
                    String repmaterial = row.getString("repmaterial");
                    BigDecimal qty = row.getBigDecimal("qty");
                    BigDecimal sumqty = row.getBigDecimal("sumqty");
                    ByQtyStruct byQtyStruct = new ByQtyStruct(qty);
                    byQtyStruct.setSumqty(sumqty);

                    Set<Long> relationOrgs = orgUtil.getRelationOrg(orgId, id, "mpdm_replacebyqty", ctrlstrategy, requireOrgs);
                    for (Long org : relationOrgs) {
                        String key = String.format("%s\u0001%s", org, product);
                        Map<String, ByQtyStruct> p2AllocateQty = product2MAllocateQty.computeIfAbsent(key, k -> new HashMap<>(1));
                        p2AllocateQty.put(repmaterial, byQtyStruct);
                    }
                }
            }
        }
    }

    protected void initReplaceData(Set<Long> byQtymIds) {
        int size = requireTbl.size();
        Set<String> bCalcMaterialGroups = new HashSet<>(groupMIds);
        MRPBenchMarkCalcUtil.BenchMarkRequireFillParam benchMarkRequireFillParam = new MRPBenchMarkCalcUtil.BenchMarkRequireFillParam(ctx, mrpmDependentReqStep,
                replaceDataBalanceStruct, benchMarkBalanceStruct, normalBenchMarkBalanceStruct,
                replaceKey2benchMarkKey, isBenchMarkBalance, bCalcMaterialGroups, byQtymIds
        );

        Map<Long, List<RequireRowData>> srcBill2Require = new HashMap<>(2);
        for (int i = 0; i < size; i++) {
            RequireRowData requireData = requireTbl.fetchRow(i);
            boolean isStock = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.ISSTOCK.getName()), Boolean.FALSE);
            if (!isStock) {
                ReplaceStruct replaceStruct = ReplaceUtil.getReplaceStructByRequire(requireData);
                MRPBenchMarkCalcUtil.fillReplaceRequireByReplaceStruct(benchMarkRequireFillParam, requireData, replaceStruct, true, true);

                String exe = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
                if (replaceStruct == null && isBenchMarkBalance && !MRPUtil.hasException(exe)) {
                    if (MRPBenchMarkCalcUtil.isToIndependentRequire(requireData, bCalcMaterialGroups)) {
                        Long billId = MRPBenchMarkCalcUtil.getRequireSrcBillId(requireData);
                        normalBenchMarkBalanceStruct.addSrcBillId(billId.toString());
                        srcBill2Require.computeIfAbsent(billId, k -> new ArrayList<>(2))
                                .add(requireData);

                    } else {
                        MRPBenchMarkCalcUtil.fillNormalBenchMarkRequire(benchMarkRequireFillParam, requireData);
                    }
                }
            }
        }
        if (isBenchMarkBalance) {
            for (int i = 0; i < ctx.supplyDatas().size(); i++) {
                RowData supply = ctx.supplyDatas().fetchRow(i);
                String billId = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), "0");
                if ("0".equals(billId)) {
                    billId = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), "0");
                }

                boolean isCascadeAdjust = ctx.isCascadeAdjustEnabled(supply.getString(DefaultField.CommonField.__MODEL_ID__.name()));
                if (isCascadeAdjust && normalBenchMarkBalanceStruct.containSrcBillId(billId)) {
                    srcBill2Require.remove(MRPUtil.convert(billId, 0L));
                    normalBenchMarkBalanceStruct.putIdxBySrcBill(billId, i);
                }
            }

            for (Map.Entry<Long, List<RequireRowData>> entry : srcBill2Require.entrySet()) {
                normalBenchMarkBalanceStruct.removeSrcBill(entry.getKey().toString());
                for (RequireRowData requireData : entry.getValue()) {
                    MRPBenchMarkCalcUtil.fillNormalBenchMarkRequire(benchMarkRequireFillParam, requireData);
                }
            }
        }
        boolean pCalcOldMaterial = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.BENCH_SUBREPLACE_OLD_MATERIAL_PRIORITY_CALC), Boolean.FALSE);
        MRPBenchMarkCalcUtil.fillBenchMarkRequire(benchMarkRequireFillParam, benchMarkBalanceStruct, false, pCalcOldMaterial);
        MRPBenchMarkCalcUtil.fillBenchMarkRequire(benchMarkRequireFillParam, normalBenchMarkBalanceStruct, false);

        requireCount = requireTbl.size();
        supplyCount = supplyTbl.size();

        replaceKey2benchMarkKey.clear();
    }

    protected void executeRequireAdjustStep() {
        new MRPRequireAdjustStep(ctx).execute();
    }

    /**
     * @param supply 运行计算后的供给对象
     * @param entry  存储到供给表中的行
     */
    protected void registDataAdjustInfo(RowData supply, Map<String, Object> entry) {
        if (supply.getValue(DefaultField.SupplyField.ADJUST_SOURCE_BILLNO.getName()) == null) {
            // 供给没有被调整的情况需要登记调整关系
            int flag = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__ADJUST_FLAG__.name()), BillAdjustStrategy.NONE.getValue());

            BillAdjustStrategy adjustStrategy = BillAdjustStrategy.parseInt(flag);
            if (adjustStrategy == BillAdjustStrategy.NONE && BillAdjustStrategy.CANCEL.getAlias().equals(entry.get("adjustsuggest"))) {
                adjustStrategy = BillAdjustStrategy.CANCEL;
            }
            MRPRequireAdjustStep.registDataAdjustInfo(ctx, adjusts, supply, adjustStrategy);
            entry.put("supplyadjustsourcebillno", supply.getValue(DefaultField.SupplyField.ADJUST_SOURCE_BILLNO.getName()));
        }
    }

    protected void executeRequirePriorityStep() {
        PriorityLevelCalcMode plcm = ctx.getPriorityLevelCalcMode();
        if (ctx.requireDatas().size() > 0) {
            if (llc == 0 || PriorityLevelCalcMode.RECALC == plcm) {
                new MRPMReuqirePriorityLevelCalcStep(ctx).execute();
            } else if (PriorityLevelCalcMode.INHERIT == plcm) {
                // 继承优先级
                new MRPMReuqirePriorityLevelCalcStep(ctx, true).execute();
            }
        }
    }

    protected void executeCalQty4SupplyOrg() {
        new MRPCalQty4SupplyOrg(ctx).execute();
    }

    private void calcNetDemand(DataBalanceTable.RSMapping mapping) {
        BigDecimal rQty = DataBalanceUtil.calcNetDemand(mapping);
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = this.ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            // 传入已用的供应列表
            rQty = imrpCalcNetDemandPlugin.reCalcNetDemandQty(this.ctx.getMrpSdkEnv(), mapping.getRequire(), rQty, mapping.getSupplys());
        }
        mapping.setrQty(rQty);
        if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
            mapping.setMt(DataBalanceTable.MatchType.EQUAL);
        } else {
            RequireRowData require = mapping.getRequire();
            Long date = require.getValue(DefaultField.RequireField.DATE.getName());
            date = MRPUtil.getNetRequireDateTimeByCalendar(ctx, date, require);
            require.update(DefaultField.RequireField.DATE.getName(), date);
            changeMatchType(mapping);
        }
    }

    private void changeMatchType(DataBalanceTable.RSMapping mapping) {
        // 匹配类型为EQUAL且需求无异常时，转为LESS
        RequireRowData requireData = mapping.getRequire();
        String exp = requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) == null ? "" : String.valueOf((Object) requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
        if (mapping.getMt() == DataBalanceTable.MatchType.EQUAL && !MRPUtil.hasException(exp)) {
            mapping.setMt(DataBalanceTable.MatchType.LESS);
        }
    }

    private BigDecimal calcYield(BigDecimal rQty, RequireRowData require) {
        BigDecimal yield = BigDecimal.ONE;

        if (this.ctx.isYield() && rQty.compareTo(BigDecimal.ZERO) > 0) {
            Integer mAttr = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.PURCHASEDPART.getValue());
            int bomRowIdx = -1;
            boolean fromBom = MRPUtil.convert(this.ctx.getCfgValue(EnvCfgItem.YIELD_FROM_BOM), Boolean.FALSE);
            if (MaterialAttribute.PURCHASEDPART.getValue() != mAttr && fromBom) {
                bomRowIdx = mrpmDependentReqStep.findBOM(require, rQty);
                if (bomRowIdx >= 0) {
                    RowData bomData = this.ctx.bomDatas().fetchRow(bomRowIdx);
                    if (bomData.getValue(DefaultField.BOMField.YIELD.getName()) != null) {
                        require.update(DefaultField.RequireField.YIELD.getName(), bomData.getValue(DefaultField.BOMField.YIELD.getName()));
                    }
                }
            }
            Object myield = require.getValue(DefaultField.RequireField.YIELD.getName());
            yield = MRPUtil.toBigDecimal(myield);
        }
        rQty = MRPUtil.calcYield(yield, require.getValue(DefaultField.RequireField.BASEUNIT.getName()), rQty, this.ctx, false);
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = this.ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            rQty = imrpCalcNetDemandPlugin.calcNetDemandQty(this.ctx.getMrpSdkEnv(), rQty, require);
        }
        return rQty;
    }

    protected void calQty(List<DataBalanceTable.RSMapping> calList) {
        for (DataBalanceTable.RSMapping rsMapping : calList) {
            /**
             * 先计算需求量
             */
            calcNetDemand(rsMapping);
            RequireRowData rData = rsMapping.getRequire();
            BigDecimal rQty = rsMapping.getrQty();
            /**
             * 最后计算良率
             */
            BigDecimal newrQty = calcYield(rQty, rData);
            rsMapping.setrQty(newrQty);
        }
    }

    private Map<String, List<DataBalanceTable.RSMapping>> splitRSMappingByMaterial(List<DataBalanceTable.RSMapping> allList) {
        Map<String, List<DataBalanceTable.RSMapping>> map = new HashMap<>(16);
        for (DataBalanceTable.RSMapping mapping : allList) {
            RequireRowData requireRowData = mapping.getRequire();
            String mid = requireRowData.getString(DefaultField.RequireField.MATERIAL.getName());
            List<DataBalanceTable.RSMapping> calcList = map.getOrDefault(mid, new ArrayList<>(16));
            calcList.add(mapping);
            map.put(mid, calcList);
        }
        return map;
    }

	/*
	 * Reworks the balance result of an MRP run one material at a time, splitting or allocating each
	 * open requirement-supply mapping by its lot policy. executeBatchpolicy takes the unvisited
	 * mappings from the context, groups them by material and recalculates quantities. It then routes
	 * each eligible mapping to lot splitting, a cyclic bucket or quota allocation, and runs the cyclic
	 * passes afterwards. Every quota-allocated mapping, and every mapping in the context's mapping
	 * map, is then marked not to generate plan orders and is appended back to the unvisited list. The
	 * ctx field must be set before any call.
	 */

    protected void executeBatchpolicy() {
        // This list is grouped below, and mappings are also appended to it at the end of each
        // material group and after all groups.
        List<RSMapping> mappings = ctx.calcBalanceDetails().getUnVisitedMappings();

        PlanModel planModel = ctx.getService(PlanModel.class);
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
                if (!(strategy != null || InvPlanUtil.isInvRequire(ctx, require) || ctx.isSpecialPlan()) || MRPUtil.hasException(MRPUtil.convert(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "")) || InvPlanUtil.isNewInvRequire(ctx, require) || mapping.isCopied() || mapping.getrQty().compareTo(BigDecimal.ZERO) <= 0) {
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

	/*
	 * Splits purchase requirements among suppliers by quota during MRP data balancing, then lets
	 * lot-size policies split the resulting orders. executeCyclePurQuotaAllocation groups mappings by
	 * period type and passes each group to a cycle handler. dealPurQuotaSpecialCycles merges mappings
	 * into specified-period buckets and feeds each merged mapping to executePurQuotaAllocation. That
	 * method either spreads a given supplier-to-quantity map over a mapping and its children, or calls
	 * getSupplierRatio repeatedly and stamps order ids, numbers, suppliers and lead days. Remainders
	 * are cloned onto the context's unvisited-mappings queue or into purQuotaRich for later passes,
	 * and one cache map is passed to every helper.
	 */

    /**
     * orgiRatio selects the path: null means the quantity comes from richMappingSupply and
     * suppliers from getSupplierRatio; non-empty means those supplier quantities are spread over
     * the mapping and its children; empty means only the lot-size split runs. leadDayMap gives
     * each supplier's lead day, defaulting to 0.
     */
    protected void executePurQuotaAllocation(IMRPEnvProvider ctx, DataBalanceTable.RSMapping mapping, List<DataBalanceTable.RSMapping> purQuotaRich, Map<Integer, Boolean> cache, Map<Long, BigDecimal> orgiRatio, Map<Long, Integer> leadDayMap) {
        RequireRowData require = mapping.getRequire();
        PlanModel planModel = ctx.getService(PlanModel.class);
        String batchpolicy = require.getString(DefaultField.RequireField.BATCHPOLICY.getName());
        boolean isbatchpolicy = planModel.getPlanDataByParam("isbatchpolicy", true);
        // With a given ratio the caller has already set rQty (dealPurQuotaSpecialCycles does so
        // just before the call); otherwise it is computed here against purQuotaRich.
        BigDecimal rQty = orgiRatio != null ? mapping.getrQty() : QuotaAllocationUtil.richMappingSupply(ctx, mapping, purQuotaRich, cache);
        // Zero or negative requirement: no supplier is assigned and no lot-size split is done.
        if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        if (orgiRatio != null && !orgiRatio.isEmpty()) {
            // 将父订单放入列表，方便订单拆分操作
            List<DataBalanceTable.RSMapping> mappingList = new ArrayList<>(mapping.getChildMappings() != null ? mapping.getChildMappings().size() + 1 : 1);
            mappingList.add(mapping);
            if (mapping.getChildMappings() != null) mappingList.addAll(mapping.getChildMappings());
            List<DataBalanceTable.RSMapping> parentMappings = new ArrayList<>(4);
            int i = 0;

            //针对每个供应商按照占比分配需求
            for (Map.Entry<Long, BigDecimal> entry : orgiRatio.entrySet()) {
                Long supplier = entry.getKey();
                Integer leadDay = leadDayMap.getOrDefault(supplier, 0);
                BigDecimal qty = entry.getValue();
                //需求已分配完，当前供应商只生成等待补货的空需求
                if (i >= mappingList.size()) {
                    DataBalanceTable.RSMapping clone = QuotaAllocationUtil.createRichEmptyRequire(ctx, mapping, qty, supplier, true, leadDay);
                    parentMappings.add(clone);
                    continue;
                }
                //给父订单赋值
                DataBalanceTable.RSMapping newRsMapping = mappingList.get(i);
                DataBalanceTable.RSMapping orgiMapping = newRsMapping;
                parentMappings.add(orgiMapping);
                newRsMapping.setGenPlanOrder(true);
                newRsMapping.setCreateDepentRequire(true);
                newRsMapping.setrQty(qty);
                List<DataBalanceTable.RSMapping> childs = new LinkedList<>();
                newRsMapping.setChildMappings(childs);

                //如果供应商汇总需求大于单个原始订单，则需要尝试合并订单
                while (i < mappingList.size() && qty.compareTo(mappingList.get(i).getBeforeMergedQty()) >= 0) {
                    newRsMapping = mappingList.get(i); //取出对应的子订单
                    BigDecimal mergeQty = newRsMapping.getBeforeMergedQty();
                    newRsMapping.getRequire().update(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName(), supplier); //给订单指定供应商
                    newRsMapping.getRequire().update(DefaultField.RequireField.SUPLEADDAY.getName(), leadDay); //给订单指定供应提前期
                    if (newRsMapping != orgiMapping) {
                        newRsMapping.setrQty(mergeQty);
                        childs.add(newRsMapping);// 子订单挂载到父订单上
                    }
                    qty = qty.subtract(mergeQty);
                    i++;
                }
                //当前供应商不新增新需求，只补货，挂载到订单上等待后续处理
                if (i >= mappingList.size()) {
                    if (qty.compareTo(BigDecimal.ZERO) > 0) {
                        DataBalanceTable.RSMapping clone = QuotaAllocationUtil.createRichEmptyRequire(ctx, mapping, qty, supplier, false, leadDay);
                        childs.add(clone);
                    }
                } else {
                    // The supplier covers only part of this mapping. In the example, A has 10 left
                    // against 20: the mapping keeps 10 and a clone carries the other 10.
                    newRsMapping = mappingList.get(i);
                    BigDecimal mergeQty = newRsMapping.getBeforeMergedQty();
                    //当前订单产生新需求，该部分作为新的订单加入到队列中等待后续处理
                    if (qty.compareTo(BigDecimal.ZERO) > 0) {
                        DataBalanceTable.RSMapping clone = newRsMapping.clone();
                        clone.setGenPlanOrder(false);
                        clone.setCreateDepentRequire(false);
                        clone.setBeforeMergedQty(mergeQty.subtract(qty));
                        // The uncovered rest is queued as a new unvisited mapping with plan-order
                        // and dependent-require generation turned off.
                        ctx.calcBalanceDetails().getUnVisitedMappings().add(clone);
                        newRsMapping.setBeforeMergedQty(qty);
                        newRsMapping.getRequire().update(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName(), supplier); //给订单指定供应商
                        newRsMapping.getRequire().update(DefaultField.RequireField.SUPLEADDAY.getName(), leadDay); //给订单指定供应提前期
                        newRsMapping.setSupplys(new ArrayList<>(0));
                        if (newRsMapping != orgiMapping) {
                            newRsMapping.setrQty(qty);
                            childs.add(newRsMapping);
                        }
                        // The next supplier starts on the remainder clone and not on the portion
                        // already given to this supplier.
                        mappingList.set(i, clone);
                    }
                }
            }

            //对每个父订单按照批量策略拆分订单
            if ("A".equals(batchpolicy) || "C".equals(batchpolicy)) {
                for (DataBalanceTable.RSMapping parent : parentMappings) {
                    try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByDirectLotPolicy", "splitOrdersByDirectLotPolicy")) {
                        MRPUtil.splitOrdersByDirectLotPolicy(ctx, parent, cache);
                    }
                }
            } else if ("B".equals(batchpolicy)) {
                for (DataBalanceTable.RSMapping parent : parentMappings) {
                    try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByFixedLotPolicy", "splitOrdersByFixedLotPolicy")) {
                        MRPUtil.splitOrdersByFixedLotPolicy(ctx, parent, cache);
                    }
                }
            }

            return;
        }

        // Empty ratio: no supplier split, only the lot-size split on the mapping itself.
        if (orgiRatio != null) {
            exeBatchByPolicy(batchpolicy, mapping, cache);
            return;
        }

        // origQty counts down while suppliers are requested. rQty keeps the full requirement for
        // the assignment phase below.
        BigDecimal origQty = rQty;
        List<Map<Long, BigDecimal>> sypplierList = new ArrayList<>(2);
        int size = 0;
        List<DataBalanceTable.RSMapping> list = new ArrayList<>(16);

        // Ends only when the returned quantities bring origQty to zero or below, or on the break
        // and return inside.
        while (origQty.compareTo(BigDecimal.ZERO) > 0) {
            Map<Long, BigDecimal> supplierRatio = this.getSupplierRatio(require, origQty, leadDayMap);
            //如果没有供应商，但是启用了批量策略，则停止分配
            if (supplierRatio.isEmpty() && isbatchpolicy) {
                break;
            }
            //若无供应商供货，当次供货量为当次所有需求量
            if (supplierRatio.isEmpty()) {
                // Without a supplier and without children there is nothing to assign. Otherwise
                // supplier key 0L takes the whole remaining quantity.
                if (!QuotaAllocationUtil.isHaveChild(mapping, false)) {
                    return;
                }
                supplierRatio.put(0L, origQty);
            }

            //用需求量存储每个供应商创建订单数量
            for (Map.Entry<Long, BigDecimal> entry : supplierRatio.entrySet()) {
                // The first entry reuses mapping itself. Later entries are clones with empty
                // supplies, queued as unvisited. list keeps the same order that idx follows below.
                boolean isFirst = size == 0;
                DataBalanceTable.RSMapping newRsMapping = mapping;
                if (!isFirst) {
                    newRsMapping = mapping.clone();
                    newRsMapping.setSupplys(new ArrayList<>());
                    ctx.calcBalanceDetails().getUnVisitedMappings().add(newRsMapping);
                }
                newRsMapping.setrQty(entry.getValue());
                newRsMapping.setCalDetail(false); // 不计算需求明细
                list.add(newRsMapping);
                origQty = origQty.subtract(entry.getValue());
                size++;
            }
            sypplierList.add(supplierRatio);
        }

        //为每个供应商分配订单号并设置供应商
        if (size > 0) {
            Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            long[] poIds = ID.genLongIds(size);
            // When getGenBatch() is 0 or less, all order numbers are made up front. Otherwise one
            // number is made per entry inside the loop, and the empty array is never indexed.
            String[] poNums = ctx.getGenBatch() <= 0 ? MRPUtil.genBatchPONum(ctx, String.valueOf(reqOrg), size) : new String[0];
            int idx = 0;

            // Iterates the ratios in the order they were gathered, so idx matches list and poIds.
            for (Map<Long, BigDecimal> supplierRatio : sypplierList) {
                for (Map.Entry<Long, BigDecimal> entry : supplierRatio.entrySet()) {
                    Long supplier = entry.getKey();
                    BigDecimal qty = entry.getValue();
                    Integer leadDay = leadDayMap.getOrDefault(supplier, 0);
                    Long poId = poIds[idx];
                    String poNum = ctx.getGenBatch() <= 0 ? poNums[idx] : MRPUtil.genPONum(ctx, String.valueOf(reqOrg));

                    // rQty is the requirement not yet covered. Example: rQty 100, A 60, B 50. A
                    // leaves rQty at 40; B covers it, and its 10 surplus becomes a rich mapping.
                    if (qty.compareTo(rQty) >= 0) {
                        qty = qty.subtract(rQty);
                        if (rQty.compareTo(BigDecimal.ZERO) > 0) {
                            // Children move to this supplier's order and are detached, so a later
                            // supplier cannot take them again.
                            if (QuotaAllocationUtil.isHaveChild(mapping, false)) { //判断是否有子需求
                                for (DataBalanceTable.RSMapping child : mapping.getChildMappings()) {
                                    QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(child, supplier, poId, poNum, false, leadDay);
                                }
                                mapping.getChildMappings().clear();
                            }

                            // The merged quantity is cloned under this supplier and queued. It is
                            // then zeroed so no later supplier reassigns it.
                            if (QuotaAllocationUtil.checkMergeQtyUpZero(mapping)) { //判断合并数量大于0
                                DataBalanceTable.RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(mapping.getBeforeMergedQty());
                                QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(newnxMapping, supplier, poId, poNum, false, leadDay);
                                ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                                mapping.setBeforeMergedQty(BigDecimal.ZERO);
                            }
                        }

                        // Supplier quantity beyond the requirement goes into purQuotaRich as a
                        // childless clone. Its BATCHPOLICYRICHDATE is copied from DATE.
                        if (qty.compareTo(BigDecimal.ZERO) > 0) { //产生新需求
                            DataBalanceTable.RSMapping richMapping = mapping.clone();
                            richMapping.setSupplys(new ArrayList<>());
                            richMapping.setChildMappings(null);
                            richMapping.setrQty(qty);
                            QuotaAllocationUtil.setSupplierRSMapping(richMapping, supplier, poId, poNum, leadDay);
                            richMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(), richMapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
                            purQuotaRich.add(richMapping);
                        }
                        // Every later supplier sees zero requirement, so its whole quantity takes
                        // the surplus path.
                        rQty = BigDecimal.ZERO;
                    } else {
                        rQty = rQty.subtract(qty);
                        if (QuotaAllocationUtil.isHaveChild(mapping, true)) { //当前mapping是否有子需求
                            //判断是否合并需求
                            if (QuotaAllocationUtil.checkMergeQtyUpZero(mapping) && qty.compareTo(mapping.getBeforeMergedQty()) >= 0) {
                                qty = qty.subtract(mapping.getBeforeMergedQty());
                                DataBalanceTable.RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(mapping.getBeforeMergedQty());
                                QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(newnxMapping, supplier, poId, poNum, false, leadDay);
                                ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                                mapping.setBeforeMergedQty(BigDecimal.ZERO);
                                QuotaAllocationUtil.setSupplierChildMappings(ctx, mapping, qty, supplier, poId, poNum, leadDay);
                            } else {
                                // The supplier's share is carved out of the merged quantity and
                                // queued as a detail-only clone, created with flag true.
                                mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(qty));
                                DataBalanceTable.RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(qty);
                                QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(newnxMapping, supplier, poId, poNum, true, leadDay);
                                ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                            }
                        } else if (QuotaAllocationUtil.isHaveChild(mapping, false)) { //当前mapping非合并需求
                            //先处理设置子需求，同时产生对应的子需求
                            QuotaAllocationUtil.setSupplierChildMappings(ctx, mapping, qty, supplier, poId, poNum, leadDay);
                        } else { //当前是拆分需求
                            // Split requirement: mapping keeps the uncovered rest, and the
                            // supplier's share is queued as a clone.
                            mapping.setBeforeMergedQty(rQty);
                            DataBalanceTable.RSMapping splitMapping = mapping.clone();
                            splitMapping.setrQty(qty);
                            QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(splitMapping, supplier, poId, poNum, true, leadDay);
                            ctx.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
                        }
                    }

                    // Stamped for every entry whichever branch ran, so each created order carries
                    // its supplier, id and number.
                    QuotaAllocationUtil.setSupplierRSMapping(list.get(idx), supplier, poId, poNum, leadDay);
                    idx++;
                }
            }
        } else { //无供应商供货
            // Reached when batch policy is on and the first getSupplierRatio call returned no
            // supplier.
            exeBatchByPolicy(batchpolicy, mapping, cache);
        }
    }

    /**
     * Policy codes A and C go to splitOrdersByDirectLotPolicy, B to splitOrdersByFixedLotPolicy,
     * and any other code does nothing. Uses the ctx field, not a parameter.
     */
    private void exeBatchByPolicy(String batchpolicy, DataBalanceTable.RSMapping mapping, Map<Integer, Boolean> cache) {
        if ("A".equals(batchpolicy) || "C".equals(batchpolicy)) {
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByDirectLotPolicy", "splitOrdersByDirectLotPolicy")) {
                MRPUtil.splitOrdersByDirectLotPolicy(ctx, mapping, cache);
            }
        } else if ("B".equals(batchpolicy)) {
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByFixedLotPolicy", "splitOrdersByFixedLotPolicy")) {
                MRPUtil.splitOrdersByFixedLotPolicy(ctx, mapping, cache);
            }
        }
    }

    /**
     * Each group's list must be non-empty: its period is read from the first mapping's require,
     * and 0 is used when the value is missing.
     */
    protected void executeCyclePurQuotaAllocation(Map<Long, List<DataBalanceTable.RSMapping>> specialMappings,
                                                  Map<Long, List<DataBalanceTable.RSMapping>> dynamicMappings,
                                                  Map<Long, List<DataBalanceTable.RSMapping>> fixedMappings,
                                                  List<DataBalanceTable.RSMapping> purQuotaRich) {
        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> specialentry : specialMappings.entrySet()) {
            List<DataBalanceTable.RSMapping> specialList = specialentry.getValue();
            RequireRowData require = specialList.get(0).getRequire();
            long specialperiod = MRPUtil.convert(require.getValue(DefaultField.RequireField.SPECIFIEDPERIOD.getName()), 0L);
            dealPurQuotaSpecialCycles(ctx, specialList, specialperiod, purQuotaRich);
        }

        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> dynamicentry : dynamicMappings.entrySet()) {
            List<DataBalanceTable.RSMapping> dynamicList = dynamicentry.getValue();
            RequireRowData require = dynamicList.get(0).getRequire();
            int dynamicperiod = MRPUtil.convert(require.getValue(DefaultField.RequireField.DYNAMICCYCLE.getName()), 0);
            dealPurQuotaDynamicCycles(ctx, dynamicList, dynamicperiod, purQuotaRich);
        }

        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> fixedEntry : fixedMappings.entrySet()) {
            List<DataBalanceTable.RSMapping> fixedList = fixedEntry.getValue();
            RequireRowData require = fixedList.get(0).getRequire();
            int fixedperiod = MRPUtil.convert(require.getValue(DefaultField.RequireField.FIXEDPERIOD.getName()), 0);
            dealPurQuotaFixedCycles(ctx, fixedList, fixedperiod, purQuotaRich);
        }
    }

    protected void dealPurQuotaSpecialCycles(IMRPEnvProvider ctx, List<DataBalanceTable.RSMapping> mappings, long specialperiod, List<DataBalanceTable.RSMapping> purQuotaRich) {
        // Sorting lets the cycles be walked forward once over all mappings.
        MRPUtil.sortRsMappingsByRequireDate(mappings);
        Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
        // Example: cycles days 1–10 (merge day 1) and 11–20 (merge day 11). A demand on day 15
        // merges on day 11; one on day 25 stays on day 25.
        List<MergeCycleVo> cycleList = MRPUtil.getMergeCycleVos(ctx, specialperiod);
        Iterator<MergeCycleVo> cycleIts = cycleList.iterator();
        // A TreeMap, so merged groups are allocated in ascending key order.
        Map<Long, List<DataBalanceTable.RSMapping>> rsMappingMap = new TreeMap<>();
        MergeCycleVo cycleVo = null;
        if (!cycleList.isEmpty()) {
            cycleVo = cycleIts.next();
        }
        for (DataBalanceTable.RSMapping nxmapping : mappings) {
            // The pre-merge quantity starts at the mapping's own quantity, which allocation later
            // uses to split merged orders.
            if (nxmapping.getBeforeMergedQty() == null) {
                nxmapping.setBeforeMergedQty(nxmapping.getrQty());
            }
            // The origin demand date must be stored as a Long of epoch milliseconds, or this cast
            // fails.
            Date nxDate = new Date((Long) nxmapping.getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
            boolean isMerge = true;
            // Moves to later cycles until one ends on or after the demand date. Past the last
            // cycle the mapping merges on its own date.
            while (cycleVo != null && nxDate.compareTo(cycleVo.getEndDate()) > 0) {
                if (!cycleIts.hasNext()) {
                    QuotaAllocationUtil.mergeCycleRsMapping(ctx, nxDate, rsMappingMap, nxmapping, cache);
                    isMerge = false;
                    break;
                }
                cycleVo = cycleIts.next();
            }
            if (isMerge) {
                // No cycle, or the date falls before the current cycle starts: the mapping merges
                // on its own date.
                if (cycleVo == null || nxDate.compareTo(cycleVo.getStartDate()) < 0 || nxDate.compareTo(cycleVo.getEndDate()) > 0) {
                    QuotaAllocationUtil.mergeCycleRsMapping(ctx, nxDate, rsMappingMap, nxmapping, cache);
                } else {
                    QuotaAllocationUtil.mergeCycleRsMapping(ctx, cycleVo.getMergeDate(), rsMappingMap, nxmapping, cache);
                }
            }
        }
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isbatchpolicy = planModel.getPlanDataByParam("isbatchpolicy", true);
        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
            for (DataBalanceTable.RSMapping rsMapping : rsMappingListEntry.getValue()) {
                RequireRowData require = rsMapping.getRequire();
                Map<Long, BigDecimal> supplierRatio = null;
                Map<Long, Integer> leadDayMap = new HashMap<>(16);
                // With batch policy on, the ratio is computed here and rQty is stored, so
                // allocation takes the given-ratio path. Otherwise the null ratio lets allocation
                // compute both itself.
                if (isbatchpolicy) {
                    BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, rsMapping, purQuotaRich, cache);
                    supplierRatio = this.getSupplierRatio(require, rQty, leadDayMap);
                    rsMapping.setrQty(rQty);
                }
                executePurQuotaAllocation(ctx, rsMapping, purQuotaRich, cache, supplierRatio, leadDayMap);
            }
        }
    }

	/*
	 * Groups MRP require-supply mappings into planning cycles and then allocates purchase quotas
	 * within each cycle. Mappings are bucketed by material plan and by period type (fixed, dynamic or
	 * specified), and each bucket goes to the matching MRPUtil cycle routine; the purchase-quota
	 * variants merge mappings into cycles themselves. Those variants then walk the merged groups in
	 * ascending key order. When the batch policy is on, each group's quantity is recomputed from the
	 * quota supply before allocation. Within one call, every step shares a single cache of match
	 * results.
	 */

    protected void dealPurQuotaDynamicCycles(IMRPEnvProvider ctx, List<DataBalanceTable.RSMapping> mappings,
                                             int dynamicperiod, List<DataBalanceTable.RSMapping> purQuotaRich) {
        // Sorting first means each mapping can only join a cycle opened by an earlier one, and
        // rsMappingMap keys are later walked in ascending order.
        MRPUtil.sortRsMappingsByRequireDate(mappings);
        // Holds match results for requireMatch, richMappingSupply and executePurQuotaAllocation
        // across the whole call.
        Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
        Map<Long, List<DataBalanceTable.RSMapping>> rsMappingMap = new TreeMap<>();
        List<DynamicCycleVo> dynamicCycleVos = new ArrayList<>(dynamicperiod);
        // 合并
        for (DataBalanceTable.RSMapping nxMapping : mappings) {
            // The pre-merge quantity is recorded only once, so a repeated call keeps the first
            // value.
            if (nxMapping.getBeforeMergedQty() == null)
                nxMapping.setBeforeMergedQty(nxMapping.getrQty());
            Date nxDate = new Date((Long) nxMapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));

            // The first mapping always opens a cycle without any matching.
            if (dynamicCycleVos.isEmpty()) {
                QuotaAllocationUtil.addNewDynamicVo(nxDate, rsMappingMap, dynamicCycleVos, nxMapping);
                continue;
            }
            // 检查未达到最大周期需求
            boolean isMatch = false;
            for (DynamicCycleVo dynamicCycleVo : dynamicCycleVos) {
                DataBalanceTable.RSMapping dsMapping = dynamicCycleVo.getRsMapping();
                Date mergeDate = new Date((Long) dsMapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
                // A cycle is skipped only when its count has reached dynamicperiod and its head
                // date differs from this mapping's date. For example, with dynamicperiod 2 and a
                // count of 2, a same-date mapping can still join, but a later date starts or finds
                // another cycle.
                if (!((dynamicCycleVo.getCount() >= dynamicperiod) && mergeDate.compareTo(nxDate) != 0)) {
                    if (QuotaAllocationUtil.requireMatch(ctx, dsMapping, nxMapping, cache)) {
                        // Only a new date uses up a slot in the cycle. Same-date mappings join
                        // without raising the count.
                        if (mergeDate.compareTo(nxDate) != 0)
                            dynamicCycleVo.setCount(dynamicCycleVo.getCount() + 1);
                        // Moves the mapping's working DATE onto the cycle head's origin date. The
                        // origin demand date is left unchanged, so later comparisons still use the
                        // true date.
                        nxMapping.getRequire().update(RequireField.DATE.getName(), mergeDate.getTime());
                        isMatch = true;
                        break;
                    }
                }
            }
            // No open, matching cycle accepted the mapping, so it heads a new one.
            if (!isMatch) {
                QuotaAllocationUtil.addNewDynamicVo(nxDate, rsMappingMap, dynamicCycleVos, nxMapping);
            }
        }

        // 采购配额定流批
        PlanModel planModel = ctx.getService(PlanModel.class);
        // Batch policy defaults to true when the plan has no value for it.
        boolean isbatchpolicy = planModel.getPlanDataByParam("isbatchpolicy", true);
        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
            for (DataBalanceTable.RSMapping rsMapping : rsMappingListEntry.getValue()) {
                Map<Long, BigDecimal> supplierRatio = null;
                // A fresh map for each mapping, handed both to getSupplierRatio and to
                // executePurQuotaAllocation.
                Map<Long, Integer> leadDayMap = new HashMap<>(16);
                if (isbatchpolicy) {
                    // 配额可供量按批量
                    BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, rsMapping, purQuotaRich, cache);
                    // When the batch policy is off, supplierRatio stays null and the allocation
                    // receives it as null.
                    supplierRatio = getSupplierRatio(rsMapping.getRequire(), rQty, leadDayMap);
                    // Overwrites the mapping quantity with the quota-based supply; the original is
                    // kept in beforeMergedQty.
                    rsMapping.setrQty(rQty);
                }
                executePurQuotaAllocation(ctx, rsMapping, purQuotaRich, cache, supplierRatio, leadDayMap);
            }
        }
    }

    protected void dealPurQuotaFixedCycles(IMRPEnvProvider ctx, List<DataBalanceTable.RSMapping> mappings,
                                           int fixedperiod, List<DataBalanceTable.RSMapping> purQuotaRich) {
        MRPUtil.sortRsMappingsByRequireDate(mappings);
        Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
        Map<Long, List<DataBalanceTable.RSMapping>> rsMappingMap = new TreeMap<>();
        // The window start is set only from the first mapping and afterwards only moves forward in
        // steps of fixedperiod.
        Date startdate = null;
        Date nxdate = null;
        Date endDate = null;
        for (DataBalanceTable.RSMapping nxmapping : mappings) {
            if (nxmapping.getBeforeMergedQty() == null)
                nxmapping.setBeforeMergedQty(nxmapping.getrQty());
            if (startdate == null) {
                startdate = new Date((Long) nxmapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
            }
            nxdate = new Date((Long) nxmapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
            // For example, with fixedperiod 7, a start on day 1 and a mapping on day 16: the end
            // is day 8. The loop moves the window to days 8–15 and then 15–22, so the mapping
            // merges under day 15.
            endDate = MRPUtil.addDays(startdate, fixedperiod);
            while (nxdate.compareTo(endDate) >= 0) {
                startdate = MRPUtil.addDays(startdate, fixedperiod);
                endDate = MRPUtil.addDays(startdate, fixedperiod);
            }
            // After the loop nxdate is always before endDate, so only the start bound can fail
            // here. That happens when a mapping's origin date lies before the current window. Such
            // a mapping is merged under its own date instead.
            if (nxdate.compareTo(startdate) >= 0 && nxdate.compareTo(endDate) <= 0) {
                QuotaAllocationUtil.mergeCycleRsMapping(ctx, startdate, rsMappingMap, nxmapping, cache);
            } else {
                QuotaAllocationUtil.mergeCycleRsMapping(ctx, nxdate, rsMappingMap, nxmapping, cache);
            }
        }
        // 周期流批
        PlanModel planModel = ctx.getService(PlanModel.class);
        // Same batch-policy default and per-mapping allocation flow as in the dynamic-cycle
        // variant.
        boolean isbatchpolicy = planModel.getPlanDataByParam("isbatchpolicy", true);
        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
            for (DataBalanceTable.RSMapping rsMapping : rsMappingListEntry.getValue()) {
                Map<Long, BigDecimal> supplierRatio = null;
                Map<Long, Integer> leadDayMap = new HashMap<>(16);
                if (isbatchpolicy) {
                    //配额可供量按批量流批
                    BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, rsMapping, purQuotaRich, cache);
                    supplierRatio = getSupplierRatio(rsMapping.getRequire(), rQty, leadDayMap);
                    rsMapping.setrQty(rQty);
                }
                executePurQuotaAllocation(ctx, rsMapping, purQuotaRich, cache, supplierRatio, leadDayMap);
            }
        }
    }

    /**
     * 初始化周期需求匹配
     */
    private void initCycleMappings(Map<Long, List<DataBalanceTable.RSMapping>> specialMappings, Map<Long,
            List<DataBalanceTable.RSMapping>> dynamicMappings, Map<Long, List<DataBalanceTable.RSMapping>> fixedMappings, DataBalanceTable.RSMapping mapping) {
        RequireRowData require = mapping.getRequire();
        // Missing period values convert to 0, which counts as "no such period".
        Integer fixedperiod = MRPUtil.convert(require.getValue(RequireField.FIXEDPERIOD.getName()), 0);
        Integer dynamicperiod = MRPUtil.convert(require.getValue(RequireField.DYNAMICCYCLE.getName()), 0);
        Long specialperiod = MRPUtil.convert(require.getValue(RequireField.SPECIFIEDPERIOD.getName()), 0L);
        Long materialPlanId = MRPUtil.convert(require.getValue(RequireField.__MATERIALPLAN__.getName()), 0L);
        // Mappings without a positive material plan id are not bucketed.
        if (materialPlanId != null && materialPlanId > 0) {
            // Only the first positive period is used, in the order fixed, dynamic, specified. A
            // mapping with none of them is not added to any bucket.
            if (fixedperiod > 0) {
                /* 固定周期 */
                addRSMapping(fixedMappings, materialPlanId, mapping);
            } else if (dynamicperiod > 0) {
                /* 动态周期 */
                addRSMapping(dynamicMappings, materialPlanId, mapping);
            } else if (specialperiod > 0) {
                /* 特定周期 */
                addRSMapping(specialMappings, materialPlanId, mapping);
            }
        }
    }

    /**
     * 需求周期匹配
     */
    private void executeCycleBatch(Map<Long, List<DataBalanceTable.RSMapping>> specialMappings,
                                   Map<Long, List<DataBalanceTable.RSMapping>> dynamicMappings, Map<Long,
            List<DataBalanceTable.RSMapping>> fixedMappings) {

        // Buckets run in the order specified, dynamic, fixed, and all of them use the shared ctx
        // field.
        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> specialentry : specialMappings.entrySet()) {
            List<DataBalanceTable.RSMapping> specialList = specialentry.getValue();
            // Buckets are created with at least one mapping, so get(0) has an element. The first
            // mapping's period applies to the whole bucket.
            RequireRowData require = specialList.get(0).getRequire();
            // A missing period becomes 0 before it is passed on.
            long specialperiod = require.getLong(RequireField.SPECIFIEDPERIOD.getName()) == null ? 0 : require
                    .getLong(RequireField.SPECIFIEDPERIOD.getName());
            MRPUtil.dealSpecialCycles(ctx, specialList, specialperiod);
        }
        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> dynamicentry : dynamicMappings.entrySet()) {
            List<DataBalanceTable.RSMapping> dynamicList = dynamicentry.getValue();
            RequireRowData require = dynamicList.get(0).getRequire();
            Integer dynamicperiod = require.getInteger(RequireField.DYNAMICCYCLE.getName()) == null ? 0 : require
                    .getInteger(RequireField.DYNAMICCYCLE.getName());
            MRPUtil.dealDynamicCycles(ctx, dynamicList, dynamicperiod);
        }

        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> fixedEntry : fixedMappings.entrySet()) {
            List<DataBalanceTable.RSMapping> fixedList = fixedEntry.getValue();
            RequireRowData require = fixedList.get(0).getRequire();
            Integer fixedperiod = require.getInteger(RequireField.FIXEDPERIOD.getName()) == null ? 0 : require
                    .getInteger(RequireField.FIXEDPERIOD.getName());
            // 固定周期、物料计划流批耗时点
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executeCycleBatch-dealFixedCycles",
                    "executeCycleBatch-dealFixedCycles")) {
                MRPUtil.dealFixedCycles(ctx, fixedList, fixedperiod);
            }
        }
    }

    /**
     * Appends the mapping to its material plan's list, creating the list on first use, so each
     * list keeps the order in which mappings were added.
     */
    private void addRSMapping(Map<Long, List<DataBalanceTable.RSMapping>> map, long materialPlanId, DataBalanceTable.RSMapping mapping) {
        if (map.get(materialPlanId) == null) {
            List<DataBalanceTable.RSMapping> mappingList = new LinkedList<>();
            mappingList.add(mapping);
            map.put(materialPlanId, mappingList);
        } else {
            List<DataBalanceTable.RSMapping> mappingList = map.get(materialPlanId);
            mappingList.add(mapping);
        }

    }

	protected void saveDatas()
	{
		// 性能统计，开始时间
		long saveStart = System.currentTimeMillis();

		final Date saveExecStartDate = new Date();

		IntellExceBizMetricsRecord saveMetrics = new IntellExceBizMetricsRecord();

		RunLogModel saveRunLog = ctx.getService(RunLogModel.class);

		saveMetrics.setNumber(saveRunLog.getNumber() + "_data_balance_save");

		saveMetrics.setEntity(this.materialId);

		saveMetrics.recordStartTime();

		long batchPolicyTime = 0;
		long invPlanTime = 0;
		long dependentCalcTime = 0;
		long planOrderTime = 0;
		long cachePOTime = 0;
		long rsMappingTime = 0;
		long cancelSupplyTime = 0;
		long cacheDetailTime = 0;
		long refreshDependentTime = 0;
		long start = System.currentTimeMillis();

		// ============================= 其他操作
		// 设置多线程之间缓存数据，存储需求未处理的起始index
		MultiThreadCacheManager.setCacheData(MultiThreadCacheKey.KEY_MAPPING_START_IDX, 0);

		// 清空需求数据
		requireTbl.clear();
		boolean isEnableRequireZip = (boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_REQUIRE_COMPRESS_STORAGE);
		if(isEnableRequireZip) {
			for (DataBalanceTable.RSMapping rsMapping : ctx.calcBalanceDetails().getUnVisitedMappings()) {
				RequireRowData requireRowData = rsMapping.getRequire();
				requireRowData.clearRealSrcIdx();
			}
		}

		// ============================= 1.批量分配
		start = System.currentTimeMillis();
		try (TraceSpan batchSpan = Tracer.create("MRPDataBalanceResolver.executeBatchpolicy", "executeBatchpolicy")) {
			executeBatchpolicy();
		}
		batchPolicyTime = System.currentTimeMillis() - start;
		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)) || batchPolicyTime > 10000) {
			logger.warn(String.format(
					"ctxid: %s, mrprunner-executeBatchpolicy llc: %s, mid: %s, timecost: %s(ms), rCnt: %s, sCnt: %s, RSMappingSize: %s",
					ctx.getMRPContextId(), llc, materialId, batchPolicyTime, requireCount, supplyCount, ctx.calcBalanceDetails().getUnVisitedSize()));
		}

		// ============================= 库存计划
		start = System.currentTimeMillis();
		try (TraceSpan inventorySpan = Tracer.create("MRPDataBalanceResolver.executeInventoryPlan", "executeInventoryPlan")) {
			executeInventoryPlan();
		}
		invPlanTime = System.currentTimeMillis() - start;

		// 设置多线程之间缓存数据，存储需求未处理的结束index
		MultiThreadCacheManager.setCacheData(MultiThreadCacheKey.KEY_MAPPING_END_IDX,
				ctx.calcBalanceDetails().getUnVisitedMappings().size());

		// ============================= 生成独立需求
		start = System.currentTimeMillis();
		try (TraceSpan dependentSpan = Tracer.create("MRPDataBalanceResolver.executeDependentCalcStep", "executeDependentCalcStep")) {
			executeDependentCalcStep();
		}
		dependentCount = requireTbl.size();
		dependentCalcTime = System.currentTimeMillis() - start;
		if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
			logger.warn(String.format(
					"ctxid: %s, mrprunner-executeDependentCalcStep llc: %s, mid: %s, timecost: %s(ms)",
					ctx.getMRPContextId(), llc, materialId, dependentCalcTime));
		}

		// ============================= 替代计划
		start = System.currentTimeMillis();
		if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
			logger.warn(String.format(
					"ctxid: %s, mrprunner-MRPReplaceStep llc: %s, mid: %s, timecost: %s(ms)",
					ctx.getMRPContextId(), llc, materialId,System.currentTimeMillis() - start));
		}

		// ==================================2.同步计划订单
		start = System.currentTimeMillis();
		try (TraceSpan planOrderSpan = Tracer.create("MRPDataBalanceResolver.executePlanOrderStep", "executePlanOrderStep")) {
			executePlanOrderStep();
		}
		planOrderTime = System.currentTimeMillis() - start;
		if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
			logger.warn(String.format(
					"ctxid: %s, mrprunner-executePlanOrderStep llc: %s, mid: %s, timecost: %s(ms)",
					ctx.getMRPContextId(), llc, materialId, planOrderTime));
		}

		start = System.currentTimeMillis();
		if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
			logger.warn(String.format(
					"ctxid: %s, mrprunner-pocount llc: %s, mid: %s, count: %s",
					ctx.getMRPContextId(), llc, materialId,this.result.getDataAmount()));
		}
		cachePOTime = System.currentTimeMillis() - start;
		if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
			logger.warn(String.format(
					"ctxid: %s, mrprunner-cachePO llc: %s, mid: %s, timecost: %s(ms)",
					ctx.getMRPContextId(), llc, materialId, cachePOTime));
		}

		// ============================= 保存RS映射数据
		start = System.currentTimeMillis();
		final List<Map<String, Object>> details = new LinkedList<>();
		try (TraceSpan rsMappingSpan = Tracer.create("MRPDataBalanceResolver.saveRSMappings", "saveRSMappings")) {
			saveRSMappings(details);
		}
		rsMappingTime = System.currentTimeMillis() - start;
		if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
			logger.warn(String.format(
					"ctxid: %s, mrprunner-saveRSMappings llc: %s, mid: %s, timecost: %s(ms)",
					ctx.getMRPContextId(), llc, materialId, rsMappingTime));
		}

		// ============================= 取消供给
		start = System.currentTimeMillis();
		List<RowData> cops = cancelSupplys(details);
		cancelSupplyTime = System.currentTimeMillis() - start;
		if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("ctxid: %s, mrprunner-cancelSupplys llc: %s, mid: %s, timecost: %s(ms)",
					ctx.getMRPContextId(), llc, materialId, cancelSupplyTime));
		}

		// ============================= 订单分配结果保存到Redis
		start = System.currentTimeMillis();
		try (TraceSpan putDetailsSpan = Tracer.create("MRPDataBalanceResolver.putMaterialDetails", "putMaterialDetails")) {
			putMaterialDetails(details);
		}
		saveReserveCache();

		this.event.setParam(MultiThreadCacheKey.KEY_DETAILS,
				JSON.toJSONString(new int[] { requireCount, supplyCount, detailCnt, dependentCount },
						SerializerFeature.DisableCircularReferenceDetect));
		cacheDetailTime = System.currentTimeMillis() - start;
		if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("ctxid: %s, mrprunner-cacheDetails llc: %s, mid: %s, timecost: %s(ms)",
					ctx.getMRPContextId(), llc, materialId, cacheDetailTime));
		}
		// ============================= 清理冗余数据
		// 方便GC回收内存数据
		start = System.currentTimeMillis();
		ctx.calcBalanceDetails().clear();
		supplyTbl.clear();

		// ============================= 刷新独立需求
		try (TraceSpan refreshRequiresSpan = Tracer.create("MRPDataBalanceResolver.refreshDependentRequires", "refreshDependentRequires")) {
			refreshDependentRequires();
		}
		// 刷新不需要再分配的供给
		try (TraceSpan refreshCopSpan = Tracer.create("MRPDataBalanceResolver.refreshCopSupplys", "refreshCopSupplys")) {
			refreshCopSupplys(cops);
		}
		refreshDependentTime = System.currentTimeMillis() - start;
		if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("ctxid: %s, mrprunner-refreshDependentRequires llc: %s, mid: %s, timecost: %s(ms)",
					ctx.getMRPContextId(), llc, materialId, refreshDependentTime));
		}

		// ============================= 清理临时数据
		CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
		RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
		if (cacheDatas.isSelectBillPlan()) {
			if (!requireDataModel.getSelectPlanDeleteOrderIds().isEmpty()) {
				MRPCacheManager.getInst().putData(ctx,
						MRPRuntimeConsts.getSelectPlanDeleteOrderIdsKey(ctx.getMRPContextId(), materialId),
						JSON.toJSONString(requireDataModel.getSelectPlanDeleteOrderIds(),
								SerializerFeature.DisableCircularReferenceDetect));
			}
			if (!requireDataModel.getSelectPlanDeleteCollIds().isEmpty()) {
				MRPCacheManager.getInst().putData(ctx,
						MRPRuntimeConsts.getSelectPlanDeleteCollIdsKey(ctx.getMRPContextId(), materialId),
						JSON.toJSONString(requireDataModel.getSelectPlanDeleteCollIds(),
								SerializerFeature.DisableCircularReferenceDetect));
			}
			requireDataModel.getSelectPlanDeleteCollIds().clear();
			requireDataModel.getSelectPlanDeleteOrderIds().clear();
		}
		// 动态BOM替代时清空BOM结构数据
		if (isDynamicBOM) {
			bomTbl.clear();
		}

		boolean isCallBomService = (Boolean) ctx.getCfgValue(EnvCfgItem.CALL_BOM_EXPAND_SERVICE);
		if (isCallBomService) {
			bomTbl.clear();
		}
		// ============================= 日志记录 记录指标数据
		saveMetrics.calQueryTime();
		saveMetrics.setIdcount(String.valueOf(dependentCount+detailCnt));

		final  Map<String,String>  saveLabels = saveMetrics.getLabels();
		saveLabels.put("materialid", materialId);
		saveLabels.put("llc", String.valueOf(llc));
		saveLabels.put("requirecount", String.valueOf(requireCount));
		saveLabels.put("supplycount", String.valueOf(supplyCount));
		saveLabels.put("dependentcount", String.valueOf(dependentCount));
		saveLabels.put("detailcount", String.valueOf(detailCnt));
		saveLabels.put("batchpolicytime", String.valueOf(batchPolicyTime));
		saveLabels.put("invplantime", String.valueOf(invPlanTime));
		saveLabels.put("dependentcalctime", String.valueOf(dependentCalcTime));
		saveLabels.put("planordertime", String.valueOf(planOrderTime));
		saveLabels.put("cachepotime", String.valueOf(cachePOTime));
		saveLabels.put("rsmappingtime", String.valueOf(rsMappingTime));
		saveLabels.put("cancelsupplytime", String.valueOf(cancelSupplyTime));
		saveLabels.put("cachedetailtime", String.valueOf(cacheDetailTime));
		saveLabels.put("refreshdependenttime", String.valueOf(refreshDependentTime));
		saveLabels.put("totaltime", String.valueOf(System.currentTimeMillis()-saveStart));

		IntellExceBizMetricsHelper.bizMetrics("mrp_mrpcalculate",saveExecStartDate,saveLabels);
	}

	protected void saveReserveCache() {
		// 保存预留缓存数据
		final Map<String, List<Map<String, Object>>> cacheData = ctx.getReserveCacheData();
		for (Map.Entry<String, List<Map<String, Object>>> entry : cacheData.entrySet()) {
			MRPCacheManager.getInst().setReserveCache(ctx, entry.getKey(), entry.getValue());
			MRPCacheManager.getInst().putData(ctx,
					MRPRuntimeConsts.getReserveSplitKey(ctx.getMRPContextId(), entry.getKey()),
					String.valueOf(entry.getValue().size()));
		}

		// 保存被删除计划订单到Redis缓存
		for (Map.Entry<String, Set<String>> entry : ctx.getRemovePlanOrders().entrySet()) {
			MRPCacheManager.getInst().putSubData(ctx, "reserve_record_po_removee",
					MRPRuntimeConsts.getMaterialKey4ReserveRemovePo(ctx.getMRPContextId(), entry.getKey()),
					JSON.toJSONString(entry.getValue()));
		}

		// 软预留已经分配的需求记录到缓存中去
		final PlanModel planModel = ctx.getService(PlanModel.class);
		boolean isReserve = planModel.isReserve();
		final String ocpWeakReserve = planModel.getOcpWeakReserve();
		isReserve = isReserve && StringUtils.equalsIgnoreCase(ocpWeakReserve, "1");
		final Map<String, ReserveData> reserveDatas = supplyTbl.getReserveDatas();
		final Map<String, Integer> r2Row = supplyTbl.getR2Row();
		final Map<String, Integer> s2Col = supplyTbl.getS2Col();
		BigDecimal useWeakQty;
		String cacheKey;
		ReserveData reserveData;
		if (isReserve && reserveDatas != null) {
			for (Map.Entry<String, Integer> row : r2Row.entrySet()) {
				for (Map.Entry<String, Integer> col : s2Col.entrySet()) {
					reserveData = reserveDatas.get(row.getValue() + "-" + col.getValue());
					useWeakQty = reserveData == null ? BigDecimal.ZERO
							: reserveData.getOrigWeakReserveQty().subtract(reserveData.getWeakReserveQty());
					if (useWeakQty.compareTo(BigDecimal.ZERO) > 0) {
						cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(ctx.getMRPContextId(),
								String.format("%s\u0001%s", row.getKey(), col.getKey()));
						MRPCacheManager.getInst().putSubData(ctx, "reserve_record", cacheKey,
								useWeakQty.toPlainString());
					}
				}
			}
		}
	}

	protected void executeInventoryPlan()
	{
		Boolean cfgValue = (Boolean) ctx.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
		if (cfgValue)
		{
			MRPInventoryPlanStep step = new MRPInventoryPlanStep(ctx);
			step.execute();
		}
	}

	protected void putMaterialDetails(final List<Map<String, Object>> details)
	{
		final String detailSaveMode = (String) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_MODE);
		// 分片缓存时按批次分割存储，否则按物料分组存储
		if ("BY_SPLIT".equals(detailSaveMode)) {
			final int batch = getDetailSaveBatch();
			if (!details.isEmpty()) {
				MRPCacheManager.getInst().setMaterialDetails2(ctx, this.materialId, details, batch, this.savedBatchCnt++);
			}
			// 直接存主Key对应需求详情的数量
			MRPCacheManager.getInst().putData(ctx,
					MRPRuntimeConsts.getBalanceSplitKey(ctx.getMRPContextId(), this.materialId),
					String.valueOf(detailCnt));
		} else {
			// 先按物料分组，再保存缓存数据
			final Map<String, List<Map<String, Object>>> detailMap = new HashMap<>(1);
			for (final Map<String, Object> detail : details) {
				String material = String.valueOf(detail.get("material"));
				List<Map<String, Object>> ds = detailMap.computeIfAbsent(material, k -> new ArrayList<>(16));
				ds.add(detail);
			}
			for (Map.Entry<String, List<Map<String, Object>>> entry : detailMap.entrySet()) {
				MRPCacheManager.getInst().setMaterialDetails(ctx, entry.getKey(), entry.getValue());
				MRPCacheManager.getInst().putData(ctx,
						MRPRuntimeConsts.getBalanceSplitKey(ctx.getMRPContextId(), entry.getKey()),
						String.valueOf(entry.getValue().size()));
			}
		}
	}

	protected void executeSafeInvRequireAdvanceStep()
	{
		MRPMSafeInvResolveStep step = new MRPMSafeInvResolveStep(ctx);
		step.execute();
	}

	protected void executeDependentCalcStep() {
		mrpmDependentReqStep.execute();
	}

	protected MRPMDependentReqStep getDependentReqStep() {
		return new MRPMDependentReqStep(ctx);
	}

	/**
	 * 步骤：数据平衡
	 **/
	protected MRPDataBalanceResult executeBalanceStep() {
		return (MRPDataBalanceResult)new MRPMDataBalanceStep(ctx, true).execute();
	}

	/**
	 * 步骤：计划单生成
	 **/
	protected PlanOrderCreateResult executePlanOrderStep() {
		result = (PlanOrderCreateResult)new MRPMCreatePlanOrder(ctx).execute();
		return result;
	}

	protected Long getSupplyKey(RowData supply) {

		Long bill_id = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), 0L);
		Long billentry_id = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), 0L);
		return billentry_id > 0L ? billentry_id : bill_id;

	}

	protected void saveRSMappings(List<Map<String, Object>> details) {
		CacheDatas cacheDatas = ctx.getService(CacheDatas.class);

		RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
		boolean isSelectBillPlan = cacheDatas.isSelectBillPlan();
		boolean mergeDetailData = (Boolean)ctx.getCfgValue(EnvCfgItem.MERGE_DETAIL_DATA);
		boolean clearByStrategy = (Boolean)ctx.getCfgValue(EnvCfgItem.CLEAN_TRACK_BY_MANU_STRATEGY);
		for (DataBalanceTable.RSMapping mapping : ctx.calcBalanceDetails().getMappings()) {
			if (!mapping.isCalDetail()) {
				continue;
			}
			RequireRowData require = mapping.getRequire();
			List<RowData> supplyList = mapping.getSupplys();
			if (mergeDetailData) {
				supplyList = mergeSupply(supplyList);
			}
			boolean isInvLevel = MRPUtil.convert(require.getValue(DefaultField.RequireField.__INVLEVEL_REQUIRE__.getName()), Boolean.FALSE);
			boolean is_inv_water_level =
				MRPUtil.convert(require.getValue(DefaultField.RequireField.IS_INV_WATER_LEVEL.getName()), Boolean.FALSE);
			if (isInvLevel) {
				InvPlanUtil.updateInvRequireFields(ctx, require,
					require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()),
					require.getValue(DefaultField.RequireField.MATERIAL.getName()));
			}
			// 物料属性，需求供应策略为库存时按库存件处理
			int mAttr = (int)MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
				MaterialAttribute.OTHER.getValue());
			if (BillSupplyStrategy.INVENTORY.getValue()
				.equals(require.getString(DefaultField.RequireField.DEMAND_SUPPLY_STRATEGY.getName()))) {
				mAttr = MaterialAttribute.STORAGEPART.getValue();
			}
			boolean isNoPlanOrder =
				MRPUtil.noPlanOrderException(MRPUtil.convert(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), ""));
			isNoPlanOrder = mapping.getrQty() != null && mapping.getrQty().compareTo(BigDecimal.ZERO) > 0 && isNoPlanOrder;
			if (mapping.getPoList() != null && !isNoPlanOrder) {
				BigDecimal virtualQty = mapping.getVirtualQty();
				for (SimplePlanOrder spo : mapping.getPoList()) {
					HashMap<String, Object> entry = new HashMap<>();
					// 计划单数量为空时取映射上的需求数量
					BigDecimal rQty = spo.getQty() == null ? mapping.getrQty() : spo.getQty();
					String exceptionMsg = spo.getExceptionMsg();
					String exceptionNumber = spo.getExceptionNumber();
					// 记录物料属性
					entry.put("materialattr", mAttr);
					entry.put("material", require.getValue(DefaultField.RequireField.MATERIAL.getName()));
					entry.put("configuredcode", require.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()));
					entry.put("tracknumber", require.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
					Object supplyAuxpty = require.getLong(DefaultField.RequireField.SUPPLY_MATERIALFLEXPROPS.getName());
					supplyAuxpty = supplyAuxpty == null ? spo.getAuxProperty() : supplyAuxpty;
					if (supplyAuxpty != null) {
						entry.put("supplyauxpty", supplyAuxpty);
					}
					if (isInvLevel || is_inv_water_level) {
						exceptionMsg = MRPUtil.appendExceptionMsg(exceptionMsg,
							ResManager.loadKDString("库存水位占用。", "MRPDataBalanceResolver_2", "mmc-mrp-mservice-calcnode", new Object[0]));
						exceptionNumber = MRPUtil.appendExceptionNumber(exceptionNumber, "98");
					}
					// 计划单号
					String poNum = getPoNum(spo, mAttr);
					String key = String.format("%s\u0001%s", requireDataModel.getOutputType(), poNum);
					if (ctx.getPoNum2InvRequireQty().get(key) != null && isInvLevel) {
						require.update(DefaultField.RequireField.__INV_PO_QTY__.getName(), ctx.getPoNum2InvRequireQty().get(key));
					}
					rQty = DataBalanceUtil.getDetailQty(rQty, virtualQty, require);
					if (BigDecimal.ZERO.compareTo(rQty) >= 0) {
						continue;
					}
					Long supplyDate = spo.getSupplyDate();
					if (supplyDate == null && require.getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName()) != null) {
						supplyDate = MRPUtil.convert(require.getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName()), 0L);
					}
					Long date = supplyDate == null ? (Long)require.getValue(DefaultField.RequireField.DATE.getName()) : supplyDate;
					String bt = ctx.getRelatedSupplyBillType(mAttr);
					entry.put("supplybilltype", bt == null ? ResManager.loadKDString("新建计划订单", "MRPDataBalanceResolver_3", "mmc-mrp-mservice-calcnode", new Object[0]) : bt);
					entry.put("supplybillno", poNum);
					entry.put("supplydate", date);
					if (!mapping.isClearRequire()) {
						putRequireDetail(ctx, entry, require, mapping.isExceptionData(), llc);
						entry.put("demandqty", rQty);
						// 需要预留时
						if (MRPUtil.isNeedReserve(ctx, require)) {
							// 需移除的计划单记入移除集合，否则记录预留数据
							if (isRemovePO(ctx, String.valueOf((Object)require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName())))) {
								String billKey = String.format("%s-%s", outputType, spo.getId());
								Set<String> removePo = ctx.getRemovePlanOrders()
									.computeIfAbsent(String.valueOf((Object)require.getValue(DefaultField.RequireField.MATERIAL.getName())), k -> new HashSet<>(16));
								removePo.add(billKey);
							} else {
								spo.setNumber(poNum);
								spo.setSupplyDate(date);
								spo.setQty(rQty);
								addReserveCacheData(ctx, spo, require, outputType);
							}
						}
					} else {
						// 记录最顶需求日期
						entry.put("top_require_date", require.getValue(DefaultField.RequireField.TOP_REQUIRE_DATE.getName()));
					}
					// 更新明细上的BOM
					updateDetailBomId(poNum, entry);
					entry.put("supmaterial", require.getValue(DefaultField.RequireField.MATERIAL.getName()));
					entry.put("supplybillf7", outputType);
					entry.put("supplyqty", rQty);
					entry.put("originsupplyqty", rQty);
					entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());
					entry.put("supplybillentryseq", 0);
					entry.put("supplyorg", spo.getProductOrgUnit());
					entry.put("supplybillid", spo.getId());
					entry.put("sexpmsg", exceptionMsg);
					entry.put("sexpnumber", exceptionNumber);
					entry.put("supplyoperator", require.getValue(DefaultField.RequireField.REQUIREOPERAOTR.getName()));
					entry.put("supplantag", setPlanTag(ctx, require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName())));
					if (spo.getAdjustFlag() != null) {
						entry.put("adjustqty", spo.getQty());
						entry.put("adjustdate", spo.getAdjustDate());
						entry.put("adjustsuggest", BillAdjustStrategy.parseInt(spo.getAdjustFlag()).getAlias());
						entry.put("supplydate", spo.getAdjustDate());
					}
					entry.put("eventid", event.getEventId());
					entry.put("resolverip", AbstractMRPRunner.getIP());
					Long supply_tracknumber = require.getLong(DefaultField.RequireField.SUPPLY_TRACKNUMBER.getName());
					Object isTrackMatch = require.getValue(DefaultField.RequireField.IS_TRACK_MATCH.getName());
					if (!clearByStrategy || MRPUtil.convert(isTrackMatch, Boolean.FALSE)) {
						entry.put("suptracknumber", supply_tracknumber != null ? supply_tracknumber : spo.getTrackNumber());
					}
					Long supply_wbs = require.getLong(DefaultField.RequireField.SUPPLY_WBS.getName());
					Object isWbsMatch = require.getValue(DefaultField.RequireField.IS_WBS_MATCH.getName());
					if (!clearByStrategy || MRPUtil.convert(isWbsMatch, Boolean.FALSE)) {
						entry.put("supplywbs", supply_wbs != null ? supply_wbs : spo.getWbs());
					}
					if (!clearByStrategy || MRPUtil.convert(require.getValue(DefaultField.RequireField.IS_PROJECT_MATCH.getName()), Boolean.FALSE)) {
						entry.put("supplyproject", spo.getProject());
					}
					entry.put("supplysupplier", spo.getSupplier());
					entry.put("supplyplanscope", spo.getPlanScope());
					// 如果未填写是否汇总则默认给否。
					if (!entry.containsKey("ismerge")) {
						entry.put("ismerge", 0);
					}
					addDetails(details, entry);
				}
			}
			if (supplyList != null) {
				BigDecimal rQty = MRPUtil.convert(require.getValue(DefaultField.RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
				for (RowData supply : supplyList) {
					HashMap<String, Object> entry = new HashMap<>();
					entry.put("materialattr", mAttr);
					String key =
						String.valueOf((Object)supply.getValue(DefaultField.SupplyField.MATERIAL.getName())) + '\u0001' + String.valueOf((Object)supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
					midAndOrg2mAttr.putIfAbsent(key, mAttr);
					if (ctx.getCustomParams("simulationbillid") != null) {
						calcOrderDate(require, supply);
					}
					if (isInvLevel || is_inv_water_level) {
						markInvLevelRequireOccupySupply(supply);
					}
					boolean isNewCreateBill = InvPlanUtil.isNewCreateSupplyBill(ctx, supply);
					BigDecimal sQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
					if (rQty.compareTo(sQty) >= 0) {
						rQty = rQty.subtract(sQty);
					} else {
						sQty = rQty;
					}
					// 库存水位需求按单据记录的需求数量取供给数量
					String invBillKey = String.format("%s\u0001%s", supply.getString(DefaultField.SupplyField.BILL_ENTITY.getName()),
						supply.getString(DefaultField.SupplyField.BILLNUMBER.getName()));
					if (isInvLevel && ctx.getPoNum2InvRequireQty().get(invBillKey) != null) {
						sQty = ctx.getPoNum2InvRequireQty().get(invBillKey);
						supply.update(DefaultField.SupplyField.QTY.getName(), sQty);
						// 数量不大于0时不记明细
						if (sQty.compareTo(BigDecimal.ZERO) <= 0) {
							continue;
						}
					}
					// 库存水位的需求（非新建单据）需求数量使用0,不用重复计算
					if (((!isInvLevel && !is_inv_water_level) || isNewCreateBill)) {
						putRequireDetail(ctx, entry, require, mapping.isExceptionData(), llc);
						entry.put("demandqty", sQty);
					} else {
						entry.put("demandqty", BigDecimal.ZERO);
					}
					if (sQty.compareTo(BigDecimal.ZERO) == 0 && "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)) ) {
						logger.warn(String.format("mrprunner-save-detail-require: %s", require));
						logger.warn(String.format("mrprunner-save-detail-supply: %s", supply));
					}
					// 填充bomid
					if (isNewCreateBill) {
						updateDetailBomId(supply.getString(DefaultField.SupplyField.BILLNUMBER.getName()), entry);
					}
					entry.put("material", require.getValue(DefaultField.RequireField.MATERIAL.getName()));
					putSupplyDetail(ctx, entry, supply, llc);
					registDataAdjustInfo(supply, entry);
					entry.put("eventid", event.getEventId());
					entry.put("resolverip", AbstractMRPRunner.getIP());
					// 如果未填写是否汇总则默认给否。
					if (!entry.containsKey("ismerge")) {
						entry.put("ismerge", 0);
					}
					addDetails(details, entry);
					isSpecialMatAdjust(entry, require, supply);
					if (isSelectBillPlan) {
						Map<Long, BigDecimal> billIdQtys = mid2billIdQtys
							.computeIfAbsent(String.valueOf((Object)supply.getValue(DefaultField.SupplyField.MATERIAL.getName())), k -> new HashMap<>(16));

						Long supplyKey = getSupplyKey(supply);
						BigDecimal qty = billIdQtys.getOrDefault(supplyKey, BigDecimal.ZERO);
						qty = qty.add(MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO));
						billIdQtys.put(supplyKey, qty);
					}
				}
			}
			// 既无计划订单也无供给，或为无计划订单异常时，单独记录需求明细
			boolean isExceptionRequire = (mapping.getPoList() == null || mapping.getPoList().isEmpty())
				&& (supplyList == null || supplyList.isEmpty());
			if (isExceptionRequire || isNoPlanOrder) {
				HashMap<String, Object> entry = new HashMap<>();
				// 记录物料属性
				entry.put("materialattr", mAttr);
				putRequireDetail(ctx, entry, require, mapping.isExceptionData(), llc);
				Object isMergeReq = require.getValue(DefaultField.RequireField.__IS_MERGE_.getName());
				if (isMergeReq == Boolean.TRUE) {
					entry.put("ismerge", isMergeReq);
					entry.put("mergebillno", require.getValue(DefaultField.RequireField.__MERGE_REQBILL_NUM_.getName()));
					entry.put("mergebillentryseq", require.getValue(DefaultField.RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName()));
					entry.put("mergebillid", require.getValue(DefaultField.RequireField.__MERGE_REQBILL_ID_.getName()));
					entry.put("mergebillentryid", require.getValue(DefaultField.RequireField.__MERGE_REQBILL_ENTRYID_.getName()));
				} else if (require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()) == null && "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
					logger.warn(String.format("mrprunner-oom-require-data, mid: %s, rowdatas: %s", materialId, require));
				}
				entry.put("eventid", event.getEventId());
				entry.put("resolverip", AbstractMRPRunner.getIP());
				// 如果未填写是否汇总则默认给否。
				if (!entry.containsKey("ismerge")) {
					entry.put("ismerge", 0);
				}
				if (isNoPlanOrder) {
					entry.put("demandqty", mapping.getrQty());
				}
				addDetails(details, entry);
			}
		}
	}

    // region 平衡

    /**
     * 合并单据ID与分录ID相同的供给行，累加数量、原始数量与调整数量；启用级联调整的供给行不合并
     *
     * @param supplys 供给行
     * @return 合并后供给行
     */
    private List<RowData> mergeSupply(List<RowData> supplys) {
        if (supplys == null || supplys.isEmpty()) {
            return supplys;
        }
        List<RowData> result = new ArrayList<>(supplys.size());
        Map<String, RowData> supplyMap = new HashMap<>(supplys.size());
        for (RowData supply : supplys) {
            // 启用级联调整时不合并供给行
            boolean isCascadeAdjust = ctx.isCascadeAdjustEnabled(supply.getString(DefaultField.CommonField.__MODEL_ID__.name()));
            if (isCascadeAdjust) {
                result.add(supply);
                continue;
            }
            String supplyBillId = MRPUtil.convert(supply.getString(DefaultField.SupplyField.BILLID.getName()), "");
            String supplyEntryId = MRPUtil.convert(supply.getString(DefaultField.SupplyField.BILLENTRYID.getName()),
                    "");
            String mergeKey = supplyBillId + "\u0001" + supplyEntryId;
            if (supplyMap.containsKey(mergeKey)) {
                RowData mergeSupplyRow = supplyMap.get(mergeKey);
                BigDecimal mergeQty = MRPUtil.convert(mergeSupplyRow.getBigDecimal(DefaultField.SupplyField.QTY.getName()),
                        BigDecimal.ZERO);
                BigDecimal qty = MRPUtil.convert(supply.getBigDecimal(DefaultField.SupplyField.QTY.getName()),
                        BigDecimal.ZERO);
                mergeSupplyRow.update(DefaultField.SupplyField.QTY.getName(), mergeQty.add(qty));
                //更新原始供给数量
                BigDecimal mergeOriQty = MRPUtil.convert(mergeSupplyRow.getBigDecimal(DefaultField.SupplyField.ORIGINQTY.getName()),
                        BigDecimal.ZERO);
                BigDecimal oriQty = MRPUtil.convert(supply.getBigDecimal(DefaultField.SupplyField.ORIGINQTY.getName()),
                        BigDecimal.ZERO);
                mergeSupplyRow.update(DefaultField.SupplyField.ORIGINQTY.getName(), mergeOriQty.add(oriQty));
                //更新调整数量
                BigDecimal mergeAdjustQty = MRPUtil.convert(mergeSupplyRow.getBigDecimal(DefaultField.SupplyField.__ADJUST_QTY__.getName()),
                        BigDecimal.ZERO);
                BigDecimal adjustQty = MRPUtil.convert(supply.getBigDecimal(DefaultField.SupplyField.__ADJUST_QTY__.getName()),
                        BigDecimal.ZERO);
                mergeSupplyRow.update(DefaultField.SupplyField.__ADJUST_QTY__.getName(), mergeAdjustQty.add(adjustQty));
            } else {
                supplyMap.put(mergeKey, supply);
            }
        }
        result.addAll(supplyMap.values());
        return result;
    }

    /**
     * 需求要求跟踪号/项目/WBS匹配且有值、而即时库存供给该维度无值时，标记为特殊物料调整
     */
    private void isSpecialMatAdjust(HashMap<String, Object> entry, RequireRowData require, RowData supply) {
        if (require == null) {
            return;
        }
        if (checkDimExist(require, supply, DefaultField.RequireField.IS_TRACK_MATCH.getName(),
                DefaultField.RequireField.TRACKNUMBER.getName(), DefaultField.SupplyField.TRACKNUMBER.getName())
                || checkDimExist(require, supply, DefaultField.RequireField.IS_PROJECT_MATCH.getName(),
                DefaultField.RequireField.PROJECTNUMBER.getName(), DefaultField.SupplyField.PROJECTNUMBER.getName())
                || checkDimExist(require, supply, DefaultField.RequireField.IS_WBS_MATCH.getName(),
                DefaultField.RequireField.WBS.getName(), DefaultField.SupplyField.WBS.getName())) {

            if ("im_inv_realbalance".equals(supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()))) {
                entry.put("specialmatadjusttype", "1");
            }
        }
    }

    /**
     * 需求要求该维度匹配、需求该维度有值且供给该维度无值时返回true
     *
     * @param isDimMatchField 需求上是否要求维度匹配的字段
     * @param requireField    需求维度字段
     * @param supplyField     供给维度字段
     * @return true/false
     */
    private boolean checkDimExist(RequireRowData require, RowData supply, String isDimMatchField,
                                  String requireField, String supplyField) {
        Boolean isDimMatch = MRPUtil.convert(require.getValue(isDimMatchField), Boolean.FALSE);
        if (isDimMatch) {
            if (!"0".equals(MRPUtil.convert(require.getValue(requireField), "0"))) {
                if ("0".equals(MRPUtil.convert(supply.getValue(supplyField), "0"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updateDetailBomId(String poNum, Map<String, Object> entry) {
        Integer bomIdx = ctx.getPo2BomIdx().get(poNum);
        if (bomIdx != null) {
            RowData bomData = ctx.bomDatas().fetchRow(bomIdx);
            //优先使用上阶bom，无上阶bom时使用bom自身
            String superBomId = String.valueOf((Object) bomData.getValue(DefaultField.BOMField.__SUPER_BOMID__.getName()));
            if (DynamicObjDataUtil.isNullStringOr0Long(superBomId)) {
                superBomId = String.valueOf((Object) bomData.getValue(DefaultField.BOMField.BOMID.getName()));
            }
            entry.put("parentbomid", superBomId);
            entry.put("bomversion", bomData.getValue(DefaultField.BOMField.BOMVERSION.getName()));
        }
    }

    private void markInvLevelRequireOccupySupply(RowData supply) {
        if (!MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), "").contains("98")) {
            String exceptionMsg = ResManager.loadKDString("库存水位占用。", "MRPDataBalanceResolver_2",
                    "mmc-mrp-mservice-calcnode");
            String exceptionNumber = "98";
            supply.update(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.getName(), Boolean.TRUE);
            exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
            exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
            //标记异常信息
            supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), exceptionNumber);
            supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), exceptionMsg);
        }
    }

    /**
     * 判断标签是否不属于当前计划方案标签，不属于则需要删除
     */
    private boolean isRemovePO(IMRPEnvProvider ctx, String tag) {
        List<Long> check = new ArrayList<>(ctx.getAllPlanTags());
        if (check.isEmpty() || check.contains(2233563073183013888L)) {
            check.add(0L);
        }
        if ("null".equals(tag) || StringUtils.isBlank(tag)) {
            tag = "0";
        }
        return !check.contains(Long.valueOf(tag));
    }

    /**
     * 将计划订单与需求的预留关系加入预留缓存
     */
    private void addReserveCacheData(IMRPEnvProvider provider, SimplePlanOrder po, RequireRowData require, String outPutType) {
        Long material = require.getLong(DefaultField.RequireField.MATERIAL.getName());
        String reservedType = require.getString(DefaultField.RequireField.RESERVEDTYPE.getName());
        boolean isWeak = StringUtils.equals(reservedType, "B");
        Object reserve_billno = require.getValue(DefaultField.RequireField.RESERVE_BILLNO.getName());
        Object reserve_billid = require.getValue(DefaultField.RequireField.RESERVE_BILLID.getName());
        Object reserve_billentryid = require.getValue(DefaultField.RequireField.RESERVE_BILLENTRYID.getName());
        Object reserve_billentryseq = require.getValue(DefaultField.RequireField.RESERVE_BILLENTRYSEQ.getName());
        String bill_obj = outPutType;
        Object billNo = require.getValue(DefaultField.RequireField.BILLNUMBER.getName());
        Object billId = require.getValue(DefaultField.RequireField.BILLID.getName());
        Object billEntryId = require.getValue(DefaultField.RequireField.BILLENTRYID.getName());
        Object billEntrySeq = require.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName());
        String billEntity = require.getString(DefaultField.RequireField.BILL_ENTITY.getName());
        if (reserve_billid == null) {
            reserve_billno = billNo;
            reserve_billid = billId;
            reserve_billentryid = billEntryId;
            reserve_billentryseq = billEntrySeq;
            bill_obj = billEntity;
        }
        Map<String, Object> resMap = new HashMap<>(32);
        resMap.put("ori_bill_obj", billEntity);
        resMap.put("ori_bill_no", billNo);
        resMap.put("ori_bill_id", billId);
        resMap.put("ori_billentry_id", billEntryId);
        resMap.put("ori_billentry_seq", billEntrySeq);
        resMap.put("bill_obj", bill_obj);
        resMap.put("r_sale_org", require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        resMap.put("r_biz_date", require.getLong(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()) == null ? require.getLong(DefaultField.RequireField.DATE.getName()) : require.getLong(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
        resMap.put("s_biz_date", po.getSupplyDate());
        resMap.put("bill_no", reserve_billno);
        resMap.put("bill_id", reserve_billid);
        resMap.put("billentry_id", reserve_billentryid);
        resMap.put("billentry_seq", reserve_billentryseq);
        resMap.put("s_org", po.getProductOrgUnit());
        resMap.put("bal_obj", outPutType); //新的供给obj
        resMap.put("bal_id", Long.valueOf(po.getId()));
        resMap.put("s_billnum", po.getNumber());
        resMap.put("bal_entryid", Long.valueOf(po.getId()));
        resMap.put("s_materiel", material);
        resMap.put("s_unit", require.getValue(DefaultField.RequireField.BASEUNIT.getName()));
        resMap.put("s_baseunit", require.getValue(DefaultField.RequireField.BASEUNIT.getName()));
        resMap.put("qty", po.getQty());
        resMap.put("base_qty", po.getQty());
        resMap.put("ori_qty", po.getQty());
        resMap.put("isweak", isWeak);
        resMap.put("isNew", "1");
        resMap.put("change_type", "1");
        resMap.put("create_date", new Date());
        resMap.put("creater", RequestContext.get().getCurrUserId());
        resMap.put("reservesource", "MRP");
        resMap.put("priority", require.getInteger(DefaultField.RequireField.__PRIORITY_LEVEL__.getName()));
        resMap.put("isgenreserve", MRPUtil.convert(require.getValue(DefaultField.RequireField.IS_GEN_RESERVE.getName()), false));
        List<Map<String, Object>> list = provider.getReserveCacheData().computeIfAbsent(material.toString(), k -> new ArrayList<>(16));
        list.add(resMap);
    }

    // endregion

    // region 计算供给行时间
    private void calcOrderDate(RequireRowData require, RowData supply) {
        Long date = (Long) require.getValue(DefaultField.RequireField.DATE.getName());
        Long supplyDate = (Long) supply.getValue(DefaultField.SupplyField.DATE.getName());
        require.update(DefaultField.RequireField.DATE.getName(), supplyDate);
        require.update(DefaultField.RequireField.__END_DATE__.getName(), null);
        require.update(DefaultField.RequireField.__START_DATE__.getName(), null);
        String supplyOrgId = String.valueOf((Object) require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        require.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
        MRPUtil.calcDate(require, MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO), ctx);
        require.update(DefaultField.RequireField.DATE.getName(), date);
        require.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), supplyOrgId);
    }

    // endregion
    // region 明细处理

    protected void addDetails(List<Map<String, Object>> details, HashMap<String, Object> entry) {
        String mid = MRPUtil.convert(entry.get("material"), "");

        // 【校验】明细“需求数量”“供给数量”不能超过允许的最大数量
        BigDecimal requireQty = MRPUtil.convert(entry.get("demandqty"), BigDecimal.ZERO);
        BigDecimal supplyQty = MRPUtil.convert(entry.get("supplyqty"), BigDecimal.ZERO);
        if (MRPUtil.isExceededQty(requireQty) || MRPUtil.isExceededQty(supplyQty)) {
            String[] strings = ctx.getMaterialDataById(mid);
            throw new MRPBizException(Errors.getDetailExceededQtyError(),
                    strings[0], entry.get("billno"), entry.get("billentryseq"),
                    requireQty.compareTo(supplyQty) >= 0 ?requireQty.toPlainString() : supplyQty.toPlainString()
            );
        }

        // 累计明细记录数
        detailCnt++;
        details.add(entry);

        // 批次保存明细记录，每N条保存一批
        String detailSaveMode = (String) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_MODE);
        if ("BY_SPLIT".equals(detailSaveMode)) {
            int batch = getDetailSaveBatch();
            if (detailCnt % batch == 0) {
                MRPCacheManager.getInst().setMaterialDetails2(
                        ctx, materialId, details, batch, savedBatchCnt++
                );
                details.clear();
            }
        }
    }

    private int getDetailSaveBatch() {
        int batch = (Integer) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_BATCH);
        if (batch <= 0) {
            batch = 5000;
        }
        return batch;
    }

    // endregion

    protected String getPoNum(SimplePlanOrder spo, int mAttr) {
        if (mAttr != MaterialAttribute.PURCHASEDPART.getValue()) {
            return spo.getNumber();
        }
        if (result.getNumMap().isEmpty()) {
            return spo.getNumber();
        }
        String num = String.valueOf(result.getNumMap().get(spo.getNumber()));
        if (num == null || "null".equalsIgnoreCase(num)) {
            return spo.getNumber();
        }
        return num;
    }

	/*
	 * Turns the supply rows left after balancing into adjustment-detail entries, mostly cancel
	 * suggestions, and publishes per-bill retention ratios and manually created supply rows to the MRP
	 * cache. cancelSupplys walks every row of the context's supply table. It skips new bills, occupied
	 * or replaced rows and rows fully absorbed by reservations, and sets aside manual rows for
	 * refreshCopSupplys to publish grouped by material. Rows occupied at the inventory-plan level get
	 * no adjustment, exception rows are filtered by configuration, and cancelled rows get a plan scope
	 * resolved on demand. ctx, event and supplyTbl are dereferenced without checks, so they must be
	 * set before cancelSupplys runs.
	 */

    /**
     * Returns the manual rows it sets aside and appends one entry per remaining non-virtual supply
     * to details through addDetails. Along the way it mutates rows: quantities are reduced by
     * reservations, exception fields are cleared or appended, inventory-level rows may be split,
     * and a dynamic plan scope may be stored.
     */
    protected List<RowData> cancelSupplys(List<Map<String, Object>> details) {
        SupplymentDataTable supplys = this.ctx.supplyDatas();
        List<RowData> cops = new ArrayList<>(16);

        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        // Only when this is true are cancelled quantities tallied per bill, which feeds the ratio
        // pass after the loop.
        boolean isSelectBillPlan = cacheDatas.isSelectBillPlan();
        // Both maps are keyed by material id and then by the supply key; one holds cancelled
        // totals, the other the retained/total ratios computed from them.
        Map<String, Map<Long, BigDecimal>> mid2billQtyRatio = new HashMap<>(mid2billIdQtys.size());
        Map<String, Map<Long, BigDecimal>> mid2billCancelQty = new HashMap<>(mid2billIdQtys.size());
        for (int i = 0; i < supplys.size(); i++) {
            RowData supply = supplys.fetchRow(i);
            Object isLocked = supply.getValue(SupplyField.__IS_OCCUPIED__.name());
            Object isReplace = supply.getValue(SupplyField.__IS_REPLACE__.getName());
            BillSplitStrategy ajustType = MRPUtil.getStrategy(ctx, supply);
            Object isManualCop = supply.getValue(SupplyField.__MANUAL_CREATE_COP__.getName());
            // 清除异常编号为51的供给异常信息
            clearByFlexCycleMatchRequire(supply);
            Boolean invLevelOccupied = MRPUtil.convert(supply.getValue(SupplyField._IS_INV_LEVEL_OCCUPIED_.getName()), Boolean.FALSE);
            // 新建的供给单据不做取消处理
            boolean isPoSup = InvPlanUtil.isNewCreateSupplyBill(ctx, supply);
            if (isPoSup) continue;

            // Manual rows never become detail entries; they are only returned so the caller can
            // hand them to refreshCopSupplys.
            if (isManualCop != null && (boolean)isManualCop) {
                cops.add(supply);
                supply.update(SupplyField.__MANUAL_CREATE_COP__.getName(), null);
                // The flag is cleared through both the row and the table at index i, so the table
                // no longer marks this row as a manual one.
                supplys.updateValue(SupplyField.__MANUAL_CREATE_COP__.getName(), i, null);
                continue;
            }
            // 重新计算该供给的剩余预留数量
            Long billId = MRPUtil.convert(supply.getValue(SupplyField.BILLID.getName()), 0L);
            Long billEntryId = MRPUtil.convert(supply.getValue(SupplyField.BILLENTRYID.getName()), 0L);
            // A missing or non-positive entry id falls back to the bill id, so bill 1001 without
            // an entry gives the key "1001-1001".
            if(billEntryId <= 0) billEntryId = billId;
            String key = String.format("%s-%s", billId, billEntryId);
            // Reservations come from supplyTbl, not the context table being iterated. The surplus
            // is recalculated before the occupied/replaced check, so skipped rows are refreshed
            // too.
            ReserveData reserveData = supplyTbl.getS2Reserve().get(key);
            if(reserveData != null) {
                reserveData.calculateSupplySurplusQty();
            }

            if ((isLocked != null && (boolean)isLocked) || (isReplace != null && (boolean)isReplace)){
                // 被占用或替代的供给不做取消处理
                continue;
            }
            
            // The supply quantity is set against the reservation. A non-negative result zeroes the
            // row and drops it from the details. A negative result such as -20 leaves 20 as the
            // quantity still to cancel.
            if(reserveData != null && reserveData.getAllQty().compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal qty = supply.getBigDecimal(SupplyField.QTY.getName());
                BigDecimal surplusQty = reserveData.subReserveQty(qty);
                if(surplusQty.compareTo(BigDecimal.ZERO) >= 0) {
                    supply.update(SupplyField.QTY.getName(), BigDecimal.ZERO);
                    continue;
                } else {
                    qty = surplusQty.negate();
                    supply.update(SupplyField.QTY.getName(), qty);
                }
            }

            // 将当前数据加入明细表
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("material", supply.getValue(SupplyField.MATERIAL.getName()));
            entry.put("configuredcode", supply.getValue(SupplyField.CONFIGUREDCODE.getName()));
            // 默认调整建议为取消
            BillAdjustStrategy adjustStrategy = BillAdjustStrategy.CANCEL;
            // Rows already occupied by an inventory-plan requirement are never cancelled: the
            // strategy becomes NONE even when the requirement or occupy map is missing.
            if ( Boolean.TRUE.equals(invLevelOccupied)) {
                String invRequireKey =  MRPUtil.convert(supply.getValue(SupplyField.__INV_REQUIRE_KEY_.getName()),"");
                RequireRowData requireRowData = ctx.getInvPlanKey2Require().get(invRequireKey);
                Map<String, BigDecimal> supplyQtyMap = ctx.getSupplyOccupyQty().get(invRequireKey);
                if (requireRowData != null  && supplyQtyMap != null) {
                    String sk = String.format("%s-%s", supply.getValue(SupplyField.BILLID.getName()), supply
                            .getValue(SupplyField.BILLENTRYID.getName()));
                    BigDecimal qty = supplyQtyMap.getOrDefault(sk, BigDecimal.ZERO);
                    if(qty.compareTo(BigDecimal.ZERO) > 0) {
                        // 占用数量小于供给数量时，拆分出未占用部分
                        BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
                        // With 30 occupied of a 50 supply, the unoccupied 20 is split into a new
                        // row without the occupied flag and added to the table.
                        if(qty.compareTo(sQty) < 0) {
                            RowData split = supplys.split(supply, sQty.subtract(qty), ctx);
                            split.update(SupplyField._IS_INV_LEVEL_OCCUPIED_.getName(), null);
                            supplys.fill(split);
                        }

                        // The remaining occupy balance for this key drops by the supply quantity.
                        // 30 occupied against 50 leaves -20, and 80 against 50 leaves 30 for the
                        // next supply with the same key.
                        supplyQtyMap.put(sk, qty.subtract(sQty));
                    }
                    putRequireDetail(ctx, entry, requireRowData, false, llc);
                    entry.put("demandqty", supply.getValue(SupplyField.QTY.getName()));
                }
                adjustStrategy = BillAdjustStrategy.NONE;
                markInvLevelRequireOccupySupply(supply);
            }
            // 添加供给明细
            putSupplyDetail(ctx, entry, supply, llc);
            entry.put("adjustsuggest", adjustStrategy.getAlias());
            entry.put("eventid", this.event.getEventId());
            entry.put("resolverip", AbstractMRPRunner.getIP());

            // 记录超过计算范围的错误信息
            boolean isRecordOOR = this.ctx.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
            // Out-of-range inventory keeps its existing exception codes and gets code 103 and its
            // message appended.
            if (this.isRemoveStorageSupply(supply)) {
                String exceptionMsg = ResManager.loadKDString("库存数据超出计算范围", "MRPDataBalanceResolver_6", "mmc-mrp-mservice-calcnode", new Object[0]);
                String exceptionNumber = "103";
                exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
                exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
                supply.update(SupplyField.__EXCEPTIONNUMBER__.getName(), exceptionNumber);
                supply.update(SupplyField.__EXCEPTIONMESSAGE__.getName(), exceptionMsg);
            }

            if (MRPUtil.hasExceptionSupply(String.valueOf((Object) supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()))) && !isRecordOOR) {
                // The config item defaults to true, so by default every exception row is dropped
                // from the details here.
                boolean isRemove = (boolean)ReplaceUtil.getPlanFiledValueByCfgItem(this.ctx, EnvCfgItem.REMOVE_ZERO_SUPPLY_FIELDKEY, true);
                if (isRemove) {
                    continue;
                }
                // With removal switched off, only rows whose exception number text contains "86"
                // go on to the detail list.
                if (!String.valueOf((Object) supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName())).contains("86")) {
                    continue;
                }
            }
            // 通过定义键值，从材料特性中获取当前供给数据的特性
            String supplyKey = String.valueOf((Object) supply.getValue(SupplyField.MATERIAL.getName()))
                    + '\1'
                    + String.valueOf((Object) supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
            // 判断当前供给数据的特性是否是其他类型
            Integer mAttr = MRPUtil.convert(supply.getValue(SupplyField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
            // The row's own attribute wins unless it is absent or OTHER, in which case the
            // material/org map is consulted, again defaulting to OTHER.
            if (mAttr == null || MaterialAttribute.OTHER.getValue() == mAttr){
                mAttr = midAndOrg2mAttr.getOrDefault(supplyKey, MaterialAttribute.OTHER.getValue());
            }
            entry.put("materialattr", mAttr);
            entry.put("sexpnumber", supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()));
            entry.put("sexpmsg", supply.getValue(SupplyField.__EXCEPTIONMESSAGE__.getName()));
            // Keeps any merge flag already put by the detail helpers and defaults it to 0
            // otherwise.
            if (!entry.containsKey("ismerge")){
                entry.put("ismerge", 0);
            }

            // Applies only when the whole-adjust flag is present and true and the split strategy
            // is WHOLE or NONE. The row is then kept rather than cancelled.
            Object tmp = supply.get(SupplyField.__HAS_WHOLE_ADJUST__.name());
            if (tmp != null && (BillSplitStrategy.WHOLE == ajustType || BillSplitStrategy.NONE == ajustType)) {
                boolean isCancel = MRPUtil.convert(tmp, false);
                if (isCancel) {
                    // WHOLE maps to CODE_99 and NONE to CODE_124. The appended codes go into the
                    // entry only, so the row's own exception fields stay unchanged.
                    String exceptionMsg = BillSplitStrategy.WHOLE == ajustType
                            ? ExceptionInfo.CODE_99.getName() : ExceptionInfo.CODE_124.getName();
                    String exceptionNumber = BillSplitStrategy.WHOLE == ajustType
                            ? ExceptionInfo.CODE_99.getCode() : ExceptionInfo.CODE_124.getCode();
                    exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
                    exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
                    entry.put("sexpnumber", exceptionNumber);
                    entry.put("sexpmsg", exceptionMsg);
                    entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());
                }
            }

            // 如果要取消数据，则调整后供给数量为调整前供给数量
            if (BillAdjustStrategy.CANCEL.getAlias().equals(entry.get("adjustsuggest"))) {
                // A cancel suggestion adjusts by the full original supply quantity taken from the
                // entry.
                entry.put("adjustqty", entry.get("originsupplyqty"));
                Long supplyScope = MRPUtil.convert(entry.get("supplyplanscope"), 0L);
                // A missing or non-positive plan scope is resolved dynamically. An org with no
                // priority relation gets an empty SupplyStruct rather than null.
                if(supplyScope <= 0) {
                    PlanModel planModel = this.ctx.getService(PlanModel.class);
                    String material = String.valueOf((Object) supply.getValue(SupplyField.MATERIAL.getName()));
                    Long supplyOrg = MRPUtil.convert(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()), 0L);
                    String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(supplyOrg.toString(), material);
                    SupplyStruct ss = planModel.getPriorityRelations().getOrDefault(supplyOrg.toString(), new SupplyStruct());
                    // 动态获取供给计划范围
                    supplyScope = DataBalanceUtil.getSupplyPlanScope(ctx, ss, supplyOrg, material, true, cacheKey, supply);

                    entry.put("supplyplanscope", supplyScope);
                    // The resolved scope is stored on the row as well as in the entry.
                    supply.update(SupplyField.DYNAMIC_PLANSCOPE.getName(), supplyScope);
                }
            }
            //如果是虚拟供给数据，则不处理
            Boolean isVirtualSp = MRPUtil.convert(supply.getBoolean(SupplyField.__VIRTUAL_SUPPLY__.getName()), false);
            if (!isVirtualSp){
                isSpecialMatAdjustCancel(entry, supply);
                registDataAdjustInfo(supply, entry);
                // 记录供给汇总
                addDetails(details, entry);
                if(isSelectBillPlan) {
                    Map<Long, BigDecimal> billQtyMap = mid2billIdQtys.get(String.valueOf((Object) supply.getValue(SupplyField.MATERIAL.getName())));
                    Long supplyIDKey = getSupplyKey(supply);
                    // Only supplies whose key is already in the material's bill map are tallied,
                    // so cancellations of other supplies never create ratios.
                    if(billQtyMap != null && billQtyMap.get(supplyIDKey) != null) {
                        Map<Long, BigDecimal> billCancelQtyMap = mid2billCancelQty.computeIfAbsent(String.valueOf((Object) supply.getValue(SupplyField.MATERIAL.getName())), k ->  new HashMap<>(16));
                        BigDecimal cancelQty = billCancelQtyMap.getOrDefault(supplyIDKey, BigDecimal.ZERO);
                        cancelQty = cancelQty.add(MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO));
                        billCancelQtyMap.put(supplyIDKey, cancelQty);
                    }
                }
            }
        }
        // For each tracked bill the ratio is retained/(retained+cancelled), at scale 10 with
        // HALF_DOWN. 30 retained and 10 cancelled gives 0.7500000000; a bill with nothing
        // cancelled and positive retention gives 1.
        for(Map.Entry<String, Map<Long, BigDecimal>> entry : this.mid2billIdQtys.entrySet()) {
            Map<Long, BigDecimal> billQtyMap = entry.getValue();
            Map<Long, BigDecimal> billCancelQtyMap = mid2billCancelQty.getOrDefault(entry.getKey(), new HashMap<>(0));
            Map<Long, BigDecimal> billQtyRatioMap = mid2billQtyRatio.computeIfAbsent(entry.getKey(), k -> new HashMap<>(billQtyMap.size()));
            for(Map.Entry<Long, BigDecimal> e : billQtyMap.entrySet()) {
                BigDecimal sumQty = e.getValue().add(billCancelQtyMap.getOrDefault(e.getKey(), BigDecimal.ZERO));
                // A zero or negative total gets no ratio, which also avoids dividing by zero.
                if(sumQty.compareTo(BigDecimal.ZERO) > 0) {
                    // 计算保留供给数量占保留与取消数量之和的比例
                    BigDecimal ratio = e.getValue().divide(sumQty, 10, RoundingMode.HALF_DOWN);
                    billQtyRatioMap.put(e.getKey(), ratio);
                }
            }
        }
        for(Map.Entry<String, Map<Long, BigDecimal>> entry : mid2billQtyRatio.entrySet()) {
            // One JSON object per material, from supply key to ratio, is stored under a key built
            // from the MRP context id and the material.
            MRPCacheManager.getInst().putData(this.ctx, MRPRuntimeConsts.getDependSupplyKey(this.ctx.getMRPContextId(), entry.getKey()), JSON.toJSONString(entry.getValue()));
        }
        return cops;
    }

    /**
     * Only an exception number exactly equal to "51" is cleared, together with its message; any
     * other value is left unchanged.
     */
    private void clearByFlexCycleMatchRequire(RowData supply) {
        if (supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()) != null){
            if ("51".equals(supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()))){
                supply.update(SupplyField.__EXCEPTIONNUMBER__.getName(), "");
                supply.update(SupplyField.__EXCEPTIONMESSAGE__.getName(), "");
            }
        }
    }

    /**
     * Marks the entry with special adjust type "2" when the row is a real-balance inventory row
     * and at least one of the track, project or WBS dimensions is both matched and set.
     */
    private void isSpecialMatAdjustCancel(HashMap<String, Object> entry, RowData supply){
        if ((checkDimExistCanel(supply, SupplyField.IS_TRACK_MATCH.getName(), SupplyField.TRACKNUMBER.getName())
                || checkDimExistCanel(supply, SupplyField.IS_PROJECT_MATCH.getName(), SupplyField.PROJECTNUMBER.getName())
                || checkDimExistCanel(supply, SupplyField.IS_WBS_MATCH.getName(), SupplyField.WBS.getName()))
                && ("im_inv_realbalance".equals(supply.getValue(SupplyField.BILL_ENTITY.getName())))){
            entry.put("specialmatadjusttype", "2");
        }
    }

    private boolean checkDimExistCanel(RowData supply, String isDimMatchField, String supplyField){
        Boolean isDimMatch = MRPUtil.convert(supply.getValue(isDimMatchField), false);
        // A null dimension value converts to "0", so it counts the same as an explicit "0" and
        // never triggers the mark.
        if (isDimMatch && !"0".equals(MRPUtil.convert(supply.getValue(supplyField), "0"))){
            return true;
        } else {
            return false;
        }
    }

    // 判断是否是超出计算范围的库存
    protected boolean isRemoveStorageSupply(RowData supply) {
        // Delegates to DataBalanceUtil; because the method is protected, subclasses can change
        // which inventory is treated as out of range.
        return DataBalanceUtil.isRemoveStorageSupply(ctx, supply);
    }

    /**
     * Groups the rows' raw value arrays by material and writes each group as one cache sub-entry
     * under "supply-" plus the material id.
     */
    protected void refreshCopSupplys(List<RowData> cops) {
        Map<String, List<Object[]>> mToData = new HashMap<>(1);
        for (RowData cop : cops) {
            String materialId = String.valueOf((Object) cop.getValue(SupplyField.MATERIAL.getName()));
            List<Object[]> datas = mToData.computeIfAbsent(materialId, k -> new ArrayList<>());
            datas.add(cop.getValues());
        }
        for (Map.Entry<String, List<Object[]>> entry : mToData.entrySet()) {
            String cacheKey = MRPRuntimeConsts.getDataKey(this.event.getEventId(), null, entry.getKey());
            // DisableCircularReferenceDetect makes fastjson write repeated objects in full instead
            // of as $ref references, so each array serializes as plain values.
            MRPCacheManager.getInst().putSubData(this.ctx, "supply-" + entry.getKey(), cacheKey, JSON.toJSONString(entry.getValue(), SerializerFeature.DisableCircularReferenceDetect));
        }
    }

	/*
	 * Caches the requirement rows of each material for a balance event, records which materials and
	 * plan scopes those requirements depend on, and maps one requirement row to a detail entry keyed
	 * by output field names. refreshDependentRequires walks the requirement table's material column
	 * and groups row indices by material. It stores the expandable rows per material, then writes the
	 * collected dependency material set and the org/material plan-scope map under keys built from
	 * this.materialId. putRequireDetail tags an entry with the group number, fills it through the
	 * static putRequire, and then passes the same map to an optional extension plugin.
	 */

	/**
	 * Per distinct material in the requirement table, serializes the rows whose expandable flag is
	 * not false into the cache, and gathers the dependency material set and the plan-scope map
	 * that are written once after the loop. It must run after ctx.requireDatas() is filled and
	 * event is set, because the cache key uses event.getEventId().
	 */
	protected void refreshDependentRequires() {
		ColumnDatas col = ctx.requireDatas().getCol(DefaultField.RequireField.MATERIAL.getName());
		Iterator<Comparable<?>> iter = col.iterator();
		CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
		boolean isSelectMaterialPlan = cacheDatas.isSelectMaterialPlan();
		boolean isSelectMaterialPlan4PlanScope = cacheDatas.isSelectMaterialPlan4PlanScope();

		Set<String> dependMids = new HashSet<>(16);
		Map<String, Set<String>> orgAndMid2AllScope = new HashMap<>(16);
		// The list of already calculated materials is read from the cache only when detail logging
		// is "1"; otherwise v stays null and calculatedMaterials stays empty, so the loss warning
		// further down can never fire.
		String v = "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)) ? MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getCalculatedMaterialKey(ctx.getMRPContextId())) : null;
		Set<String> calculatedMaterials = new HashSet<>(16);
		if (v != null) {
			calculatedMaterials.addAll(JSON.parseArray(v, String.class));
		}
		// Each iteration handles one material value; col.get(id) gives the indices of every row
		// holding that material in the source data.
		while (iter.hasNext()) {
			// Called once per material, before its span opens and before any of its rows are read.
			ctx.testEnvStatus();
			// Reset for each material, so replacement materials from one material's rows never
			// leak into the next material's dependency set.
			Set<String> group = null;
			try (TraceSpan ts = Tracer.create("MRPDataResolver.refreshDependentRequires", "refreshDependentRequires")) {
				Object id = iter.next();
				String materialId = String.valueOf(id);
				// The same per-event key is reused as the sub-key under the "require-<materialId>"
				// bucket, so the cached rows are addressed by both event and material.
				String cacheKey = MRPRuntimeConsts.getDataKey(event.getEventId(), null, materialId);
				List<Integer> rows = col.get(id);
				List<Object[]> datas = new ArrayList<>(rows.size());
				for (Integer i : rows) {
					Object[] value = ctx.requireDatas().getSrcDatas().getDatas().get(i);
					// A missing or null expandable flag defaults to true, so such a row is kept;
					// only an explicit false excludes it from the cached data.
					boolean isBomPass = MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.__IS_EXPANDABLE__.getName())],
							Boolean.TRUE);
					Long planScope = MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.PLANSCOPE.getName())], 0L);
					Long supplyOrg = MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.SUPPLYORGUNIT.getName())], 0L);
					// The org comes from the supply org when it is positive and falls back to the
					// production org otherwise. Example: supply org 0 and production org 42 give
					// dataOrg 42; both missing give 0.
					Long dataOrg = supplyOrg > 0L ? supplyOrg
							: MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.PRODUCTIONORGUNIT.getName())], 0L);
					// The plan scope is recorded only when it is positive and the plan-scope
					// selection flag is on. The key joins org and material with a \1 separator, so
					// org 42 and material 7 with scopes 3 and 5 map to {3, 5} under "42\1" + "7".
					if (isSelectMaterialPlan4PlanScope && planScope > 0L) {
						String key = dataOrg.toString() + "\1" + materialId;
						Set<String> allScope = orgAndMid2AllScope.computeIfAbsent(key, k -> new HashSet<>());
						allScope.add(planScope.toString());
					}
					// Replacement materials of a row are gathered only when material-plan
					// selection and replacement are both on; an empty result leaves group
					// untouched, so group stays null if no row yields any.
					if (isSelectMaterialPlan && ctx.isReplace()) {
						Set<String> res = ReplaceUtil.getReplaceMaterialCol(ctx.requireDatas().fetchRow(i));
						if (!res.isEmpty()) {
							if (group == null) {
								group = new HashSet<>(res.size());
							}
							group.addAll(res);
						}
					}
					// Rows with an expandable flag of false still contribute scopes and
					// replacement materials above; they are only left out of the cached row list.
					if (isBomPass) {
						datas.add(value);
					}
				}
				if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
					logger.warn(String.format("mrprunner-refreshDependentRequires mid:%s, cnt: %s", materialId, datas.size()));
				}
				// A material whose rows are all non-expandable gets no cache entry at all, rather
				// than an empty list.
				if (!datas.isEmpty()) {
					MRPCacheManager.getInst().putSubData(ctx, String.join("-", "require", materialId), cacheKey, JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
					// The warning fires only when a material that the cached list marks as already
					// calculated receives new requirement rows in this pass.
					if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)) && calculatedMaterials.contains(materialId)) {
						logger.warn(String.format("mrprunner-benchmarkreplace-dependrequireloss mid: %s, cnt: %s, group: %s", materialId, datas.size(), groupMIds != null ? Arrays.toString(groupMIds.toArray()) : "[]"));
					}
				}
				// The material itself and its replacement group are added even when no row was
				// expandable, because this step does not depend on datas.
				if (isSelectMaterialPlan) {
					dependMids.add(materialId);
					if (group != null) {
						dependMids.addAll(group);
					}
				}
			}
		}

		// Both maps are written only when non-empty, so a run with material-plan selection off, or
		// with no positive plan scopes, writes nothing under these keys.
		if (!dependMids.isEmpty()) {
			MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getDependRequireMaterialKey(ctx.getMRPContextId(), this.materialId),
					JSON.toJSONString(dependMids, SerializerFeature.DisableCircularReferenceDetect));
		}
		if (!orgAndMid2AllScope.isEmpty()) {
			MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getDependRequireMaterialPlanScopeKey(ctx.getMRPContextId(), this.materialId),
					JSON.toJSONString(orgAndMid2AllScope, SerializerFeature.DisableCircularReferenceDetect));
		}
	}

	/**
	 * The group number is set first so that putRequire cannot drop it. The plugin runs last on the
	 * same map, so it sees every base field and can overwrite any of them.
	 */
	protected void putRequireDetail(IMRPEnvProvider ctx, HashMap<String, Object> entry, RequireRowData require,
			boolean isExceptionData, int llc) {
		entry.put(isBenchMarkBalance ? "benchmarkgroup" : "replace_packageno", benchMarkGroupNo);
		putRequire(ctx, entry, require, isExceptionData, llc);
		IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
		if (imrpCalcNetDemandPlugin != null)
			imrpCalcNetDemandPlugin.putRequireDetail(ctx.getMrpSdkEnv(), entry, require, isExceptionData, llc);
	}

	/**
	 * Copies one requirement row into entry under output field names, applying defaults and
	 * config-driven rules. Entries whose value is missing in the row are stored as null unless
	 * MRPUtil.convert supplies a default.
	 */
	public static void putRequire(IMRPEnvProvider ctx, HashMap<String, Object> entry, RequireRowData require,
			boolean isExceptionData, int llc) {
		PlanModel planModel = ctx.getService(PlanModel.class);
		entry.put("material", require.getValue(DefaultField.RequireField.MATERIAL.getName()));
		entry.put("demandbilltype", require.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));
		entry.put("demandbillf7", require.getValue(DefaultField.RequireField.BILL_ENTITY.getName()));
		entry.put("bomversion", require.getValue(DefaultField.RequireField.__BOM_VERSION__.getName()));
		BigDecimal qty = require.getValue(DefaultField.RequireField.QTY.getName());
		entry.put("demandqty", qty);
		entry.put("billid", require.getValue(DefaultField.RequireField.BILLID.getName()));
		entry.put("billno", require.getValue(DefaultField.RequireField.BILLNUMBER.getName()));
		entry.put("ishandle", false);
		// The source date is used first, with the plain requirement date as the fallback. Both
		// values are treated as epoch milliseconds in the comparison below.
		Object date = require.getValue(DefaultField.RequireField.__SRC_DATE__.getName());
		if (date == null) {
			date = require.getValue(DefaultField.RequireField.DATE.getName());
		}
		// With adjust type SYSDATE, a date earlier than the plan date is raised to the plan date.
		// Example: a date of 1000 with a plan date of 2000 stores 2000, while 3000 stays 3000.
		if ("SYSDATE".equalsIgnoreCase(ctx.getCfgValue(EnvCfgItem.REQUIRE_BILL_DATE_ADJUST_TYPE))
				&& ((Long) date < ctx.getPlanDate().getTime())) {
			date = ctx.getPlanDate().getTime();
		}
		entry.put("demanddate", date);
		entry.put("billentryid", require.getValue(DefaultField.RequireField.BILLENTRYID.getName()));
		entry.put("billentryseq", require.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()));
		entry.put("srcdemandqty", require.getValue(DefaultField.RequireField.__MERGE_REQQTY_.getName()));
		entry.put("requireorg", require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
		entry.put("reqpriority", require.getValue(DefaultField.RequireField.__PRIORITY_LEVEL__.getName()));
		entry.put("materialattr", require.getValue(DefaultField.RequireField.MATERIALATTR.getName()));
		// An inventory supply strategy overrides the material attribute taken from the row and
		// replaces it with the storage-part value.
		if (BillSupplyStrategy.INVENTORY.getValue()
				.equals(require.getString(DefaultField.RequireField.DEMAND_SUPPLY_STRATEGY.getName()))) {
			entry.put("materialattr", MaterialAttribute.STORAGEPART.getValue());
		}
		entry.put("orderdate", require.getValue(DefaultField.RequireField.__ORDER_DATE__.getName()));
		entry.put("leadtime", require.getValue(DefaultField.RequireField.__LEADTIME__.getName()));
		entry.put("entryqtytype", require.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName()));
		entry.put("entryqtynumerator", require.getValue(DefaultField.RequireField.__CHILDNUMERATOR__.getName()));
		entry.put("entryqtydenominator", require.getValue(DefaultField.RequireField.__CHILDDENOMINATOR__.getName()));
		entry.put("wastagerateformula",
				require.getValue(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName()));
		if (isExceptionData || require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()) != null) {
			entry.put("exception", MRPUtil.subExceptionMsg(String.valueOf((Object) require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()))));
		}
		entry.put("exceptionnumber", require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
		entry.put("reqsourcebillno", require.getValue(DefaultField.RequireField.__REQUIRE_SOURCE__.getName()));

		// llc holds the value from bomDatas for this material, derived from the passed level,
		// while calc_llc keeps the passed level unchanged.
		entry.put("llc", String.valueOf(ctx.bomDatas().getMaterialOrigLLc(String.valueOf((Object) require.getValue(DefaultField.RequireField.MATERIAL.getName())), llc)));
		entry.put("calc_llc", llc);

		entry.put("parentbomid", require.getValue(DefaultField.RequireField.__BOMID__.getName()));
		entry.put("bomid", require.getValue(DefaultField.RequireField.__PARENT_BOMID__.getName()));
		entry.put("bomqty", require.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
		entry.put("yieldratio", require.getValue(DefaultField.RequireField.YIELD.getName()));
		entry.put("scrapratio", require.getValue(DefaultField.RequireField.__SCRAPRATIO__.getName()));
		entry.put("dynamicscrapratio", require.getValue(DefaultField.RequireField.__DYNAMICSCRAPRATIO__.getName()));
		entry.put("fixscrap", require.getValue(DefaultField.RequireField.__FIXSCRAP__.getName()));
		entry.put("dynamicscrapformula",
				require.getValue(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName()));
		entry.put("origindemanddate", require.getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName())); // 最原始需求日期
		entry.put("requireoperator", require.getValue(DefaultField.RequireField.REQUIREOPERAOTR.getName())); // 需求作业
		entry.put("plantag", setPlanTag(ctx, require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName())));
		entry.put("demandsourcetype", require.getValue(DefaultField.RequireField.REQUIRETYPE.getName()));
		entry.put("configuredcode", require.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()));
		// When cleaning by strategy is on, the tracking, project and WBS values are copied only if
		// the row's matching flag converts to true, with a missing flag counting as false.
		boolean clearByStrategy = (Boolean) ctx.getCfgValue(EnvCfgItem.CLEAN_TRACK_BY_MANU_STRATEGY);
		Object isTrackMatch = require.getValue(DefaultField.RequireField.IS_TRACK_MATCH.getName());
		if (!clearByStrategy || MRPUtil.convert(isTrackMatch, Boolean.FALSE)) {
			// In this branch the tracknumber key is always present, holding either the row value
			// or null. The project and WBS keys below are simply left out when they are not
			// copied.
			entry.put("tracknumber", require.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
		} else {
			// 组织级 计划策略清理追踪号不进行匹配；
			entry.put("tracknumber", null);
		}
		// 组织级 计划策略清理项目不进行匹配
		if (!clearByStrategy
				|| MRPUtil.convert(require.getValue(DefaultField.RequireField.IS_PROJECT_MATCH.getName()), Boolean.FALSE)) {
			entry.put("demandproject", require.getValue(DefaultField.RequireField.PROJECTNUMBER.getName()));
		}

		entry.put("demandstorage", require.getValue(DefaultField.RequireField.OWNER.getName()));
		entry.put("demandauxpty", require.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
		entry.put("reqflexmetricid", require.getValue(DefaultField.RequireField.FLEXMETRICID.getName()));
		entry.put("reqflexmetricval", require.getValue(DefaultField.RequireField.FLEXMETRICVALUE.getName()));
		entry.put("demandsupplier", require.getValue(DefaultField.RequireField.SUPPLIER.getName()));
		entry.put("demandplanscope", require.getValue(DefaultField.RequireField.PLANSCOPE.getName()));
		entry.put("demandwarehouse", require.getValue(DefaultField.RequireField.WAREHOUSE.getName()));
		entry.put("workcenter", require.getValue(DefaultField.RequireField.WORKCENTER.getName()));
		entry.put("copytype", require.getLong(DefaultField.RequireField.SUPPLY_NETWORK.getName()));
		entry.put("top_require_date", require.getValue(DefaultField.RequireField.TOP_REQUIRE_DATE.getName()));
		entry.put("parentmaterial", require.getValue(DefaultField.RequireField.__REAL_PARENT_MATERIAL__.getName()));
		// The row's plan strategy takes precedence; the default plan strategy is used only when
		// the first value is null.
		Object strategy = require.get(DefaultField.RequireField.PLAN_STRATEGY.getName());
		if (strategy == null) {
			strategy = require.get(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName());
		}
		entry.put("manustrategy", strategy);
		// 在制量
		entry.put("onworkqty4req", require.getBigDecimal(DefaultField.RequireField.ONWORKQTY.getName()));
		entry.put("receiveqty4req", require.getBigDecimal(DefaultField.RequireField.PICKEDQTY.getName()));
		entry.put("replaceplan", MRPUtil.convert(require.getValue(DefaultField.RequireField.REPLACEPLAN.getName()), 0L));
		entry.put("isreplaceplanmm", require.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
		// 替代字段
		entry.put("reppriority", require.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
		entry.put("replacestra", require.getValue(DefaultField.RequireField.REPLACESTRA.getName()));
		entry.put("replacemethod", require.getValue(DefaultField.RequireField.REPLACEMETHOD.getName()));
		entry.put("replaceratio", require.getValue(DefaultField.RequireField.REPLACERATIO.getName()));
		entry.put("isratiosplit", require.getValue(DefaultField.RequireField.ISRATIOSPLIT.getName()));
		entry.put("isbyqty", require.getValue(DefaultField.RequireField.ISBYQTY.getName()));
		// 填充替代单据类型
		entry.put("cpsreplacetype", require.getValue(DefaultField.RequireField.CPSREPLACETYPE.getName()));
		// 是否跳阶需求
		entry.put("isjump", require.getValue(DefaultField.RequireField.IS_VIRTUAL_REQUIRE.getName()));
		// Stored as the negation of the dependent flag with a missing value read as false, so a
		// row without the flag is marked as an independent requirement.
		entry.put("independrequire",
				!MRPUtil.convert(require.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName()), Boolean.FALSE));
		entry.put("grouprepclass", require.getValue(DefaultField.RequireField.GROUPREPCLASS.getName()));

		// 源头单据编号字段（调整）
		entry.put("adjustsourcebillno", require.getValue(DefaultField.RequireField.ADJUST_SOURCE_BILLNO.getName()));
		// 源头实体id
		entry.put("requiresourceentity", require.getValue(DefaultField.RequireField.SOURCEENTITY.getName()));
		// 计划内需求收拢组织（收拢前需求组织）
		entry.put("innerrequireorg", require.getValue(DefaultField.RequireField.__ORIGIN_REQUIRE_ORG__.getName()));
		// Unlike independrequire, this copies the ISDEPENDENT field as it stands, with no default
		// and no negation.
		entry.put("istoindependrequire", require.getValue(DefaultField.RequireField.ISDEPENDENT.getName()));
		entry.put("ptodependsourceno", require.getValue(DefaultField.RequireField.__PARENT_REPLACE_KEY__.getName()));
		entry.put("dependsourceno", require.getValue(DefaultField.RequireField.__REPLACE_KEY__.getName()));
		// Stays 0 when no PlanModel service is registered. Otherwise the demand group is looked up
		// by production org, passed as "0" when the org is missing, and a null result becomes 0.
		Long demandGroup = 0L;
		if (planModel != null) {
			demandGroup = MRPUtil.convert(
					planModel.getDemandGroupByOrg(MRPUtil.convert(require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), "0")), 0L);
		}
		entry.put("demandgroup", demandGroup);

		entry.put("reqcalc_seq", require.getValue(DefaultField.RequireField.__BALANCE_CALC_SEQ__.getName()));
		entry.put("benchtype", require.getValue(DefaultField.RequireField.__BENCH_TYPE__.getName()));
		entry.put("isbencholdmaterial", require.getValue(DefaultField.RequireField.__BENCH_OLD_MATERIAL__.getName()));

		// 组织级 计划策略清理需求WBS不进行匹配；
		if (!clearByStrategy
				|| MRPUtil.convert(require.getValue(DefaultField.RequireField.IS_WBS_MATCH.getName()), Boolean.FALSE)) {
			// Unlike the project value, the WBS value is converted, so a copied but missing WBS is
			// stored as 0 rather than null.
			entry.put("demandwbs", MRPUtil.convert(require.getValue(DefaultField.RequireField.WBS.getName()), 0L));
		}

		entry.put("requiretype", MRPUtil.convert(require.getValue(DefaultField.RequireField.ENTRYREQUIRETYPE.getName()),
				0L));
		entry.put("innersupplyid", MRPUtil.convert(require.getValue(DefaultField.RequireField.SUPPLYBILLID.getName()), 0L));
		entry.put("iskeypart", require.getValue(DefaultField.RequireField.__IS_KEYPART__.getName()));
		entry.put("isincrement", require.getValue(DefaultField.RequireField.ISINCREMENT.getName()));

		// 更新需求维度值
		entry.put("demandcategory", MRPUtil.convert(require.getValue(DefaultField.RequireField.DEMAND_CATEGORY.getName()), 0L));
		entry.put("productline", MRPUtil.convert(require.getValue(DefaultField.RequireField.PRODUCT_LINE.getName()), 0L));
		entry.put("productfamily", MRPUtil.convert(require.getValue(DefaultField.RequireField.PRODUCT_FAMILY.getName()), 0L));
		entry.put("productseries", MRPUtil.convert(require.getValue(DefaultField.RequireField.PRODUCT_SERIES.getName()), 0L));
		entry.put("productmodel", MRPUtil.convert(require.getValue(DefaultField.RequireField.PRODUCT_MODEL.getName()), 0L));
		entry.put("lot", MRPUtil.convert(require.getValue(DefaultField.RequireField.LOT.getName()), ""));
	}

	/*
	 * Turns one supply row from an MRP balance run into a flat map of output columns, one key per
	 * column. putSupplyDetail is the entry point: it writes the benchmark or replacement group number,
	 * lets the static putSupply copy and derive the supply fields, then gives an optional net-demand
	 * plugin the last word on the map. putSupply uses services from the environment provider:
	 * RequireDataModel for a default bill entity, the BOM data for low-level codes, and plan-tag
	 * lookup. buildSupplyDetail and appendValue build a readable summary string from the row's bill
	 * type and key fields.
	 */

    /**
     * The order matters: the group key and the putSupply fields are written first, so the plugin
     * sees a complete entry and can overwrite any key.
     */
    protected void putSupplyDetail(IMRPEnvProvider ctx, HashMap<String, Object> entry, RowData supply, int llc) {
        entry.put(isBenchMarkBalance ? "benchmarkgroup" : "replace_packageno", benchMarkGroupNo);

        putSupply(ctx, entry, supply, llc);

        // 供需项是否计算净需求
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
        // The plugin is optional; without one, the entry holds only the fields set here.
        if (imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.putSupplyDetail(ctx.getMrpSdkEnv(), entry, supply, llc);
        }
    }

    /**
     * Static, so it can be called without a resolver instance; llc is the low-level code of the
     * current calculation and is stored both raw and resolved.
     */
    public static void putSupply(IMRPEnvProvider ctx, HashMap<String, Object> entry, RowData supply, int llc) {
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        String outputType = requireDataModel.getOutputType();
        // Kept non-null for the co-product label comparison further down.
        String supplyType = "";
        if (null != supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name())) {
            supplyType = (String) supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name());
        }
        entry.put("supplybilltype", supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));
        // A row without a bill entity falls back to the output type of the RequireDataModel
        // service.
        if (supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()) != null) {
            entry.put("supplybillf7", supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()));
        } else {
            entry.put("supplybillf7", outputType);
        }
        entry.put("ishandle", Boolean.FALSE);
        entry.put("supmaterial", supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));
        entry.put("suppriority", supply.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()));

        entry.put("supplyqty", supply.getValue(DefaultField.SupplyField.QTY.getName()));
        entry.put("originsupplyqty", supply.getValue(DefaultField.SupplyField.ORIGINQTY.getName()));
        entry.put("supplybillid", supply.getValue(DefaultField.SupplyField.BILLID.getName()));
        entry.put("supplybillno", supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
        entry.put("supplydate", supply.getValue(DefaultField.SupplyField.DATE.getName()));
        entry.put("supplybillentryid", supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()));
        // A missing flag counts as false. When the supply is occupied at inventory level, all
        // adjustment output is suppressed: no adjust date, the NONE alias, and zero quantity.
        Boolean isInvOccupy = MRPUtil
                .convert(supply.getValue(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.getName()), Boolean.FALSE);

        entry.put("adjustdate", isInvOccupy ? null : supply.getValue(DefaultField.SupplyField.__ADJUST_PLAN_DATE__
                .name()));
        // A missing adjust flag defaults to NONE's value, so a row with no adjust data gets the
        // NONE suggestion and zero adjustqty.
        int flag = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__ADJUST_FLAG__.name()),
                BillAdjustStrategy.NONE.getValue());
        entry.put("adjustsuggest", isInvOccupy ? BillAdjustStrategy.NONE.getAlias() : BillAdjustStrategy
                .parseInt(flag).getAlias());
        // Both conditions must hold. For example, a non-NONE flag with isInvOccupy true still
        // writes BigDecimal.ZERO.
        if (flag != BillAdjustStrategy.NONE.getValue() && !isInvOccupy) {
            entry.put("adjustqty", supply.getValue(DefaultField.SupplyField.__ADJUST_QTY__.name()));
        } else {
            entry.put("adjustqty", BigDecimal.ZERO);
        }

        entry.put("supplybillentryseq", supply.getValue(DefaultField.SupplyField.BILLENTRYSEQ.getName()));
        entry.put("sexpmsg", supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()));
        entry.put("sexpnumber", supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()));

        entry.put("supplydetail", buildSupplyDetail(supply));

        entry.put("warehouse", supply.getValue(DefaultField.SupplyField.WAREHOUSE.getName()));
        entry.put("location", supply.getValue(DefaultField.SupplyField.STOCKLOT.getName()));
        entry.put("invpriority", supply.getValue(DefaultField.SupplyField.__SUPPLY_PRIORITY__.getName()));

        entry.put("supplyorg", supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
        // "llc" holds, as a string, what bomDatas().getMaterialOrigLLc returns for the material
        // and the passed llc. "calc_llc" keeps the calculation's own level as an int.
        entry.put("llc", String.valueOf(ctx.bomDatas().getMaterialOrigLLc(String.valueOf((Object) supply
                .getValue(DefaultField.SupplyField.MATERIAL.getName())), llc)));
        entry.put("calc_llc", llc);
        entry.put("supplyoperator", supply.getValue(DefaultField.SupplyField.SUPPLYOPERATOR.getName()));
        // Two forms of the plan tag: "supplantag" gets the value from setPlanTag, and
        // "cache_supplantag" keeps the raw tag as a long, 0 when the row has none.
        entry.put("supplantag", setPlanTag(ctx, supply.getValue(DefaultField.SupplyField.SUPPLANTAG.getName())));
        long planTag = 0;
        if (supply.getValue(DefaultField.SupplyField.SUPPLANTAG.getName()) != null) {
            planTag = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.SUPPLANTAG.getName()), 0L);
        }
        entry.put("cache_supplantag", planTag);
        entry.put("suptracknumber", supply.getValue(DefaultField.SupplyField.TRACKNUMBER.getName()));
        entry.put("supplystorage", supply.getValue(DefaultField.SupplyField.OWNER.getName()));
        entry.put("supplyauxpty", supply.getValue(DefaultField.SupplyField.MATERIALFLEXPROPS.getName()));
        // A null value becomes the text "null" here. Rows whose model number equals the localized
        // label under key MRPDataBalanceResolver_5 then have it replaced with the char '1'.
        entry.put("copsupply", String.valueOf((Object) supply.getValue(DefaultField.SupplyField.COPSUPPLY.getName())));
        if (ResManager.loadKDString("新建计划订单（联副产品）", "MRPDataBalanceResolver_5", "mmc-mrp-mservice-calcnode").equals(supplyType)) {
            entry.put("copsupply", '1');
        }

        entry.put("supflexmetricid", supply.getValue(DefaultField.SupplyField.FLEXMETRICID.getName()));
        entry.put("supflexmetricval", supply.getValue(DefaultField.SupplyField.FLEXMETRICVALUE.getName()));
        entry.put("supplyproject", supply.getValue(DefaultField.SupplyField.PROJECTNUMBER.getName()));

        entry.put("supplysupplier", supply.getValue(DefaultField.SupplyField.SUPPLIER.getName()));
        // A positive plan scope wins; 0 or a missing value (converted to 0L) falls back to the
        // dynamic plan scope.
        Long planScope = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.PLANSCOPE.getName()), 0L);
        entry.put("supplyplanscope",
                planScope > 0L ? planScope : supply.getValue(DefaultField.SupplyField.DYNAMIC_PLANSCOPE.getName()));

        // Read through getBigDecimal rather than getValue, unlike most fields above.
        entry.put("onworkqty4sup", supply.getBigDecimal(DefaultField.SupplyField.ONWORKQTY.getName()));
        entry.put("receiveqty4sup", supply.getBigDecimal(DefaultField.SupplyField.PICKEDQTY.getName()));
        entry.put("calc_seq", supply.getValue(DefaultField.SupplyField.__BALANCE_CALC_SEQ__.getName()));

        entry.put("supplyadjustsourcebillno", supply.getValue(DefaultField.SupplyField.ADJUST_SOURCE_BILLNO
                .getName()));
        entry.put("supplysourceentity", supply.getValue(DefaultField.SupplyField.SOURCEENTITY.getName()));

        // lock supply
        entry.put("locksupply", supply.getValue(DefaultField.SupplyField.LOCKSUPPLY.getName()));
        // init supply innersupplyorg
        entry.put("innersupplyorg", supply.getValue(DefaultField.SupplyField.INNERSUPPLYORG.getName()));
        // WBS维度
        entry.put("supplywbs", MRPUtil
                .convert(supply.getValue(DefaultField.SupplyField.WBS.getName()), (Long) 0L));
    }

    /**
     * Looks up the plan-tag info for the string form of the tag (a null tag is looked up as
     * "null") and returns element 1 of the result array.
     */
    private static Object setPlanTag(IMRPEnvProvider ctx, Object obj) {
        String[] strs = ctx.getPlanTagInfo(String.valueOf(obj));
        return strs[1];
    }

    /**
     * 拼接供给明细文本，列出主要的依据数据
     */
    public static String buildSupplyDetail(RowData supply) {
        // A missing bill entity becomes the text "null", which matches no branch, so such rows
        // fall through to the storage check or the plain bill-number form.
        String bt = String.valueOf((Object) supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()));
        StringBuilder sb = new StringBuilder();
        // Each known bill type gets a short prefix and two segments. For example, a purchase order
        // numbered PO01 with entry seq 3 gives "PO_PO01_3".
        if ("pm_purapplybill".equals(bt)) {
            sb.append("PR");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        } else if ("pm_purorderbill".equals(bt)) {
            sb.append("PO");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        } else if ("im_inv_realbalance".equals(bt)) {
            sb.append("OH");
            appendValue(supply, DefaultField.SupplyField.WAREHOUSENAME, sb);
            appendValue(supply, DefaultField.SupplyField.LOCATIONNAME, sb);
        } else if ("pom_mftorder".equals(bt)) {
            sb.append("WIP");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        } else if ("pom_mftstock".equals(bt)) {
            sb.append("WIP_R");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        } else if (MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE)) {
            //balance may have supply which is empty and which from onhand storages
            sb.append("OH");
            // Rows flagged as storage data are summarized like on-hand balances even when their
            // bill entity is not the balance entity, for example "OH_WH1_A1".
            appendValue(supply, DefaultField.SupplyField.WAREHOUSENAME, sb);
            appendValue(supply, DefaultField.SupplyField.LOCATIONNAME, sb);
        } else {
            // Unknown types get no prefix: the bill number is appended directly ("null" when
            // absent), for example "B01_2".
            sb.append((Object) supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        }
        return sb.toString();
    }

    /**
     * Always appends one underscore before the segment, so each field adds exactly one "_value"
     * part. A missing value is shown as the localized placeholder loaded under key
     * MRPDataBalanceResolver_4, never as "null".
     */
    private static void appendValue(RowData supply, DefaultField.SupplyField field, StringBuilder sb) {
        sb.append('_');
        String value;
        if (supply.getValue(field.getName()) != null) {
            value = String.valueOf((Object) supply.getValue(field.getName()));
            sb.append(value);
        } else {
            sb.append(ResManager.loadKDString("未设置", "MRPDataBalanceResolver_4", "mmc-mrp-mservice-calcnode"));
        }
    }
}
