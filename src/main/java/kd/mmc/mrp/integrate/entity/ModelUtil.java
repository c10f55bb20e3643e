/*
 * Questions about the kind of an MRP run that the calculation asks of its environment.
 */
package kd.mmc.mrp.integrate.entity;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;

public final class ModelUtil {
    private ModelUtil() {
    }

    /** The run is a plain MRP calculation: neither a shortage analysis (ASS) nor a kitting check (CPS). */
    public static boolean isMrpCalc(IMRPEnvProvider ctx) {
        return ctx instanceof KDCloudCPSEnv && !(ctx instanceof KDCloudASSEnv)
                && StringUtils.isBlank(((KDCloudCPSEnv) ctx).getCPSType());
    }
}
