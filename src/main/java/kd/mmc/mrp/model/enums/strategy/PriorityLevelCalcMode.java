/*
 * How dependent requirements get their priority level: inherited from the parent requirement
 * (INHERIT) or calculated again (RECALC).
 */
package kd.mmc.mrp.model.enums.strategy;

public enum PriorityLevelCalcMode {
    INHERIT,
    RECALC
}
