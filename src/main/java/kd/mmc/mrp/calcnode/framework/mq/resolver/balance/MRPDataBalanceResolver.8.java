package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.business.helper.IntellExceBizMetricsHelper;
import kd.mmc.mrp.business.info.IntellExceBizMetricsRecord;
import kd.mmc.mrp.calcnode.framework.step.MRPInventoryPlanStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMSafeInvResolveStep;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MultiThreadCacheManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

@SuppressWarnings("unchecked")
public class MRPDataBalanceResolver implements IEventResolver
{
	private static Log logger = LogFactory.getLog(MRPDataBalanceResolver.class);
	
	protected int llc; // 低阶码
	protected String materialId; // 物料Id
	protected RequirementDataTable requireTbl; // 需求数据表
	protected SupplymentDataTable supplyTbl; // 供给数据表
	protected BOMStructDataTable bomTbl; // BOM结构数据表
	protected IMRPEnvProvider ctx; // mrp上下文
	protected MRPEvent event; // mrp事件
	protected int requireCount; // 需求数量
	protected int supplyCount; // 供给数量
	protected int dependentCount; // 独立需求数量
	protected PlanOrderCreateResult result;
	private List<Object[]> reserveDatas;
	private boolean isDynamicBOM; // 是否动态BOM替代

	private int detailCnt = 0;

	private int savedBatchCnt = 0;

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
}
