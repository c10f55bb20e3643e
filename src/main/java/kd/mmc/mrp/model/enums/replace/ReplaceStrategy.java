/*
 * Replacement strategy of a replace plan: whole, mixed, or whole and mixed; the value is the
 * stored code.
 */
package kd.mmc.mrp.model.enums.replace;

public enum ReplaceStrategy {
    WHOLE("A"),
    MIX("B"),
    WHOLE_AND_MIX("C");

    private final String value;

    ReplaceStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
