/*
 * Applies safety-stock requirements as ordinary requirements (SAFE_INV_REQUIRE_APPLY_MODE
 * "REQUIRE_ADJUST"). It runs before the requirement adjustment. A safety-stock requirement
 * (ISSTOCK) is otherwise only recorded per organisation by the new balance step and kept out of
 * the balance; here each one without an exception is marked to take part in the balance
 * (SAFEINVTYPE "A"), and one dated before the plan date is brought forward to the plan date
 * unless the plan allows past dates. Requirements already of type "A" are left as they are.
 */
package kd.mmc.mrp.calcnode.framework.step;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 安全库存需求提前调整
 */
public class MRPMSafeInvResolveStep extends AbstractMRPSubStep {

    /** 参与平衡的安全库存类型 */
    private static final String BALANCE_TYPE = "A";

    public MRPMSafeInvResolveStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected IMRPResult executeImpl() {
        RequirementDataTable requireTbl = ctx.requireDatas();
        long planDate = ctx.getPlanDate().getTime();
        for (int i = 0; i < requireTbl.size(); i++) {
            RequireRowData row = requireTbl.fetchRow(i);
            if (!MRPUtil.convert(row.getValue(RequireField.ISSTOCK.getName()), Boolean.FALSE)
                    || BALANCE_TYPE.equals(String.valueOf((Object) row.getValue(RequireField.SAFEINVTYPE.getName())))
                    || row.getValue(RequireField.EXCEPTIONNUMBER.getName()) != null) {
                continue;
            }
            long date = MRPUtil.convert(row.getValue(RequireField.DATE.getName()), planDate);
            if (date < planDate && !ctx.isAllowPast()) {
                row.update(RequireField.DATE.getName(), planDate);
            }
            row.update(RequireField.SAFEINVTYPE.getName(), BALANCE_TYPE);
            dataAmount++;
        }
        return null;
    }

    @Override
    public String getDesc() {
        return ResManager.loadKDString("安全库存需求提前调整", "MRPMSafeInvResolveStep_0", "mmc-mrp-mservice-calcnode");
    }
}
