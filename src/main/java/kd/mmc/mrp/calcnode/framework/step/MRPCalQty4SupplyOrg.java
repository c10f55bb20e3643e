/*
 * Splits MRP requirement rows by supply organization. calQty4SupplyOrg walks the requirement
 * table, skips stock rows and locked rows, and hands each remaining row to
 * splitRequireBySupplyNet. It then calls the doUpdateSupplyOrg hook once for the whole table.
 * createSubRequireBySupplyNet is a separate breadth-first pass that turns one requirement into
 * transfer sub-rows per supply organization. The sub-rows found by collaborative supply are queued
 * again, so a chain of organizations is handled level by level. Every row that leaves these paths
 * goes through initRequireData, so the net-demand plugin sees it.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.common.enums.ExceptionInfo;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.OrgSupplyStruct;
import kd.mmc.mrp.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

public class MRPCalQty4SupplyOrg extends AbstractMRPSubStep {

    private static final Log logger = LogFactory.getLog(MRPCalQty4SupplyOrg.class);

    public MRPCalQty4SupplyOrg(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected IMRPResult executeImpl() {
        // The step writes its results straight into the rows of ctx.requireDatas(), so it returns
        // no result object.
        calQty4SupplyOrg();
        return null;
    }

    public String getDesc() {
        return Tips.getCalQtySupplyorg();
    }

    /**
     * 供应组织拆分计算
     */
    private void calQty4SupplyOrg() {
        calQty4SupplyOrg(this.ctx, this.ctx.requireDatas());
    }

    /**
     * 供应组织拆分计算
     * 
     * @param ctx
     * @param requireTbl
     */
    public void calQty4SupplyOrg(IMRPEnvProvider ctx, RequirementDataTable requireTbl) {
        int size = requireTbl.size();
        for (int i = 0; i < size; ++i) {
            RequireRowData row = requireTbl.fetchRow(i);
            // Detail logging is on only when the config value is exactly "1", and it then writes
            // one warn line for every row.
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-orgIsNull, supplyOrg: %s, requireOrg: %s, mid: %s", ctx.getMRPContextId(),
                    row.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()),
                    row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()),
                    row.getValue(DefaultField.RequireField.MATERIAL.getName())));
            }
            // 库存件及锁定行不参与供应组织拆分计算
            boolean isStock = MRPUtil.convert(row.getValue(DefaultField.RequireField.ISSTOCK.getName()), Boolean.FALSE);
            // The index i is checked against the table's lock state because the lock belongs to
            // the row's position, not to the row object.
            if (isStock || requireTbl.isLock(i)) {
                continue;
            }
            // 供应组织为空 && !!制造件 供应组织设置为生产组织；供应组织为空 && 制造件,根据供应网络拆分供应组织
            splitRequireBySupplyNet(ctx, requireTbl, row, true);
        }
        // 子类更新组织
        doUpdateSupplyOrg(requireTbl);
    }

    /**
     * Starts from row and uses a queue, so each polled row can add deeper transfer rows. Its
     * remaining (surplus) quantity starts as its full QTY. Collaborative bills are not saved at
     * once, because the local param is set to "false" before the loop.
     */
    public void createSubRequireBySupplyNet(IMRPEnvProvider ctx, RequirementDataTable requireTbl, RequireRowData row) {
        final StringBuilder sb_trs_uuids = new StringBuilder();
        Queue<RequireRowData> queue = new LinkedList<>();
        queue.offer(row);
        BigDecimal qty = MRPUtil.toBigDecimal(row.getValue(DefaultField.RequireField.QTY.getName()));
        row.update(DefaultField.RequireField.__INTERNAL_SURPLUS_QTY__.getName(), qty);
        ctx.putLocalParam(LocalParamField.IMMEDIATELY_SAVE_COLLABORATE_BILLS.name(), "false");
        while (!queue.isEmpty()) {
            RequireRowData requireRowData = queue.poll();
            // The builder is shared across the queue, so it is cleared per row; otherwise one
            // row's transfer list would leak into the next.
            sb_trs_uuids.setLength(0);
            Object originRequireOrg = requireRowData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName());
            if (null == originRequireOrg) {
                originRequireOrg = requireRowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            }
            // A row fails this test unless its material attribute is STORAGEPART. Such a row, and
            // one with no supply network structure, only takes its origin org and adds no
            // transfers.
            if (!isFabricatedpart(requireRowData)) {
                requireRowData.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), originRequireOrg);
                continue;
            }
            SupplyOrgTypeStruct defSupplyOrgTypeStruct = getDefSupplyOrgTypeStruct(ctx, requireRowData);
            if (defSupplyOrgTypeStruct == null) {
                requireRowData.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), originRequireOrg);
                continue;
            }
            BillSupplyStrategy supplyStrategy = getBillSupplyStrategy(defSupplyOrgTypeStruct);
            if (supplyStrategy != null) {
                requireRowData.update(DefaultField.RequireField.SUPPLY_STRATEGY.getName(), supplyStrategy.getValue());
            }
            requireRowData.update(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), Boolean.TRUE);
            List<RowData> supplyList = new ArrayList<>(1);
            for (Map.Entry<String, OrgSupplyStruct> entry1 : defSupplyOrgTypeStruct.getMap().entrySet()) {
                String org = entry1.getKey();
                OrgSupplyStruct orgSupplyStruct = entry1.getValue();
                requireRowData.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), Long.valueOf(org));
                RequireRowData transfer = requireRowData.clone();
                // A row index of -1 marks the clone as not yet in the table.
                // fetchSubTransferRequire gives it a real index when it appends it.
                transfer.setRowIdx(-1);
                Long date = MRPUtil.convert(transfer.getValue(DefaultField.RequireField.DATE.getName()), Long.valueOf(0L));
                // The demand date moves back by the logistics days, at 86400000 ms per day.
                // Example: date 1,000,000,000 with 2 transfer days gives 1,000,000,000 -
                // 172,800,000 = 827,200,000. A missing date counts as 0.
                transfer.update(DefaultField.RequireField.DATE.getName(), Long.valueOf(date - orgSupplyStruct.getTransDays() * 86400000L));
                transfer.update(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName(), transfer.getValue(DefaultField.RequireField.DATE.getName()));
                // Under the INVENTORY strategy, a transfer row is appended but never queued, so
                // the walk stops at that organization.
                if (BillSupplyStrategy.INVENTORY == supplyStrategy) {
                    if (MRPUtil.isTransferRequire(ctx.getRequirorgs(), org, requireRowData)) {
                        MRPUtil.updateTransferRequire(transfer, requireRowData,
                            requireRowData.getString(DefaultField.RequireField.__REQUIRE_ORG_CHAIN__.getName()),
                            requireRowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
                        transfer = fetchSubTransferRequire(transfer, row.getRowIdx());
                    }
                } else {
                    // 协同供应组织
                    List<RequireRowData> current = new ArrayList<>(1);
                    current.add(transfer.clone());
                    // One collaborative supply is built from a copy of the transfer. Element [1]
                    // of the first returned pair is kept as the supply this row occupies.
                    List<RowData[]> list = ctx.createCollaborateSupply(current);
                    RowData supply = list.get(0)[1];
                    supplyList.add(supply);
                    if (MRPUtil.transferRequire(ctx.getRequirorgs(), originRequireOrg, org, supply, requireRowData, transfer, ctx.calcBalanceDetails())) {
                        // Sub-rows always record the root row's index as their source, even when
                        // they come from a deeper queued row.
                        transfer = fetchSubTransferRequire(transfer, row.getRowIdx());
                        queue.offer(transfer);
                    }
                }
                if (sb_trs_uuids.length() > 0) {
                    sb_trs_uuids.append('\1');
                }
                sb_trs_uuids.append(String.format("%s#%s", transfer.getRowIdx(), orgSupplyStruct.getRatio().toPlainString()));
            }
            requireRowData.update(DefaultField.RequireField.__INTERNAL_TRANSFER_UUID__.getName(), sb_trs_uuids.toString());
            requireRowData.update(DefaultField.RequireField.__INTERNAL_OCCUPY_SUPPLY__.getName(), supplyList);
            requireRowData.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), originRequireOrg);
        }
    }

    /**
     * 获取子行
     *
     * @param transfer
     * @param srcIdx
     * @return 子行
     */
    private RequireRowData fetchSubTransferRequire(RequireRowData transfer, int srcIdx) {
        // Loads the material extension properties for the transfer and flags it as an internal
        // sub-row and as gross demand. The row is then appended to the shared requirement table,
        // and the stored row at the new index is returned, not the argument.
        ctx.loadRequireMaterialExtProps(transfer, false);
        transfer.update(DefaultField.RequireField.__IS_SUB_INTERNAL_.getName(), Boolean.valueOf(true));
        transfer.update(DefaultField.RequireField.__IS_SRC_INTERNAL_.getName(), Integer.valueOf(srcIdx));
        transfer.update(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), Boolean.TRUE);
        initRequireData(transfer);
        return ctx.requireDatas().fetchRow(ctx.requireDatas().fill(transfer));
    }

    /**
     * 获取默认的供应组织结构
     * 
     * @param ctx
     * @param row
     * @return 供应组织结构
     */
    private SupplyOrgTypeStruct getDefSupplyOrgTypeStruct(IMRPEnvProvider ctx, RequireRowData row) {
        // Looks up the structure by supply network (0 when missing), production org as a string
        // and material id ("" when missing). It returns null when PlanModel has no entry, and
        // callers treat null as meaning no split.
        PlanModel planModel = ctx.getService(PlanModel.class);
        Long supplyNetwork = MRPUtil.convert(row.getValue(DefaultField.RequireField.SUPPLY_NETWORK.getName()), Long.valueOf(0L));
        Object materialId = row.getValue(DefaultField.RequireField.MATERIAL.getName());
        String mId = materialId == null ? "" : materialId.toString();
        String requireOrg = String.valueOf((Object) row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        return planModel.getSupplyOrgTypeStruct(supplyNetwork, requireOrg, mId);
    }

    /**
     * 获取结构里的策略
     *
     * @param defSupplyOrgTypeStruct
     * @return 策略
     */
    private BillSupplyStrategy getBillSupplyStrategy(SupplyOrgTypeStruct defSupplyOrgTypeStruct) {
        // Returns the first non-null strategy in the map's iteration order, or null when the map
        // is empty or no entry has a strategy. Every org in the structure is then handled with
        // that single strategy.
        BillSupplyStrategy supplyStrategy = null;
        for (Map.Entry<String, OrgSupplyStruct> entry : defSupplyOrgTypeStruct.getMap().entrySet()) {
            supplyStrategy = entry.getValue().getStrategy();
            if (supplyStrategy != null) {
                break;
            }
        }
        return supplyStrategy;
    }

    /**
     * 按供应网络拆分需求的供应组织
     */
    public List<RequireRowData> splitRequireBySupplyNet(IMRPEnvProvider ctx, RequirementDataTable requireTbl, RequireRowData row, boolean isGross) {
        // Copies made for the second and later orgs are returned only, not added to the table, so
        // callers that want them must append them.
        List<RequireRowData> result = new ArrayList<>(1);
        // 供应组织为空 && 制造件
        if (orgIsNull(row) && isFabricatedpart(row)) {
            // 【供应组织拆分】内部交易、订单传递产生的总需求不执行拆分
            if (isGross) {
                row.update(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), Boolean.TRUE);
            }
            // When the flag is already true, or has just been set by isGross, the split is skipped
            // and the supply org falls back to the production org.
            if (MRPUtil.convert(row.getValue(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName()), Boolean.FALSE)) {
                row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
                initRequireData(row);
                return result;
            }
            BigDecimal qty = MRPUtil.toBigDecimal(row.getValue(DefaultField.RequireField.QTY.getName()));
            Object materialId = row.getValue(DefaultField.RequireField.MATERIAL.getName());
            String mId = materialId == null ? "" : materialId.toString();
            // 供应组织结构
            SupplyOrgTypeStruct defSupplyOrgTypeStruct = getDefSupplyOrgTypeStruct(ctx, row);
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-isFabricatedpart,  mid: %s", ctx.getMRPContextId(), mId));
            }
            if (defSupplyOrgTypeStruct != null) {
                // 第一条更新，非第一条需＋1
                int x = 0;
                BillSupplyStrategy supplyStrategy = getBillSupplyStrategy(defSupplyOrgTypeStruct);
                if (supplyStrategy != null) {
                    row.update(DefaultField.RequireField.SUPPLY_STRATEGY.getName(), supplyStrategy.getValue());
                }
                Long date = row.getLong(DefaultField.RequireField.DATE.getName());
                for (Map.Entry<String, OrgSupplyStruct> entry1 : defSupplyOrgTypeStruct.getMap().entrySet()) {
                    String org = entry1.getKey();
                    OrgSupplyStruct orgSupplyStruct = entry1.getValue();
                    // 供应组织日期=原始日期-本组织到上一组织物流周期
                    Long orgDate = Long.valueOf(date - orgSupplyStruct.getTransDays() * 86400000L);
                    if (x == 0) {
                        row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), Long.valueOf(org));
                        // Quantity is shared by ratio. Example: QTY 100 with ratios 0.6 and 0.4
                        // leaves row at 60 and gives a copy with 40. The original qty is read once
                        // before the loop, so ratios are never applied to quantities that are
                        // already split.
                        row.update(DefaultField.RequireField.QTY.getName(), MRPUtil.multiply(orgSupplyStruct.getRatio(), qty));
                        row.update(DefaultField.RequireField.DATE.getName(), orgDate);
                    } else {
                        RequireRowData copyRow = row.clone();
                        copyRow.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), Long.valueOf(org));
                        copyRow.update(DefaultField.RequireField.QTY.getName(), MRPUtil.multiply(orgSupplyStruct.getRatio(), qty));
                        copyRow.update(DefaultField.RequireField.DATE.getName(), orgDate);
                        initRequireData(copyRow);
                        result.add(copyRow);
                    }
                    x++;
                    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                        logger.warn(
                            String.format("ctxid: %s, mrprunner-OrgSupplyStruct, mid: %s, orgId: %s, ratio: %s", ctx.getMRPContextId(), mId, org, orgSupplyStruct.getRatio()));
                    }
                }
            }
            //单组织
        } else if (checkMaterialArr(row) && orgIsNull(row)) {
            // Non-fabricated rows of the four attributes in checkMaterialArr with no supply org
            // are handled as one organization, so supply org becomes production org.
            row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
            // 制造件 && 供应组织与生产组织相同 && 非内部总需求
        } else if ((!checkMaterialArr(row) || equalOrg(row)) && isFabricatedpart(row) && equalOrg(row)
                   && !MRPUtil.convert(row.getValue(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName()), Boolean.FALSE)) {
            // 更新异常记录及编码
            String msg = MRPUtil.appendExceptionMsg(row.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), ExceptionInfo.CODE_91.getName());
            row.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
            String num = MRPUtil.appendExceptionNumber(row.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), ExceptionInfo.CODE_91.getCode());
            row.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
        }
        // Runs for every row passed in, whichever branch was taken or none, so the plugin always
        // gets the row.
        initRequireData(row);
        return result;
    }

    /**
     * 需求数据初始化
     *
     * @param requireData
     */
    protected void initRequireData(RequireRowData requireData) {
        // Runs only when a net-demand plugin is registered; otherwise the row is left unchanged.
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = this.ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.initRequireData(this.ctx.getMrpSdkEnv(), requireData);
        }
    }

    /**
     * 更新供应组织
     *
     * @param requirement
     */
    protected void doUpdateSupplyOrg(RequirementDataTable requirement) {

    }

    /**
     * 供应组织是否为空
     */
    private boolean orgIsNull(RequireRowData row) {
        Object supplyOrg = row.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName());
        // A supply org of 0 counts as empty in the same way as null, since both a Long 0 and the
        // string "0" match after String.valueOf.
        return (supplyOrg == null || "0".equals(String.valueOf(supplyOrg)));
    }

    private boolean equalOrg(RequireRowData row) {
        // Compares production org with supply org using equals on the stored objects, so a Long
        // and a String holding the same id do not match.
        return row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()).equals(row.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
    }

    /**
     * 是否为制造件
     *
     * @param row
     * @return 是否为制造件
     */
    protected boolean isFabricatedpart(RequireRowData row) {
        // Returns true only for STORAGEPART. A missing attribute defaults to 10070 before the
        // comparison.
        int value = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), Integer.valueOf(10070));
        return MaterialAttribute.STORAGEPART.getValue() == value;
    }

    protected boolean checkMaterialArr(RequireRowData row) {
        // True for external-process, fabricated, purchased and phantom attributes. A missing
        // attribute defaults to 10070.
        int value = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), Integer.valueOf(10070));
        return MaterialAttribute.EXTERNALPROCESSINPART.getValue() == value ||
            MaterialAttribute.FABRICATEDPART.getValue() == value ||
            MaterialAttribute.PURCHASEDPART.getValue() == value ||
            MaterialAttribute.PHANTOMPART.getValue() == value;
    }
}
