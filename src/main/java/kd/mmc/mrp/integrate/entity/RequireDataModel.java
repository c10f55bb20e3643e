/*
 * The output settings of the requirement side of an MRP run: the entities plan orders and
 * collaborative orders are saved to, and the run's options for them. It also holds, for one
 * balance round, the ids of the earlier plan orders and collaborative orders that a select-bill
 * plan deletes; every round owns its own copy of those sets.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;

public class RequireDataModel {
    private final PlanModel planModel;
    private final Set<Long> selectPlanDeleteOrderIds = new HashSet<>(4);
    private final Set<Long> selectPlanDeleteCollIds = new HashSet<>(4);

    public RequireDataModel(PlanModel planModel) {
        this.planModel = planModel;
    }

    /** Plan-order entity the plan saves to (e.g. mrp_planorder). */
    public String getOutputType() {
        return planModel.getPlanDataByParam("outputtype");
    }

    /** Collaborative-order entity the plan saves to (e.g. mrp_collaborativeorder). */
    public String getOutputCollaborativeorder() {
        return planModel.getPlanDataByParam("outputcollaborativeorder");
    }

    public Set<Long> getSelectPlanDeleteOrderIds() {
        return selectPlanDeleteOrderIds;
    }

    public Set<Long> getSelectPlanDeleteCollIds() {
        return selectPlanDeleteCollIds;
    }

    /** Supplies and requirements are matched by their flexible (auxiliary) properties. */
    public boolean isByFlex() {
        return planModel.getPlanDataByParam("isbyflex", Boolean.FALSE);
    }

    /** The run calculates a single level only (no BOM expansion below the selected materials). */
    public boolean isIs_single_calc() {
        return planModel.getPlanDataByParam("issinglecalc", Boolean.FALSE);
    }

    /** The output type is a plan-order entity: its metadata holds the plan order's entry entity. */
    public boolean isPlanOrderExtendEntity() {
        return EntityMetadataCache.getDataEntityType(getOutputType()).getAllEntities().containsKey("entryentity");
    }

    /** A requirement whose dimension value is empty matches supplies with any value. */
    public boolean r2sHavSNullValueMatch() {
        return planModel.getPlanDataByParam("isr2snullmatch", Boolean.FALSE);
    }
}
