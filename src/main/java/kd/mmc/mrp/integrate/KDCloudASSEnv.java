/*
 * The environment of a shortage analysis run (累资/ASS, isass on the run log). Besides the MRP
 * environment it knows the run's constraints: the material attributes whose shortage is output
 * (assrange), the constraint cycle in days (asscycle), the materials constrained by lead time
 * (run log entry constraintentry: type "1" lead time, "2" lead time only), the material group
 * standard of the reports (materialgroup), the source run of a recalculation (srcrunlog), the
 * demand groups of the plan's organisations, and the supplier capacities (mrp_supcapacity).
 */
package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.integrate.entity.PlanModel;

public class KDCloudASSEnv extends KDCloudCPSEnv {
    private static final String LEAD_TIME = "1";
    private static final String LEAD_TIME_ONLY = "2";

    private final Set<String> assRange = new HashSet<>(4);
    private final Map<String, String> constraints = new HashMap<>(8);
    /** demand group + '\u0001' + material -> capacity; filled once, shared by every copy. */
    private final Map<String, BigDecimal> capacities = new HashMap<>(8);
    private final Set<String> capacityMaterials = new HashSet<>(8);
    private final DynamicObject[] srcRunLog = new DynamicObject[1];

    protected KDCloudASSEnv(String mrpContextId, DynamicObject runLog) {
        super(mrpContextId, runLog);
        String range = runLog.getString("assrange");
        if (range != null) {
            for (String attr : range.split(",")) {
                if (!attr.trim().isEmpty()) {
                    assRange.add(attr.trim());
                }
            }
        }
        for (DynamicObject constraint : runLog.getDynamicObjectCollection("constraintentry")) {
            constraints.put(String.valueOf(constraint.getLong("material")), constraint.getString("constrainttype"));
        }
        PlanModel planModel = getService(PlanModel.class);
        for (DynamicObject cap : QueryServiceHelper.query("mrp_supcapacity", "material,org,qty",
                new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)})) {
            String material = String.valueOf(cap.getLong("material"));
            String group = planModel.getDemandGroupByOrg(String.valueOf(cap.getLong("org")));
            String key = (group == null ? "0" : group) + "\u0001" + material;
            BigDecimal qty = cap.getBigDecimal("qty") == null ? BigDecimal.ZERO : cap.getBigDecimal("qty");
            capacities.merge(key, qty, BigDecimal::add);
            capacityMaterials.add(material);
        }
    }

    @Override
    public KDCloudASSEnv clone() {
        return (KDCloudASSEnv) super.clone();
    }

    /** The run log of this shortage analysis (id, isrecalc, ...). */
    public DynamicObject getASSRunLog() {
        return getRunLog();
    }

    /** The run a recalculation recalculates; null when the run names none. */
    public DynamicObject getSrcRunLog() {
        synchronized (srcRunLog) {
            DynamicObject ref = getRunLog().getDynamicObject("srcrunlog");
            if (srcRunLog[0] == null && ref != null) {
                srcRunLog[0] = BusinessDataServiceHelper.loadSingleFromCache(ref.getPkValue(), RUN_LOG_ENTITY);
            }
            return srcRunLog[0];
        }
    }

    /** The constraint cycle in days (约束周期). */
    public int getAssCycle() {
        return getRunLog().getInt("asscycle");
    }

    /** Material attributes (codes as text) whose shortage is output. */
    public Set<String> getAssRangeSet() {
        return assRange;
    }

    /** Material group standard the reports group materials by. */
    public long getMaterialGroup() {
        return getRunLog().getLong("materialgroup");
    }

    /** Demand group -> its organisations. */
    public Map<Long, Set<Long>> getDemandMap() {
        return getService(PlanModel.class).getDemandGroups();
    }

    /** Supplier capacity by demand group + '\u0001' + material (demand group 0 for organisations in none). */
    public Map<String, BigDecimal> getCpMap() {
        return capacities;
    }

    /** The material has supplier capacity maintained. */
    public boolean isSupCapMaterialSet(String materialId) {
        return capacityMaterials.contains(materialId);
    }

    /** The material's supplies are constrained by its lead time. */
    public boolean isLtMaterial(String materialId) {
        return LEAD_TIME.equals(constraints.get(materialId));
    }

    /** The material's supplies are constrained by its lead time only. */
    public boolean isOnlyLtMaterial(String materialId) {
        return LEAD_TIME_ONLY.equals(constraints.get(materialId));
    }
}
