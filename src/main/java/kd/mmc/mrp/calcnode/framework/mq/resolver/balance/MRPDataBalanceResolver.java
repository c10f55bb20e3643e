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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqStep;
import kd.mmc.mrp.calcnode.framework.step.MRPRequireAdjustStep;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.struct.BenchMarkBalanceStruct;
import kd.mmc.mrp.model.struct.ReplaceDataBalanceStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPClearDataUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;
import kd.sdk.mmc.mrp.extpoint.IMRPClearHistoryDataPlugin;

public class MRPDataBalanceResolver implements IEventResolver {
	private static Log logger = LogFactory.getLog(MRPDataBalanceResolver.class);
	
	/**
	 * Low-level code of the material being loaded; bomTbl.getMaterialLLc receives the previous
	 * value as its second argument, and setupSingle pushes the result into both tables.
	 */
	protected int llc;
	
	/**
	 * In group mode this is overwritten on every loop pass, so after setup it holds the last
	 * member of groupMIds.
	 */
	protected String materialId;
	protected List<String> groupMIds;
	
	
	protected RequirementDataTable requireTbl;
	protected SupplymentDataTable supplyTbl;
	protected BOMStructDataTable bomTbl;
	
	protected IMRPEnvProvider ctx;
	protected MRPEvent event;
	protected int requireCount;
	protected int supplyCount;
	protected int dependentCount;
	private String threadName;
	
	protected PlanOrderCreateResult result;
	protected String outputType;
	/**
	 * Recreated on every setup and filled by each setupSingle call, so in group mode it holds
	 * reserve rows for all members.
	 */
	private List<Object[]> reserveDatas;
	
	private boolean isDynamicBOM;
	private boolean isContainsInvMaterial = false;		// 本次是否运算库存水位
	

	private IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin;

	protected Map<String, RequireRowData> invPlanKey2Require;
	
	protected Map<String, Map<String, BigDecimal>> historySupplierQty = new HashMap<String, Map<String, BigDecimal>>(2);

	 protected ReplaceDataBalanceStruct replaceDataBalanceStruct;
	 protected Map<String, List<MRPRequireAdjustStep.SplitActionInfo>> adjusts = new HashMap<>();
	 protected BenchMarkBalanceStruct benchMarkBalanceStruct;
	
	protected BenchMarkBalanceStruct normalBenchMarkBalanceStruct;
	
	protected MRPMDependentReqStep mrpmDependentReqStep;
	
	protected boolean isBenchMarkBalance = false;

	protected String benchMarkGroupNo = "";
	
	/**
	 * A TreeMap keeps the keys in ascending low-level-code order; it is filled only when
	 * isBenchMarkBalance is true.
	 */
	protected TreeMap<Integer, Set<String>> sortBenchMarkMaterialByLLc  = new TreeMap<>();


	protected Set<Long> mpsPlanInfoIds = null;
	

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
		
		CacheDatas cacheDatas = (CacheDatas)ctx.getService(CacheDatas.class);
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
		RequireDataModel require = (RequireDataModel) ctx.getService(RequireDataModel.class);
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
			clearHistoryDataPlugin = (IMRPClearHistoryDataPlugin) ExtPluginUtil.getProxyPlugin(null,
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
		InventoryModel invModel = (InventoryModel) ctx.getService(InventoryModel.class);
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

	
}
