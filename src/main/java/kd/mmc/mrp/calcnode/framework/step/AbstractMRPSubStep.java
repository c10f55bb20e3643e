/*
 * Base of the calculation steps. A step is built on the run's environment and run once through
 * execute(), which calls executeImpl() and returns its result unchanged; a result that reports no
 * data amount of its own gets the amount the step counted in dataAmount. With detail logging on,
 * execute() logs the step's description, data amount and time.
 */
package kd.mmc.mrp.calcnode.framework.step;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * MRP运算子步骤
 */
public abstract class AbstractMRPSubStep {
    private static final Log logger = LogFactory.getLog(AbstractMRPSubStep.class);

    protected IMRPEnvProvider ctx;

    /** 步骤处理的数据量 */
    protected int dataAmount;

    protected AbstractMRPSubStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    public IMRPResult execute() {
        long start = System.currentTimeMillis();
        IMRPResult result = executeImpl();
        if (result != null && result.getDataAmount() == 0) {
            result.setDataAmount(dataAmount);
        }
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-step: %s, desc: %s, dataAmount: %s, timecost: %s(ms)",
                    ctx.getMRPContextId(), getClass().getSimpleName(), getDesc(),
                    result != null ? result.getDataAmount() : dataAmount, System.currentTimeMillis() - start));
        }
        return result;
    }

    protected abstract IMRPResult executeImpl();

    /**
     * 步骤说明
     */
    public abstract String getDesc();
}
