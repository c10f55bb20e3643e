/*
 * How requirement priority levels are applied when requirements are ordered: DYNAMIC orders by
 * the level computed in the run.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum PriorityLevelApplyType {
    DYNAMIC
}
