/*
 * Kind of resource a row belongs to: requirement, supply or BOM.
 */
package kd.mmc.mrp.model.enums;

public enum ResType {
    REQUIRE,
    SUPPLY,
    BOM
}
