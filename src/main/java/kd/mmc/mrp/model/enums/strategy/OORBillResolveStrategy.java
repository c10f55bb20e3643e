/*
 * How the run treats out-of-range (OOR) bills: RECORDEXCEPTIONTAG keeps them and records an
 * exception tag on them.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum OORBillResolveStrategy {
    RECORDEXCEPTIONTAG
}
