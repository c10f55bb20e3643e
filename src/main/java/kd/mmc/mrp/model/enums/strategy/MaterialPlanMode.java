/*
 * Plan mode of a material (reorder point, MRP, MPS, max/min inventory); the value is the one-
 * letter code of the material plan's planmode.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum MaterialPlanMode {
    REORDERPOINT("A"),
    MRP("B"),
    MPS("C"),
    MAXANDMININV("E");

    private final String value;

    MaterialPlanMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
