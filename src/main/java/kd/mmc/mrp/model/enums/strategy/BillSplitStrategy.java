/*
 * Whether a supply bill may be split when it is only partly used: not at all (NONE) or only as a
 * whole (WHOLE).
 */
package kd.mmc.mrp.model.enums.strategy;

public enum BillSplitStrategy {
    NONE,
    WHOLE
}
