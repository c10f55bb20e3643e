package kd.mmc.mrp.calcnode.framework.step;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.ChooseCycleData;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.mservice.algorithm.IMRPRequireMergeExt;
import kd.mmc.mrp.mservice.algorithm.MRPRequireMergeExtImpl;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 需求合并<br>
 */
public class MRPMergeRule extends AbstractMRPSubStep{

	private static Log logger = LogFactory.getLog(MRPMergeRule.class);
	public MRPMergeRule(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	protected IMRPResult executeImpl() {
		this.requireDataMerge();// 需求合并
		dataAmount = ctx.requireDatas().getSrcDatas().getDatas().size();

		return null;
	}

	public String getDesc() {
		return Tips.getApplyMergeRule();
	}

	/**
	 * 需求合并<br>
	 * 
	 * 按需求源、物料、供应组织及合并规则中的合并字段分组合并<br>
	 * 拆分批量大于0时，合并后的数量按拆分批量拆分<br>
	 */
	protected void requireDataMerge(){
		RequirementDataTable requireTbl = ctx.requireDatas();
		int size = requireTbl.getSrcDatas().getDatas().size();
		if (size <= 0)
			return;
		RequireRowData requireData;
		Map<String, MergeDataTable> mergeDataTableMap = new HashMap<>(2);
		Map<String, List<Integer>> allMap = new HashMap<>(16);
		StringBuilder groupKeys = new StringBuilder();
		PluginProxy<IMRPRequireMergeExt> pluginProxy = PluginProxy.create(new MRPRequireMergeExtImpl(), IMRPRequireMergeExt.class, "MRP_REQUIRE_MERGE_EXT", null);
		for (int i = 0; i < size; i++) {
			requireData = requireTbl.fetchRow(i);
			BigDecimal qty = MRPUtil.toBigDecimal(requireData.getValue(RequireField.QTY.getName()));
			Object mId = requireData.getValue(RequireField.MATERIAL.getName());
			Object org = requireData.getValue(RequireField.SUPPLYORGUNIT.getName());
			requireData.getValue(RequireField.MATERIALFLEXPROPS.getName());
			String mIdStr = String.valueOf(mId);
			if (requireTbl.isLock(i) || "null".equals(mIdStr) || 
							"0".equals(mIdStr) || qty == null || 
							qty.compareTo(BigDecimal.ZERO) <= 0)
				continue;
			// 异常单不参与合并
			String exceptionNumber = MRPUtil.convert(requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()), "");
			if (!StringUtils.isEmpty(exceptionNumber) && MRPUtil.hasException(exceptionNumber))
				continue;
			if(MRPUtil.convert(requireData.getValue(RequireField.ISSTOCK.getName()), Boolean.FALSE)) {
				continue;
			}
			if (requireData.getString(RequireField.__REPLACE_REQUIRE_KEY__.getName()) != null) {
				continue;
			}
			if ((MRPUtil.convert(requireData.getValue(RequireField.__IS_SUB_INTERNAL_.getName()), Boolean.FALSE))) {
				continue;
			}
			if (!isRequireMerge(pluginProxy, ctx, requireData)) {
				continue;
			}

			String key = String.format("%s\u0001%s", mIdStr, org);
			MergeDataTable mergeDataTable = mergeDataTableMap.get(key);
			if (mergeDataTable == null) {
				Long ruleId = MRPUtil.convert(requireData.getValue(RequireField.DEMANDMERGERULE.getName()), 0L);
				if (ruleId <= 0)
					continue;
				if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
					logger.warn(String.format("ctxid: %s, mrprunner mid: %s, ruleid: %s", ctx.getMRPContextId(),
							key, ruleId));
				}
				mergeDataTableMap.put(key, mergeDataTable = ctx.createMergeTable(String.valueOf(ruleId)));
			}
			List<String> fields = new ArrayList<>(mergeDataTable.getMergeFields());
			groupKeys.setLength(0);
			// 需求合并的源单据规则
			Object reqSource = requireData.getValue(RequireField.__REQUIRE_SOURCE__.getName());
			// 如果不需要参考需求源单据是否同规则，则源单据规则统一重置为空格
			if (!mergeDataTable.isRequireSource()) {
				reqSource = ' ';
			}
			groupKeys.append(reqSource);
			groupKeys.append('\u0001').append(key);
			for (String field : fields) {
				Integer fieldIdx = ctx.requireDatas().getColIdx().get(field);
				if (fieldIdx != null 
						&& !RequireField.MATERIAL.getName().equalsIgnoreCase(field)
						&& !RequireField.SUPPLYORGUNIT.getName().equalsIgnoreCase(field)
						&& !RequireField.DATE.getName().equalsIgnoreCase(field)) {
					groupKeys.append('\u0001');
					groupKeys.append(requireData.get(fieldIdx));
				}
			}
			List<Integer> list = allMap.computeIfAbsent(groupKeys.toString(), k -> new ArrayList<>(16));
			list.add(i);
		}
		for (Map.Entry<String, List<Integer>> entry : allMap.entrySet()) {
			List<Integer> list = entry.getValue();
			RequireRowData firstRequire = requireTbl.fetchRow(list.get(0));
			Map<String, Integer> newDataMap = new HashMap<>();
			Long[] reqDateSortArray = new Long[list.size() + 1];
			int i = getReqDateSortArray(list, reqDateSortArray);
			Object ruleId = firstRequire.getValue(RequireField.DEMANDMERGERULE.getName());
			String mIdStr = String.valueOf((Object) firstRequire.getValue(RequireField.MATERIAL.getName()));
			String org = String.valueOf((Object) firstRequire.getValue(RequireField.SUPPLYORGUNIT.getName()));
			MergeDataTable mergeDataTable = mergeDataTableMap.getOrDefault(String.format("%s\u0001%s", mIdStr, org),
					ctx.createMergeTable(String.valueOf(ruleId)));
			BigDecimal splitBatch = mergeDataTable.getSplitBatch();
			requireDataMergeByGroupAttr(list, mergeDataTable, newDataMap, reqDateSortArray, i);
			requireDataMergeBySplitBatch(newDataMap, splitBatch);
		}
	}

	/**
	 * 判断需求行是否需要合并，默认返回true：插件实现是否需要合并的判断<br>
	 * 取插件返回结果中的第一个
	 * @param pluginProxy
	 * @param ctx
	 * @param requireData
	 * @return
	 */
	protected boolean isRequireMerge(PluginProxy<IMRPRequireMergeExt> pluginProxy, IMRPEnvProvider ctx, RequireRowData requireData) {
		List<Boolean> list = pluginProxy.callReplaceIfPresent(p -> p.isRequireMerge(ctx, requireData));
		return list == null || list.isEmpty() ? Boolean.TRUE : list.get(0);
	}

	/**
	 * 按整体顺序获取需求日期排序，下标0为占位
	 * @param list
	 * @param reqDateSortArray
	 * @return 已填入数组的日期数加1
	 */
	protected int getReqDateSortArray(List<Integer> list, Long[] reqDateSortArray) {
		int i = 1;
		reqDateSortArray[0] = 0L;
		for (Integer idx : list) {
			RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx);
			Long date = MRPUtil.convert(requireRowData.getValue(RequireField.DATE.getName()),
					System.currentTimeMillis());
			if (date > reqDateSortArray[i - 1]) {
				reqDateSortArray[i] = date;
				i++;
			} else if (date < reqDateSortArray[i - 1]) {
				if (checkIsRepeat(i - 1, reqDateSortArray, date)) {
					continue;
				}
				reqDateSortArray[i] = date;
				int j = i;
				// 插入排序，按日期从小到大，重新排列数组reqDateSortArray
				for (; j >= 1; j--) {
					if (reqDateSortArray[j - 1] > reqDateSortArray[j]) {
						Long x = reqDateSortArray[j];
						reqDateSortArray[j] = reqDateSortArray[j - 1];
						reqDateSortArray[j - 1] = x;
					} else {
						break;
					}
				}
				i++;
			}
		}
		return i;
	}

	protected boolean checkIsRepeat(int i, Long[] reqDateSortArray, Long date) {
		for (int j = i - 1; j >= 0; j--) {
			if (date.longValue() == reqDateSortArray[j].longValue()) {
				return true;
			}
		}
		return false;
	}

	protected void requireDataMergeBySplitBatch(Map<String, Integer> newDataMap, BigDecimal splitBatch) {
		RequireRowData data;
		BigDecimal qty;
		if (splitBatch == null)
			splitBatch = BigDecimal.ZERO;
		for (Map.Entry<String, Integer> dataentry : newDataMap.entrySet()) {
			data = ctx.requireDatas().fetchRow(dataentry.getValue());
			qty = MRPUtil.toBigDecimal(data.getValue(RequireField.QTY.getName()));
			while ((splitBatch.compareTo(BigDecimal.ZERO) > 0) && qty.compareTo(splitBatch) > 0) {
				Object[] cloneData = new Object[0];
				try {
					cloneData = clone(data.getValues());
				} catch (IOException | ClassNotFoundException e) {
					throw new MRPBizException(Errors.getRequireMergeError(), e.getMessage(), e.getStackTrace());
				}
				cloneData[ctx.requireDatas().getColIdx().get(RequireField.QTY.getName())] = splitBatch;
				ctx.requireDatas().fill(cloneData);
				qty = qty.subtract(splitBatch);
			}
			if (qty.compareTo(BigDecimal.ZERO) > 0) {
				data.update(RequireField.QTY.getName(), qty);
			}
		}
	}

	protected void requireDataMergeByGroupAttr(List<Integer> list, MergeDataTable mergeDataTable,
											 Map<String, Integer> newDataMap, Long[] reqDateSortArray, int size) {
		RequireRowData data;
		Object obj;
		StringBuilder groupKeys = new StringBuilder();
		List<String> fields = new ArrayList<>(mergeDataTable.getMergeFields());
		for (Integer i: list) {
			data = ctx.requireDatas().fetchRow(i);
			groupKeys.setLength(0);
			BigDecimal qty = MRPUtil.toBigDecimal(data.getValue(RequireField.QTY.getName()));
			Object reqSource = data.getValue(RequireField.__REQUIRE_SOURCE__.getName());
			// 如果不需要参考需求源单据是否同规则，则源单据规则统一重置为空格
			if (!mergeDataTable.isRequireSource()) {
				reqSource = ' ';
			}
			groupKeys.append(reqSource);
			obj = data.getValue(RequireField.PRODUCTIONORGUNIT.getName());
			String requireProductOrgUnitID = obj == null ? null : String.valueOf(obj);
			obj = data.getValue(RequireField.SUPPLYORGUNIT.getName());
			String supplyOrgUnitID = obj == null ? null : String.valueOf(obj);
			obj = data.getValue(RequireField.MATERIAL.getName());
			String materialId = obj == null ? null : String.valueOf(obj);
			MRPWorkCalendarManager wcm = ctx.dateManager();
			OrgBasedCalendarModel requireCal = wcm.get(supplyOrgUnitID, requireProductOrgUnitID, materialId);
			boolean isDataMerge = false;
			Date requireDate = null;
			for (String identif : fields) {
				Integer idx = ctx.requireDatas().getColIdx().get(identif);
				if (idx == null)
					continue;
				Object colData = data.get(idx);
				if (RequireField.DATE.getName().equalsIgnoreCase(identif)) {
					requireDate = new Date(MRPUtil.convert(colData, System.currentTimeMillis()));
					requireDate = getMergeData(requireDate, mergeDataTable, reqDateSortArray, size, requireCal);
					groupKeys.append('\u0001');
					groupKeys.append(requireDate.getTime());
					isDataMerge = true;
				} else {
					if (colData != null) {
						groupKeys.append('\u0001');
						groupKeys.append(colData);
					}
				}
			}
			String mergeKey = groupKeys.toString();
			RequireRowData existData = newDataMap.get(mergeKey) == null ? null: ctx.requireDatas().fetchRow(newDataMap.get(mergeKey));
			if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(String.format("MRPMergeRule-%s，合并key：%s - 是否存在[%s]。", ctx.getRunLogNumber(), mergeKey, existData != null));
			}
			if (existData != null) {
				BigDecimal sumQty = MRPUtil.toBigDecimal(existData.getValue(RequireField.QTY.getName()));
				sumQty = sumQty.add(qty);
				existData.update(RequireField.QTY.getName(), sumQty);
				data.update(RequireField.QTY.getName(), BigDecimal.ZERO);

				data.update(RequireField.__IS_MERGE_.getName(), Boolean.TRUE);
				data.update(RequireField.__MERGE_REQBILL_NUM_.getName(), existData.getValue(RequireField.BILLNUMBER.getName()));
				data.update(RequireField.__MERGE_REQBILL_ID_.getName(), existData.getValue(RequireField.BILLID.getName()));
				data.update(RequireField.__MERGE_REQBILL_ENTRYID_.getName(), existData.getValue(RequireField.BILLENTRYID.getName()));
				data.update(RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName(), existData.getValue(RequireField.BILLENTRYSEQ.getName()));

				saveMergeBillNum(existData, data);// 记录被合并行的来源单据编号
			} else {
				newDataMap.put(mergeKey, i);
				saveMergeBillNum(data, data);
			}
			// 记录本次合并时的合并数量
			data.update(RequireField.__MERGE_REQQTY_.getName(), qty);

			if (isDataMerge) {
				data.update(RequireField.DATE.getName(), requireDate.getTime());
			}
		}
	}

	protected void saveMergeBillNum(RequireRowData existData, RequireRowData data) {

	}

	protected Object[] clone(Object[] objects) throws IOException, ClassNotFoundException {
		Object[] outer = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(objects);
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		ObjectInputStream ois = new ObjectInputStream(bais);
		outer = (Object[]) ois.readObject();
		return outer;
	}

	protected Date getMergeData(Date requireDate, MergeDataTable mergeDataTable, Long[] reqDateSortArray, int size, OrgBasedCalendarModel requireCal) {
		String cycleType = mergeDataTable.getCycleType();
		Integer dynamicCycle = mergeDataTable.getDynamicCycle();
		Integer fixedCycle = mergeDataTable.getFixedCycle();
		List<ChooseCycleData> chooseCycles = mergeDataTable.getChooseCycleDatas();
		String mergeType = mergeDataTable.getMergeType() == null ? "A" : mergeDataTable.getMergeType();
		int dateOffsetDay = mergeDataTable.getDateOffsetDay() == null ? 0 : mergeDataTable.getDateOffsetDay();
		Date newRequireDate = requireDate;
		if ("A".equalsIgnoreCase(cycleType)) {
			Date date = new Date(reqDateSortArray[1]);
			if (date.after(requireDate)) {
				return requireDate;
			}
			if (dateOffsetDay >= dynamicCycle) {
				dateOffsetDay = dynamicCycle - 1;// 偏移天数只能小于周期
			}
			int cycleNum = 0;
			int startIdx = 1;
			for (int i = 1; i < size; i++) {
				Date newReqDate = new Date(reqDateSortArray[i]);
				if (date.after(newReqDate)) {
					continue;
				}
				if (++cycleNum == 1) {
					startIdx = i;
				}
				cycleNum %= dynamicCycle;
				if (requireDate.compareTo(newReqDate) == 0) {
					int dateIdx;
					if ("B".equalsIgnoreCase(mergeType)) {// 周期结尾
						dateIdx = (startIdx + dynamicCycle) - 1 >= size ? size - 1 : (startIdx + dynamicCycle) - 1;// 超出合并最大日期，取最大合并日期
					} else {
						dateIdx = dateOffsetDay + startIdx >= size ? size - 1 : dateOffsetDay + startIdx;// 超出合并最大日期，取最大合并日期
					}
					newRequireDate = new Date(reqDateSortArray[dateIdx]);
					break;
				}
			}
		} else if ("B".equalsIgnoreCase(cycleType)) {// 固定周期
			Date date = new Date(reqDateSortArray[1]);
			if (date.after(requireDate)) {
				return requireDate;
			}
			LocalDate localDate = MRPUtil.date2LocalDate(date);
			LocalDate localReqDate = MRPUtil.date2LocalDate(requireDate);
			long day1 = localDate.toEpochDay();
			long day2 = localReqDate.toEpochDay();
			long day = day2 - day1 + 1;
			long n = (long) Math.ceil(day / (fixedCycle * 1.0));
			LocalDate resultLcoalDate;
			if (dateOffsetDay >= fixedCycle) {
				dateOffsetDay = fixedCycle - 1;// 偏移天数只能小于周期
			}
			if ("B".equalsIgnoreCase(mergeType)) {// 周期结尾
				resultLcoalDate = localDate.plusDays((n * fixedCycle) - 1L);// 合并日期为固定周期末日
				dateOffsetDay = 0;// 周期结尾 偏移天数强制为0
			} else {
				resultLcoalDate = localDate.plusDays((n - 1) * fixedCycle);// 合并日期为固定周期首日
			}
			resultLcoalDate = resultLcoalDate.plusDays(dateOffsetDay);
			newRequireDate = MRPUtil.localDate2Date(resultLcoalDate);
		} else if ("C".equalsIgnoreCase(cycleType)) {
			if (chooseCycles.isEmpty()) {
				logger.warn(String.format("MRPMergeRule-%s，指定周期分录为空 ", ctx.getRunLogNumber()));
			}
			Date startDate, endDate, mergeDate;
			for (ChooseCycleData cycleData : chooseCycles) {
				startDate = cycleData.getStartDate();
				endDate = cycleData.getEndDate();
				mergeDate = cycleData.getMergeDate();
				if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
					logger.warn(String.format("MRPMergeRule-%s，开始日期：%s，结束日期[%s]，合并日期[%s]，需求日期[%s] ", ctx.getRunLogNumber(), startDate, endDate, mergeDate, requireDate));
				}
				if (startDate.compareTo(requireDate) > 0 || endDate.compareTo(requireDate) < 0) {
					continue;
				}
				newRequireDate = mergeDate;
				break;
			}
		}
		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("MRPMergeRule-%s，合并周期类型：%s，需求时间[%s]，合并后需求时间[%s]", ctx.getRunLogNumber(), cycleType, requireDate, newRequireDate));
		}
		if (requireCal == null) {
			return newRequireDate;
		}
		// 按工作日历取工作日
		return requireCal.getDate(newRequireDate,true).getTime();
	}

}
