/*
 * Keeps the data amount a step reports through IMRPResult. getDataAmount returns the value last
 * set, or zero before any call.
 */
package kd.mmc.mrp.calcnode.framework.step.result;

import kd.mmc.mrp.framework.step.IMRPResult;

/**
 * 执行步骤返回的结果
 */
public class AbstractSubStepResult implements IMRPResult {


    private int  dataAmount;

    @Override
    public void setDataAmount(int dataAmount) {
        this.dataAmount = dataAmount;
    }

    public int getDataAmount() {
        return dataAmount;
    }
}
