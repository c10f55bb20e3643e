/*
 * Where a dependent requirement is supplied from in a plan that uses plan scopes: the supplying
 * organisation, warehouse and location, taken from the BOM entry, the material's manufacturing
 * info or the production version (the material's "inventory info source" picks which). A
 * warehouse left empty there is taken from the plan-scope relation of the organisation and
 * material (array elements 8 and 9 of the relation data).
 */
package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;

import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.utils.MRPUtil;

public class PlanScopeModel {
    private final CacheDatas cacheDatas;
    private final PlanModel planModel;

    public PlanScopeModel(CacheDatas cacheDatas, PlanModel planModel) {
        this.cacheDatas = cacheDatas;
        this.planModel = planModel;
    }

    /** From the BOM entry's supplying organisation, warehouse and location ({org, warehouse, location}). */
    public Long[] getSupplyOrgAndWareHouse4Bom(Long[] orgWhShip, Long orgId, String cacheKey) {
        return complete(orgWhShip[0], orgWhShip[1], orgWhShip[2], orgId, cacheKey);
    }

    /** From the manufacturing info (CacheDatas.getMftData4OrgAndMaterial). */
    public Long[] getSupplyOrgAndWareHouse4MaterialMftInfo(Object[] mftDatas, Long orgId, String cacheKey) {
        return complete(MRPUtil.convert(mftDatas[0], 0L), MRPUtil.convert(mftDatas[1], 0L),
                MRPUtil.convert(mftDatas[2], 0L), orgId, cacheKey);
    }

    /** From the production version (CacheDatas.getMftVersion4Id). */
    public Long[] getSupplyOrgAndWareHouse4MftVersion(Long[] mftVersionData, Long orgId, String cacheKey) {
        return complete(mftVersionData[0], mftVersionData[1], mftVersionData[2], orgId, cacheKey);
    }

    /** From the production version when there is one, else from the manufacturing info. */
    public Long[] getSupplyOrgAndWareHouse4MftVersionOrMftInfo(Long[] mftVersionData, Object[] mftDatas, Long orgId,
            String cacheKey) {
        if (mftVersionData != null && MRPUtil.convert(mftVersionData[3], 0L) > 0L) {
            return getSupplyOrgAndWareHouse4MftVersion(mftVersionData, orgId, cacheKey);
        }
        return getSupplyOrgAndWareHouse4MaterialMftInfo(mftDatas, orgId, cacheKey);
    }

    private Long[] complete(Long org, Long warehouse, Long location, Long orgId, String cacheKey) {
        Long supplyOrg = MRPUtil.convert(org, 0L) > 0L ? org : orgId;
        Long wh = MRPUtil.convert(warehouse, 0L);
        Long loc = MRPUtil.convert(location, 0L);
        if (wh == 0L) {
            SupplyStruct relation = planModel.getPriorityRelations().get(String.valueOf(supplyOrg));
            String scope = relation == null ? "0" : String.valueOf(relation.getPlanScope());
            String cacheValue = cacheDatas.getPlanScopeCache(cacheKey, scope, true);
            if (cacheValue != null) {
                Object[] data = JSON.parseObject(cacheValue, Object[].class);
                wh = data.length > 8 ? MRPUtil.convert(data[8], 0L) : 0L;
                loc = data.length > 9 ? MRPUtil.convert(data[9], 0L) : loc;
            }
        }
        return new Long[] {supplyOrg, wh, loc};
    }
}
