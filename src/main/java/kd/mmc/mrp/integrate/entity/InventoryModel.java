/*
 * The inventory-level (库存水位) side of an MRP run: whether the plan plans by inventory levels
 * (reorder point or max/min inventory), and which materials are planned so in which
 * organisations, read once from the material plans (mpdm_materialplan, plan mode "A" reorder
 * point or "E" max/min).
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mpscmm.msplan.business.inventory.InvLevel;

public class InventoryModel {
    private final PlanModel planModel;
    private volatile Map<Long, Set<Long>> mtOrgs;

    public InventoryModel(PlanModel planModel) {
        this.planModel = planModel;
    }

    /** The plan's inventory level setting; null when the plan does not plan by inventory levels. */
    public InvLevel getInvLevel() {
        return planModel.isReorderPoint() || planModel.isMaxMinInventory() ? new InvLevel() : null;
    }

    /** Material id -> organisations that plan it by reorder point or max/min inventory. */
    public Map<Long, Set<Long>> getMtOrgsFromCache() {
        if (mtOrgs == null) {
            synchronized (this) {
                if (mtOrgs == null) {
                    Map<Long, Set<Long>> map = new HashMap<>(16);
                    QFilter filter = new QFilter("planmode", "in", new String[] {MaterialPlanMode.REORDERPOINT.getValue(),
                        MaterialPlanMode.MAXANDMININV.getValue()});
                    for (DynamicObject row : QueryServiceHelper.query(MtPlanInfoModel.ENTITY, "masterid,createorg",
                            new QFilter[] {filter})) {
                        map.computeIfAbsent(row.getLong("masterid"), k -> new HashSet<>(2)).add(row.getLong("createorg"));
                    }
                    mtOrgs = map;
                }
            }
        }
        return mtOrgs;
    }
}
