/*
 * How a replacement material stands in for the main material: replace (取代) or substitute (替代); the
 * value is the code stored in the BOM's replace method column.
 */
package kd.mmc.mrp.model.enums.replace;

public enum ReplaceMethod {
    REPLACE("A"),
    SUBSTITUTE("B");

    private final String value;

    ReplaceMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
