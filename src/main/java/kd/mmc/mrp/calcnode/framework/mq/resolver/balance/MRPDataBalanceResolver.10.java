package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPDataBalanceResolver implements IEventResolver {

    // region Fields
    protected String materialId;

    protected IMRPEnvProvider ctx;

    protected PlanOrderCreateResult result;
    // endregion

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

    private int detailCnt = 0;
    private int savedBatchCnt = 0;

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
}
