/*
 * Inventory plan (reorder point / max-min inventory). During balancing each replenishment
 * requirement of an inventory-level material got a new plan-order supply, whose bill number and id
 * the balance stamped on the requirement (__INVLEVEL_BILLNUMBER__, __PO_ID__). After the batch
 * policy this step attaches that plan order to the requirement's mapping, for the mapping's net
 * quantity, so that the dependent-requirement step and the plan-order step find it: the dependent
 * step matches its BOM and exceptions by this number, and the plan-order step completes and
 * caches the order instead of creating another one.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 库存计划：库存水位补货需求关联其计划订单
 */
public class MRPInventoryPlanStep extends AbstractMRPSubStep {

    public MRPInventoryPlanStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected IMRPResult executeImpl() {
        for (RSMapping mapping : ctx.calcBalanceDetails().getUnVisitedMappings()) {
            RequireRowData require = mapping.getRequire();
            String poNum = require.getString(RequireField.__INVLEVEL_BILLNUMBER__.getName());
            boolean isInvLevel = MRPUtil.convert(require.getValue(RequireField.__INVLEVEL_REQUIRE__.getName()), Boolean.FALSE);
            if (!isInvLevel || StringUtils.isBlank(poNum)
                    || (mapping.getPoList() != null && !mapping.getPoList().isEmpty())) {
                continue;
            }
            BigDecimal qty = mapping.getrQty() != null ? mapping.getrQty()
                    : MRPUtil.convert(require.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            Object poId = require.getValue(RequireField.__PO_ID__.getName());
            MRPMCreatePlanOrder.addPlanOrder(mapping, poId == null ? null : String.valueOf(poId), poNum, qty);
            dataAmount++;
        }
        return null;
    }

    @Override
    public String getDesc() {
        return ResManager.loadKDString("库存计划", "MRPInventoryPlanStep_0", "mmc-mrp-mservice-calcnode");
    }
}
