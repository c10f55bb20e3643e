/*
 * Base data an MRP run looks up again and again, read from the database once and kept for the
 * run: materials (bd_material: number, name, variant flag, configuration properties, flex
 * metric, feature type), units (bd_measureunits: precision and rounding), manufacturing strategies
 * (mpdm_manustrategy), material manufacturing info (bd_materialmftinfo), production versions
 * (mpdm_mftversion) and plan scopes (msplan_planscope); the plan-scope relations the run keeps in
 * its store ("mpList_scope"); and the run's selection flags.
 */
package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.utils.MRPUtil;

public class CacheDatas {
    private static final String MATERIAL_FIELDS = "id,number,name,isvariant,configproperties,flexmetric";

    private final DynamicObject runLog;
    private final MtPlanInfoModel planInfoModel;
    private final String mrpContextId;

    private final ConcurrentMap<Long, Map<String, Object>> materials = new ConcurrentHashMap<>();
    private final Map<String, HashMap<String, Object>> id2ObjCache = new ConcurrentHashMap<>();
    private final ConcurrentMap<Long, Long> strategyRequireTypes = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Object[]> mftDatas = new ConcurrentHashMap<>();
    private final ConcurrentMap<Long, Long[]> mftVersions = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Long> planScopes = new ConcurrentHashMap<>();

    public CacheDatas(DynamicObject runLog, MtPlanInfoModel planInfoModel, String mrpContextId) {
        this.runLog = runLog;
        this.planInfoModel = planInfoModel;
        this.mrpContextId = mrpContextId;
    }

    // ------------------------------------------------------------------ run flags

    /** The run calculates selected demand bills (选单运算). */
    public boolean isSelectBillPlan() {
        return runLog.getBoolean("isselectbillplan");
    }

    /** The run calculates selected materials (选物料运算). */
    public boolean isSelectMaterialPlan() {
        return runLog.getBoolean("isselectmaterialplan");
    }

    /** A select-material run that places dependent requirements in plan scopes. */
    public boolean isSelectMaterialPlan4PlanScope() {
        return runLog.getBoolean("isselectmaterialplan4planscope");
    }

    // ------------------------------------------------------------------ materials and units

    /** The fields of a material (id, number, name, isvariant, configproperties, flexmetric); empty when unknown. */
    public Map<String, Object> getMaterial(String materialId) {
        long id = MRPUtil.convert(materialId, 0L);
        return materials.computeIfAbsent(id, k -> {
            Map<String, Object> material = new HashMap<>(8);
            DynamicObjectCollection rows = QueryServiceHelper.query("bd_material", MATERIAL_FIELDS,
                    new QFilter[] {new QFilter("id", "=", k)});
            if (!rows.isEmpty()) {
                for (String field : MATERIAL_FIELDS.split(",")) {
                    material.put(field, rows.get(0).get(field));
                }
            }
            return material;
        });
    }

    public String getConfigProperties(String materialId) {
        return (String) getMaterial(materialId).get("configproperties");
    }

    public Boolean getmIsVariantCache(String materialId) {
        return MRPUtil.convert(getMaterial(materialId).get("isvariant"), Boolean.FALSE);
    }

