/*
 * Computes the priority level (__PRIORITY_LEVEL__) of the requirements in ctx.requireDatas() from
 * the plan's priority model (plan parameter "prioritymodel", entity msplan_priority_model), the
 * way MRPMDataBalanceByBenchMarkReplaceStep ranks requirements: each row is wrapped by
 * RequirePriorityComparatorByIdx.getMapWrapper, the wrappers are ordered by the model's
 * PriorityComparator (highest priority first), and the levels run from the row count down to 1.
 * In inherit mode the rows that already carry a level (dependent requirements keep their parent's)
 * keep it and only the others are ranked. Without a priority model nothing changes.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.calcnode.framework.step.comparator.RequirePriorityComparatorByIdx;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.MapWrapper;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;
import kd.mpscmm.msplan.business.helper.model.PriorityModelData;

/**
 * 需求优先级计算
 */
public class MRPMReuqirePriorityLevelCalcStep extends AbstractMRPSubStep {

    /** 继承优先级：已有优先级的需求（相关需求继承自父项）不重算 */
    private final boolean isInherit;

    public MRPMReuqirePriorityLevelCalcStep(IMRPEnvProvider ctx) {
        this(ctx, false);
    }

    public MRPMReuqirePriorityLevelCalcStep(IMRPEnvProvider ctx, boolean isInherit) {
        super(ctx);
        this.isInherit = isInherit;
    }

    @Override
    protected IMRPResult executeImpl() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        Object model = planModel.getPlanDataByParam("prioritymodel");
        long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : 0L;
        if (modelId <= 0L) {
            return null;
        }
        DynamicObject priorityModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "msplan_priority_model");
        List<PriorityModelData> ruleList = PriorityCalculationHelper.getPriorityModelDataListByModel(priorityModel);
        if (ruleList == null || ruleList.isEmpty()) {
            return null;
        }
        List<Integer> masks = PriorityCalculationHelper.initMaskByPriorityModelData(ruleList);
        String requireDim = priorityModel.getString("dbfieldval").split(",")[0].toUpperCase(Locale.ENGLISH);
        RequirementDataTable requireTbl = ctx.requireDatas();
        TreeSet<MapWrapper> sorted = new TreeSet<>(new PriorityCalculationHelper.PriorityComparator(masks, ruleList));
        for (int idx = 0; idx < requireTbl.size(); idx++) {
            if (isInherit && requireTbl.getValue(RequireField.__PRIORITY_LEVEL__.getName(), idx) != null) {
                continue;
            }
            sorted.add(RequirePriorityComparatorByIdx.getMapWrapper(ctx, ruleList, requireDim, idx));
        }
        int priority = sorted.size();
        for (MapWrapper mapWrapper : sorted) {
            requireTbl.updateValue(RequireField.__PRIORITY_LEVEL__.getName(), mapWrapper.getRow(), priority--);
        }
        dataAmount = sorted.size();
        return null;
    }

    @Override
    public String getDesc() {
        return ResManager.loadKDString("需求优先级计算", "MRPMReuqirePriorityLevelCalcStep_0", "mmc-mrp-mservice-calcnode");
    }
}
