/*
 * Supplies the concrete steps that the inherited resolver flow runs: a balance step chosen per
 * material, dependent-requirement calculation, plan-order creation and supply-org quantity
 * calculation. Every step is built on the inherited ctx. The mrpmDependentReqStep field is run by
 * executeDependentCalcStep and is also handed to the benchmark replace balance step.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrgStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMCreatePlanOrderStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceByBenchMarkReplaceStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceByReplaceStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceNewStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqStep;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPDataBalanceNewResolver extends MRPDataBalanceResolver {
    @Override
    protected MRPDataBalanceResult executeBalanceStep(){
        Object isIndependReplace = event.getParam(MultiThreadCacheKey.IS_INDEPENDENT_REPLACE);
        // Replace balancing needs a non-empty groupMIds and the independent-replace flag not set;
        // Boolean.FALSE is passed as convert's default.
        boolean isReplaceBalance = groupMIds != null && !groupMIds.isEmpty() && !MRPUtil.convert(isIndependReplace, Boolean.FALSE);
        if (isReplaceBalance) {
            // The benchmark variant also gets the benchmark structures, the LLC-sorted material
            // order and the dependent step.
            if (isBenchMarkBalance) {
                return (MRPDataBalanceResult) new MRPMDataBalanceByBenchMarkReplaceStep(ctx, true,
                        materialId, replaceDataBalanceStruct, benchMarkBalanceStruct,
                        normalBenchMarkBalanceStruct, sortBenchMarkMaterialByLLc, mrpmDependentReqStep).execute();
            } else {
                return (MRPDataBalanceResult) new MRPMDataBalanceByReplaceStep(ctx, true, materialId,
                        replaceDataBalanceStruct).execute();
            }
        }
        // With no groups, or with independent replace set, the plain new balance step runs.
        return (MRPDataBalanceResult) new MRPMDataBalanceNewStep(ctx, true).execute();
    }

    @Override
    protected void executeDependentCalcStep(){
        mrpmDependentReqStep.execute();
    }

    @Override
    protected MRPMDependentReqStep getDependentReqStep(){
        // CPSDependentReqStep extends this step type.
        return new MRPMDependentReqNewStep(ctx);
    }

    @Override
    protected String getPoNum(SimplePlanOrder spo, int mAttr) {
        return super.getPoNum(spo, mAttr);
    }

    @Override
    protected PlanOrderCreateResult executePlanOrderStep() {
        MRPMCreatePlanOrderStep mrpmCreatePlanOrderStep = new MRPMCreatePlanOrderStep(ctx);
        // The result is stored in the inherited field as well as returned.
        result = (PlanOrderCreateResult) mrpmCreatePlanOrderStep.execute();
        return result;
    }

    @Override
    protected void executeCalQty4SupplyOrg() {
        new MRPCalQty4SupplyOrgStep(ctx).execute();
    }
}
