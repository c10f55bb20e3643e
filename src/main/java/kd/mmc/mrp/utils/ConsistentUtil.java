/*
 * The "consistent supplier" mode of a plan (plan parameter isconsistsupplier): requirements of one
 * source keep the supplier recorded for them earlier (the run's consistent records).
 */
package kd.mmc.mrp.utils;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.PlanModel;

public final class ConsistentUtil {

    private ConsistentUtil() {
    }

    public static boolean isConsistSupplier(IMRPEnvProvider ctx) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        return planModel != null && MRPUtil.convert(planModel.getPlanDataByParam("isconsistsupplier", Boolean.FALSE), Boolean.FALSE);
    }
}
