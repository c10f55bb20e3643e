/*
 * The plan settings (计划方案) of an MRP run: the record of entity mrp_plansetting that the run log
 * names, with its organisations (requirement and supply organisations, demand groups, plan
 * scopes), its resource models (supply priority, cascade adjustment, supply-to-requirement mark),
 * the on-work supply -> requirement column map, and the supply networks the plan meets. Values
 * not on the plan (such as the plan date) are read from the run log.
 */
package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.struct.OrgSupplyStruct;
import kd.mmc.mrp.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.utils.MRPUtil;

public class PlanModel {
    private final DynamicObject plan;
    private final DynamicObject runLog;
    private final Set<String> planModes = new HashSet<>(4);
    private final HashSet<String> requireOrgs = new HashSet<>(4);
    private final Set<String> supplyOrgs = new HashSet<>(4);
    private final Set<String> onWayTransferOrgs = new HashSet<>(2);
    private final Map<String, String> demandGroups = new HashMap<>(4);
    private final Map<String, SupplyStruct> priorityRelations = new HashMap<>(4);
    /** model id -> modelentry row of the model */
    private final Map<String, DynamicObject> models = new HashMap<>(4);
    private final Map<String, String> wipSupply2Require = new LinkedHashMap<>(4);
    private final ConcurrentMap<String, SupplyOrgTypeStruct> supplyNetworks = new ConcurrentHashMap<>();

    public PlanModel(DynamicObject plan, DynamicObject runLog) {
        this.plan = plan;
        this.runLog = runLog;
        String modes = plan.getString("planmode");
        if (modes != null) {
            for (String mode : modes.split(",")) {
                if (!mode.trim().isEmpty()) {
                    planModes.add(mode.trim());
                }
            }
        }
        for (DynamicObject org : plan.getDynamicObjectCollection("orgentry")) {
            String orgId = String.valueOf(org.getLong("org"));
            if (org.getBoolean("isrequireorg")) {
                requireOrgs.add(orgId);
            }
            if (org.getBoolean("issupplyorg")) {
                supplyOrgs.add(orgId);
            }
            if (org.getBoolean("isonwaytransfer")) {
                onWayTransferOrgs.add(orgId);
            }
            if (org.getLong("demandgroup") != 0L) {
                demandGroups.put(orgId, String.valueOf(org.getLong("demandgroup")));
            }
            SupplyStruct relation = new SupplyStruct();
            relation.setPlanScope(org.getLong("planscope"));
            priorityRelations.put(orgId, relation);
        }
        for (DynamicObject model : plan.getDynamicObjectCollection("modelentry")) {
            models.put(String.valueOf(model.getLong("resmodel")), model);
        }
        for (DynamicObject wip : plan.getDynamicObjectCollection("wipentry")) {
            wipSupply2Require.put(wip.getString("requirefield"), wip.getString("supplyfield"));
        }
    }

    /** A field of the plan (or, when the plan has no such field, of the run log); null when absent. */
    @SuppressWarnings("unchecked")
    public <T> T getPlanDataByParam(String key) {
        if (plan.containsProperty(key)) {
            return (T) plan.get(key);
        }
        return runLog.containsProperty(key) ? (T) runLog.get(key) : null;
    }

    /** As getPlanDataByParam(key), converted to the class of defaultValue; defaultValue when absent. */
    public <T> T getPlanDataByParam(String key, T defaultValue) {
        return MRPUtil.convert(getPlanDataByParam(key), defaultValue);
    }

    /** The plan's dynamic object. */
    public DynamicObject getPlan() {
        return plan;
    }

    public HashSet<String> getRequirorgs() {
        return requireOrgs;
    }

    public Collection<String> getSupplyorgs() {
        return supplyOrgs;
    }

    /** The demand group of an organisation; null when it belongs to none. */
    public String getDemandGroupByOrg(String orgId) {
        return demandGroups.get(orgId);
    }

