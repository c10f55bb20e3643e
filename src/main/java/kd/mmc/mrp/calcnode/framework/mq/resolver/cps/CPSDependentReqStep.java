/*
 * Dependent-requirement step that skips the BOM service for CPS environments of type A and
 * otherwise keeps the parent's decision.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;

/**
 * CPS相关的相关需求计算步骤
 */
public class CPSDependentReqStep extends MRPMDependentReqNewStep {

    public CPSDependentReqStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    /**
     * CPS类型为A时不调用BOM服务
     */
    @Override
    protected boolean shouldCallBomService() {
        // A ctx that is not a KDCloudCPSEnv, or has another CPS type, falls through to the
        // inherited rule.
        if (ctx instanceof KDCloudCPSEnv) {
            if ("A".equals(((KDCloudCPSEnv) ctx).getCPSType())) {
                return false;
            }
        }
        return super.shouldCallBomService();
    }
}
