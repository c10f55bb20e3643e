/*
 * Builds dependent requirements in the same way as MRPMDependentReqStep, with changes to how
 * materials are classified and how dates are worked out. createDependentRequire and doUpdateDate
 * only pass through to the parent. calcDate runs the shared date calculation and then gives the
 * net-demand plugin a hook. syncDateCalcSettings picks the parent date that anchors a child's
 * dates, either from plan parameters for each material attribute (V1) or from fixed attribute
 * rules (V0), and then passes it to the parent class's date sync.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

public class MRPMDependentReqNewStep extends MRPMDependentReqStep {

    public MRPMDependentReqNewStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected boolean isFabricatedpart(RequireRowData row) {
        int value = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), Integer.valueOf(10070));
        // Only STORAGEPART counts here. A missing attribute defaults to 10070.
        if (MaterialAttribute.STORAGEPART.getValue() == value ) {
            return true;
        }
        return false;
    }
    @Override
    public void createDependentRequire(DataBalanceTable.RSMapping mapping, RequireRowData rData,
                                       BigDecimal rQty, HashMap<Integer, BigDecimal> rQtyMap, HashMap<Integer, BigDecimal> parentQuota, HashMap<Integer, Integer> parentBalancePeriod,
                                       Map<String, ReplaceStruct> repStructs, List<Integer> children, int childIdx, String bomFID, int childrenListIdx)
    {
        super.createDependentRequire( mapping,  rData,   rQty,  rQtyMap,  parentQuota,  parentBalancePeriod,
                 repStructs,  children,  childIdx,  bomFID, childrenListIdx);
    }

    @Override
    public void doUpdateDate(RequireRowData rData, RequireRowData dependent) {
        super.doUpdateDate(rData,dependent);
    }

    @Override
    public void calcDate(RequireRowData require, BigDecimal qty) {
        // The plugin hook runs after MRPUtil.calcDate, so it sees the dates already computed for
        // require and can change them.
        MRPUtil.calcDate(require, qty, this.ctx);
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = this.ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.afterCalcOrderDate(this.ctx.getMrpSdkEnv(), require, qty);
        }
    }

    @Override
    public boolean syncDateCalcSettings(RequireRowData parent, RequireRowData dependent, RowData bomEntryRow, Integer parentBalancePeriod) {
        // A check on whether V1 is supported for the dependent's material attribute is passed to
        // MRPUtil.methodReplace, together with the V1 and V0 variants.
        return MRPUtil.methodReplace(
                () -> {
                    int mt = MRPUtil.convert(dependent.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
                            Integer.valueOf(10070));
                    return MRPUtil.isV1Supported(ctx, mt);
                },
                ()-> this.syncDateCalcSettingsV1(parent, dependent, bomEntryRow, parentBalancePeriod),
                ()->syncDateCalcSettingsV0(parent, dependent, bomEntryRow, parentBalancePeriod));
    }
    private boolean syncDateCalcSettingsV1(RequireRowData  parent, RequireRowData dependent, RowData bomEntryRow, Integer parentBalancePeriod)
    {
        Map<String, Map<String, String>> params = ctx.getPlanBizParam();
        int mt = MRPUtil.convert(dependent.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
                Integer.valueOf(10070));
        // Plan business parameters are keyed by the material attribute's code as a string.
        Map<String, String> dateSettings = params.get(String.valueOf(mt));
        // A "cdatefrom" value of "A" anchors the child on the parent's start date. Any other value
        // anchors it on the parent's order date.
        String dateField4Start = "A".equals(dateSettings.get("cdatefrom")) ?
                DefaultField.RequireField.__START_DATE__.getName()
                :
                DefaultField.RequireField.__ORDER_DATE__.getName();
        boolean ret= super.syncDateCalcSettings(
                (Long) parent.getValue(dateField4Start),parent,dependent,bomEntryRow, parentBalancePeriod);
        return ret;

    }
    private boolean syncDateCalcSettingsV0(RequireRowData  parent, RequireRowData dependent, RowData bomEntryRow, Integer parentBalancePeriod)
    {
        int value = MRPUtil.convert(dependent.getValue(DefaultField.RequireField.MATERIALATTR.getName()), Integer.valueOf(10070));
        Long parentStart = (Long) parent.getValue(DefaultField.RequireField.__START_DATE__.getName());
        // Only FABRICATEDPART children use the parent's start date. STORAGEPART and every other
        // attribute use the parent's order date. Example: a purchased-part child gets
        // __ORDER_DATE__.
        if (value == MaterialAttribute.FABRICATEDPART.getValue()){
            parentStart = (Long) parent.getValue(DefaultField.RequireField.__START_DATE__.getName());
        }else if (value == MaterialAttribute.STORAGEPART.getValue()){
            parentStart = (Long) parent.getValue(DefaultField.RequireField.__ORDER_DATE__.getName());
        }else {
            parentStart = (Long) parent.getValue(DefaultField.RequireField.__ORDER_DATE__.getName());
        }
        return super.syncDateCalcSettings(parentStart,parent,dependent,bomEntryRow, parentBalancePeriod);
    }
}
