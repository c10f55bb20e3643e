/*
 * The supply-organisation split of the new balance path. It runs MRPCalQty4SupplyOrg unchanged,
 * except that a virtual (jump-level) requirement is never treated as a part to split over the
 * supply network, the same rule MRPMDataBalanceNewStep applies.
 */
package kd.mmc.mrp.calcnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 供应组织数量计算（新平衡）
 */
public class MRPCalQty4SupplyOrgStep extends MRPCalQty4SupplyOrg {

    public MRPCalQty4SupplyOrgStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected boolean isFabricatedpart(RequireRowData row) {
        return super.isFabricatedpart(row)
                && !MRPUtil.convert(row.getValue(DefaultField.RequireField.IS_VIRTUAL_REQUIRE.getName()), false);
    }
}
