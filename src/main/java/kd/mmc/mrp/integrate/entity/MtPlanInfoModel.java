/*
 * Material plan info (物料计划信息) of an MRP run: the records of entity mpdm_materialplan of a
 * material (masterid) in an organisation (createorg), as field -> value maps (fields without a
 * value are left out). A material may have several records that differ in an extension field
 * (such as auxproperty); the one whose extension fields equal the requirement's is chosen, else
 * one that leaves them empty. Records are read once per material and organisation.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.utils.MRPUtil;

public class MtPlanInfoModel {
    static final String ENTITY = "mpdm_materialplan";
    private static final String[] FIELDS = {"id", "masterid", "createorg", "planmode", "realplanmode", "materialattr",
        "auxproperty", "supplynetwork", "isentrymanustrategy", "manustrategy", "demandmergerule", "batchpolicy",
        "fixedperiod", "dynamiccycle", "specifiedperiod", "leadtimetype", "fixedleadtime", "changeleadtime",
        "changebatch", "inspectionleadtime", "preprocessingtime", "postprocessingtime", "min", "max", "reorderpoint",
        "inv_not_allow_strategy", "wastagerateformula", "calendar", "minlotsize", "lotincrement", "maxlotsize",
        "fixedlotsize", "advanceadjust", "delayadjust", "tolerofdelay", "toleroforward"};

    private final ConcurrentMap<String, List<Map<String, Object>>> plans = new ConcurrentHashMap<>();

    /** The plan info with no extension values asked; a copy when isCopy, else the shared map. Null when none. */
    public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, boolean isCopy) {
        Map<String, Object> info = getMaterialPlanInfo(materialId, orgId, Collections.<String, Object>emptyMap());
        return info != null && isCopy ? new HashMap<>(info) : info;
    }

    /** The plan info that matches the extension values; null when the material has none in the organisation. */
    public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, Map<String, Object> extVals) {
        long material = MRPUtil.convert(materialId, 0L);
        long org = MRPUtil.convert(orgId, 0L);
        if (material == 0L || org == 0L) {
            return null;
        }
        List<Map<String, Object>> infos = plans.computeIfAbsent(material + "\u0001" + org, k -> load(material, org));
        Map<String, Object> generic = null;
        for (Map<String, Object> info : infos) {
            int match = matches(info, extVals);
            if (match > 0) {
                return info;
            }
            if (match == 0 && generic == null) {
                generic = info;
            }
        }
        return generic;
    }

    /** 1 when every extension value is equal, 0 when the info leaves the others empty, -1 otherwise. */
    private static int matches(Map<String, Object> info, Map<String, Object> extVals) {
        int result = 1;
        for (Map.Entry<String, Object> e : extVals.entrySet()) {
            Object value = info.get(e.getKey());
            if (value == null || "0".equals(String.valueOf(value))) {
                result = 0;
            } else if (!String.valueOf(value).equals(String.valueOf(e.getValue()))) {
                return -1;
            }
        }
        return result;
    }

    private static List<Map<String, Object>> load(long material, long org) {
        List<Map<String, Object>> infos = new ArrayList<>(1);
        QFilter[] filters = {new QFilter("masterid", "=", material), new QFilter("createorg", "=", org)};
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, String.join(",", FIELDS), filters)) {
            Map<String, Object> info = new HashMap<>(FIELDS.length);
            for (String field : FIELDS) {
                Object value = row.get(field);
                if (value != null) {
                    info.put(field, value);
                }
            }
            infos.add(info);
        }
        return infos;
    }
}
