/*
 * Result of the dependent-requirement step. The dependent rows are written straight into the
 * requirement table and the mappings, so the result only carries the data amount.
 */
package kd.mmc.mrp.calcnode.framework.step.result;

/**
 * 相关需求步骤结果
 */
public class DependentReqResult extends AbstractSubStepResult {
}
