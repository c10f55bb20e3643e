package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.calcnode.framework.step.MRPMCreatePlanOrder;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqStep;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPDataBalanceResolver implements IEventResolver {

	private static Log logger = LogFactory.getLog(MRPDataBalanceResolver.class);

	/**
	 * 低位码
	 */
	protected int llc;
	/**
	 * 物料id
	 */
	protected String materialId;
	/**
	 * 计算上下文
	 **/
	protected IMRPEnvProvider ctx;

	protected MRPEvent event;

	protected PlanOrderCreateResult result;

	protected String outputType;

	/**
	 * 步骤：依赖计算
	 **/
	protected MRPMDependentReqStep mrpmDependentReqStep;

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

	protected Map<String, Integer> midAndOrg2mAttr = new HashMap<>(2);

	protected Long getSupplyKey(RowData supply) {

		Long bill_id = (Long)MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), 0L);
		Long billentry_id = (Long)MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), 0L);
		return billentry_id > 0L ? billentry_id : bill_id;

	}

	protected Map<String, Map<Long, BigDecimal>> mid2billIdQtys = new HashMap<>(2);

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
				MRPUtil.noPlanOrderException((String)MRPUtil.convert(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), ""));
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
						supplyDate = (Long)MRPUtil.convert(require.getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName()), 0L);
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
				BigDecimal rQty = (BigDecimal)MRPUtil.convert(require.getValue(DefaultField.RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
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
					BigDecimal sQty = (BigDecimal)MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
					if (rQty.compareTo(sQty) >= 0) {
						rQty = rQty.subtract(sQty);
					} else {
						sQty = rQty;
					}
					// 库存水位需求按单据记录的需求数量取供给数量
					String invBillKey = String.format("%s\u0001%s", supply.getString(DefaultField.SupplyField.BILL_ENTITY.getName()),
						supply.getString(DefaultField.SupplyField.BILLNUMBER.getName()));
					if (isInvLevel && ctx.getPoNum2InvRequireQty().get(invBillKey) != null) {
						sQty = (BigDecimal)ctx.getPoNum2InvRequireQty().get(invBillKey);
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
						qty = qty.add((BigDecimal)MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO));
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

}
