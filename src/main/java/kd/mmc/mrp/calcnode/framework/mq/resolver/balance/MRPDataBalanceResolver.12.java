/*
 * Caches the requirement rows of each material for a balance event, records which materials and
 * plan scopes those requirements depend on, and maps one requirement row to a detail entry keyed
 * by output field names. refreshDependentRequires walks the requirement table's material column
 * and groups row indices by material. It stores the expandable rows per material, then writes the
 * collected dependency material set and the org/material plan-scope map under keys built from
 * this.materialId. putRequireDetail tags an entry with the group number, fills it through the
 * static putRequire, and then passes the same map to an optional extension plugin.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

public class MRPDataBalanceResolver implements IEventResolver {
	/**
	 * Shared by all instances; it only writes warnings when RECORD_DETAIL_LOG is "1".
	 */
	private static Log logger = LogFactory.getLog(MRPDataBalanceResolver.class);
	/**
	 * Used after the loop in refreshDependentRequires as part of the cache keys for the dependency
	 * sets; the loop's local variable of the same name shadows it inside the loop body.
	 */
	protected String materialId;
	/**
	 * Read only to print the group in the dependrequireloss warning; null prints as "[]".
	 */
	protected List<String> groupMIds;
	protected IMRPEnvProvider ctx;
	protected MRPEvent event;
	/**
	 * Chooses the entry key for benchMarkGroupNo in putRequireDetail: true writes
	 * "benchmarkgroup", false writes "replace_packageno".
	 */
	protected boolean isBenchMarkBalance = false;
	protected String benchMarkGroupNo = "";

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

}