    /** Demand group -> its organisations. */
    public Map<Long, Set<Long>> getDemandGroups() {
        Map<Long, Set<Long>> groups = new HashMap<>(demandGroups.size());
        for (Map.Entry<String, String> e : demandGroups.entrySet()) {
            groups.computeIfAbsent(Long.valueOf(e.getValue()), k -> new HashSet<>(2)).add(Long.valueOf(e.getKey()));
        }
        return groups;
    }

    public Map<String, SupplyStruct> getPriorityRelations() {
        return priorityRelations;
    }

    public Map<String, String> getWipSupply2Require() {
        return wipSupply2Require;
    }

    public boolean isEnablePlanScope() {
        return plan.getBoolean("isenableplanscope");
    }

    public boolean isReserve() {
        return plan.getBoolean("isreserve");
    }

    public String getOcpWeakReserve() {
        return plan.getString("ocpweakreserve");
    }

    public boolean isOnWayTransfer(String requireOrgId) {
        return onWayTransferOrgs.contains(requireOrgId);
    }

    /** Whether the plan runs a plan mode (MaterialPlanMode value). */
    public boolean hasPlanMode(MaterialPlanMode mode) {
        return planModes.contains(mode.getValue());
    }

    public boolean isReorderPoint() {
        return hasPlanMode(MaterialPlanMode.REORDERPOINT);
    }

    public boolean isMaxMinInventory() {
        return hasPlanMode(MaterialPlanMode.MAXANDMININV);
    }

    /** The plan's settings row of a resource model, or null when the plan does not name the model. */
    public DynamicObject getModelSetting(String modelId) {
        return modelId == null ? null : models.get(modelId);
    }

    /** Supplies of this model become requirements (on-work supplies of a supply model). */
    public boolean isToRequireSpMark(String modelId) {
        DynamicObject model = getModelSetting(modelId);
        return model != null && model.getBoolean("istorequirespmark");
    }

    /**
     * The supplying organisations of orgId for a material in the supply network (entity
     * msplan_supplynetwork, entry: demand organisation, supplying organisation, ratio, strategy
     * "A" from inventory / "B" receive, transit days; an entry without material serves every
     * material); null when the network has no entry for them.
     */
    public SupplyOrgTypeStruct getSupplyOrgTypeStruct(Long supplyNetwork, String orgId, String materialId) {
        String key = supplyNetwork + "\u0001" + orgId + "\u0001" + materialId;
        SupplyOrgTypeStruct struct = supplyNetworks.computeIfAbsent(key, k -> loadSupplyNetwork(supplyNetwork, orgId, materialId));
        return struct.getMap().isEmpty() ? null : struct;
    }

    private static SupplyOrgTypeStruct loadSupplyNetwork(Long supplyNetwork, String orgId, String materialId) {
        SupplyOrgTypeStruct struct = new SupplyOrgTypeStruct();
        long org = MRPUtil.convert(orgId, 0L);
        long material = MRPUtil.convert(materialId, 0L);
        QFilter[] filters = {new QFilter("id", "=", supplyNetwork), new QFilter("entryentity.demandorg", "=", org)};
        try (DataSet ds = QueryServiceHelper.queryDataSet("PlanModel", "msplan_supplynetwork",
                "entryentity.material as material,entryentity.supplyorg as supplyorg,entryentity.ratio as ratio,"
                        + "entryentity.supplystrategy as supplystrategy,entryentity.transdays as transdays",
                filters, null)) {
            for (Row row : ds) {
                long m = MRPUtil.convert(row.getLong("material"), 0L);
                if (m != 0L && m != material) {
                    continue;
                }
                BillSupplyStrategy strategy = null;
                for (BillSupplyStrategy s : BillSupplyStrategy.values()) {
                    if (s.getValue().equals(row.getString("supplystrategy"))) {
                        strategy = s;
                    }
                }
                BigDecimal ratio = MRPUtil.convert(row.getBigDecimal("ratio"), BigDecimal.ONE);
                int transDays = MRPUtil.convert(row.get("transdays"), 0);
                struct.getMap().put(String.valueOf(row.getLong("supplyorg")), new OrgSupplyStruct(ratio, strategy, transDays));
            }
        }
        return struct;
    }
}
