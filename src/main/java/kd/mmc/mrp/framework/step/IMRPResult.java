/*
 * Result of one calculation step: the amount of data the step handled, plus whatever the
 * implementing result carries.
 */
package kd.mmc.mrp.framework.step;

/**
 * 运算步骤结果
 */
public interface IMRPResult {
    void setDataAmount(int dataAmount);

    int getDataAmount();
}