    /** The materials that belong to the feature types (configured BOMs name a feature type instead of a child). */
    public Set<Long> getChildByFeatureTypes(Set<Long> featureTypes) {
        Set<Long> children = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id",
                new QFilter[] {new QFilter("featuretype", "in", featureTypes)})) {
            children.add(row.getLong("id"));
        }
        return children;
    }

    /**
     * Unit id (text) -> its fields "precision" and "precisionaccount" (rounding), as text. The map
     * is live: units are added as they are first asked for.
     */
    public Map<String, HashMap<String, Object>> getId2ObjCache() {
        return id2ObjCache;
    }

    /** The fields of a unit, read into getId2ObjCache() when first asked for; null for an unknown unit. */
    public HashMap<String, Object> getUnit(String unitId) {
        HashMap<String, Object> unit = id2ObjCache.get(unitId);
        if (unit == null) {
            DynamicObjectCollection rows = QueryServiceHelper.query("bd_measureunits", "id,precision,precisionaccount",
                    new QFilter[] {new QFilter("id", "=", MRPUtil.convert(unitId, 0L))});
            if (rows.isEmpty()) {
                return null;
            }
            unit = new HashMap<>(2);
            unit.put("precision", String.valueOf(rows.get(0).getInt("precision")));
            unit.put("precisionaccount", rows.get(0).getString("precisionaccount"));
            id2ObjCache.put(unitId, unit);
        }
        return unit;
    }

    // ------------------------------------------------------------------ manufacturing

    /** The manufacturing strategy of the material plan of a material in an organisation; 0 when none. */
    public Long getManustrategyId(String materialId, String orgId) {
        Map<String, Object> info = planInfoModel.getMaterialPlanInfo(materialId, orgId, false);
        return info == null ? 0L : MRPUtil.convert(info.get("manustrategy"), 0L);
    }

    /** The requirement type of a manufacturing strategy; 0 when none. */
    public Long getStrategyRequireTypeCache(String strategyId) {
        long id = MRPUtil.convert(strategyId, 0L);
        return strategyRequireTypes.computeIfAbsent(id, k -> {
            DynamicObjectCollection rows = QueryServiceHelper.query("mpdm_manustrategy", "requiretype",
                    new QFilter[] {new QFilter("id", "=", k)});
            return rows.isEmpty() ? 0L : rows.get(0).getLong("requiretype");
        });
    }

    /**
     * The manufacturing info of a material in an organisation: [0] organisation, [1] warehouse,
     * [2] location, [6] source of the inventory info ("A" BOM, "B" manufacturing info, "C"
     * production version, "D" version or info), [7] its id, [8] key part, [9] stock allot; an
     * organisation without one gives zeros.
     */
    public Object[] getMftData4OrgAndMaterial(Long orgId, long materialId) {
        return mftDatas.computeIfAbsent(orgId + "\u0001" + materialId, k -> {
            Object[] data = {orgId, 0L, 0L, null, null, null, "", 0L, Boolean.FALSE, Boolean.FALSE};
            DynamicObjectCollection rows = QueryServiceHelper.query("bd_materialmftinfo",
                    "id,warehouse,location,invinfosrc,iskeypart,isstockallot",
                    new QFilter[] {new QFilter("createorg", "=", orgId), new QFilter("masterid", "=", materialId)});
            if (!rows.isEmpty()) {
                DynamicObject row = rows.get(0);
                data[1] = row.getLong("warehouse");
                data[2] = row.getLong("location");
                data[6] = MRPUtil.convert(row.getString("invinfosrc"), "");
                data[7] = row.getLong("id");
                data[8] = row.getBoolean("iskeypart");
                data[9] = row.getBoolean("isstockallot");
            }
            return data;
        });
    }

    /** A production version: [0] organisation, [1] warehouse, [2] location, [3] id, [4] work centre, [5] BOM; zeros when unknown. */
    public Long[] getMftVersion4Id(Long mftVersionId) {
        return mftVersions.computeIfAbsent(MRPUtil.convert(mftVersionId, 0L), k -> {
            DynamicObjectCollection rows = QueryServiceHelper.query("mpdm_mftversion", MftVersionQueryParam.FIELDS,
                    new QFilter[] {new QFilter("id", "=", k)});
            return rows.isEmpty() ? new Long[] {0L, 0L, 0L, 0L, 0L, 0L} : MftVersionQueryParam.toData(rows.get(0));
        });
    }

    /**
     * The production version of a material in an organisation that fits the query: its
     * manufacturing info, configuration, auxiliary property and extension values (a version that
     * leaves one empty fits any), valid on the date and for the quantity (its minimum and maximum, an empty maximum
     * meaning no limit); zeros when none fits.
     */
    public Long[] getMftVersion4orgAndMftInfo(MftVersionQueryParam param, Long time, BigDecimal qty) {
        QFilter[] filters = {new QFilter("createorg", "=", param.orgId), new QFilter("material", "=", param.materialId)};
        StringBuilder fields = new StringBuilder(MftVersionQueryParam.FIELDS);
        for (String extField : param.extFieldValues.keySet()) {
            fields.append(',').append(extField);
        }
        DynamicObject found = null;
        for (DynamicObject row : QueryServiceHelper.query("mpdm_mftversion", fields.toString(), filters)) {
            if (param.fits(row, time, qty) && (found == null || row.getLong("id") < found.getLong("id"))) {
                found = row;
            }
        }
        return found == null ? new Long[] {0L, 0L, 0L, 0L, 0L, 0L} : MftVersionQueryParam.toData(found);
    }

    // ------------------------------------------------------------------ plan scopes

    /** The plan scope (msplan_planscope) of an organisation's warehouse, else of the organisation; 0 when none. */
    public Long getPlanScope4orgAndWarehouse(Long orgId, Long warehouseId) {
        long warehouse = MRPUtil.convert(warehouseId, 0L);
        return planScopes.computeIfAbsent(orgId + "\u0001" + warehouse, k -> {
            long orgScope = 0L;
            for (DynamicObject row : QueryServiceHelper.query("msplan_planscope", "id,entryentity.warehouse as warehouse",
                    new QFilter[] {new QFilter("entryentity.org", "=", orgId)})) {
                long wh = row.getLong("warehouse");
                if (wh == warehouse && wh != 0L) {
                    return row.getLong("id");
                }
                if (wh == 0L && orgScope == 0L) {
                    orgScope = row.getLong("id");
                }
            }
            return orgScope;
        });
    }

    /**
     * The plan-scope relation data (JSON array) of a plan scope under the relation key of an
     * organisation and material, from the run's store ("mpList_scope"); with useOrgScope, the
     * organisation's own entry (scope "0") when the scope has none. Null when there is none.
     */
    @SuppressWarnings("unchecked")
    public String getPlanScopeCache(String key, String scopeId, boolean useOrgScope) {
        Map<String, String> scopes = (Map<String, String>) MRPCacheManager.getDStore(mrpContextId).mapGet("mpList_scope", key);
        if (scopes == null) {
            return null;
        }
        String value = scopes.get(scopeId);
        return value == null && useOrgScope ? scopes.get("0") : value;
    }

    /**
     * What a production version is looked up by: organisation and material, and optionally the
     * manufacturing info, configuration, auxiliary property and extension field values.
     */
    public static class MftVersionQueryParam {
        static final String FIELDS = "id,createorg,material,materialmftinfo,configure,auxproperty,warehouse,location,"
                + "workcenter,bom,effectdate,expdate,minqty,maxqty";

        private final Long orgId;
        private final Long materialId;
        private Long materialMftInfo = 0L;
        private Long configure = 0L;
        private Long auxproperty = 0L;
        private final Map<String, Object> extFieldValues = new HashMap<>(2);

        public MftVersionQueryParam(Long orgId, Long materialId) {
            this.orgId = orgId;
            this.materialId = materialId;
        }

        public void setMaterialMftInfo(Long materialMftInfo) {
            this.materialMftInfo = MRPUtil.convert(materialMftInfo, 0L);
        }

        public void setConfigure(Long configure) {
            this.configure = MRPUtil.convert(configure, 0L);
        }

        public void setAuxproperty(Long auxproperty) {
            this.auxproperty = MRPUtil.convert(auxproperty, 0L);
        }

        public void putAllExtFieldValues(Map<String, Object> values) {
            if (values != null) {
                extFieldValues.putAll(values);
            }
        }

        private boolean fits(DynamicObject version, Long time, BigDecimal qty) {
            if (!fits(version.getLong("materialmftinfo"), materialMftInfo) || !fits(version.getLong("configure"), configure)
                    || !fits(version.getLong("auxproperty"), auxproperty)) {
                return false;
            }
            Date effect = version.getDate("effectdate");
            Date expire = version.getDate("expdate");
            if (time != null && ((effect != null && effect.getTime() > time) || (expire != null && expire.getTime() < time))) {
                return false;
            }
            BigDecimal min = version.getBigDecimal("minqty");
            BigDecimal max = version.getBigDecimal("maxqty");
            if (qty != null && ((min != null && qty.compareTo(min) < 0)
                    || (max != null && max.signum() > 0 && qty.compareTo(max) > 0))) {
                return false;
            }
            for (Map.Entry<String, Object> e : extFieldValues.entrySet()) {
                if (version.containsProperty(e.getKey()) && version.get(e.getKey()) != null
                        && !String.valueOf(version.get(e.getKey())).equals(String.valueOf(e.getValue()))) {
                    return false;
                }
            }
            return true;
        }

        private static boolean fits(long versionValue, Long asked) {
            return versionValue == 0L || versionValue == asked;
        }

        private static Long[] toData(DynamicObject version) {
            return new Long[] {version.getLong("createorg"), version.getLong("warehouse"), version.getLong("location"),
                version.getLong("id"), version.getLong("workcenter"), version.getLong("bom")};
        }
    }
}
