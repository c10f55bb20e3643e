/*
 * The plan-scope relation of an organization in the plan (PlanModel.getPriorityRelations()): the
 * plan scope the organization's requirements and supplies fall in when no warehouse decides it.
 * An organization without relation gets an empty one (scope 0).
 */
package kd.mmc.mrp.model.struct;

public class SupplyStruct {

    private Long planScope = 0L;

    public Long getPlanScope() {
        return planScope;
    }

    public void setPlanScope(Long planScope) {
        this.planScope = planScope;
    }
}
