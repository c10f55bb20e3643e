/*
 * The plan-order step of the new balance path (MRPDataBalanceNewResolver). It creates, completes
 * and caches the plan orders exactly as MRPMCreatePlanOrder does; the new path differs upstream,
 * in which mappings its balance steps leave able to generate plan orders.
 */
package kd.mmc.mrp.calcnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 计划订单生成（新平衡）
 */
public class MRPMCreatePlanOrderStep extends MRPMCreatePlanOrder {

    public MRPMCreatePlanOrderStep(IMRPEnvProvider ctx) {
        super(ctx);
    }
}
