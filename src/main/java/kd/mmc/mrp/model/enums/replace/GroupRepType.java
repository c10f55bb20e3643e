/*
 * Group replacement class of a replacement material; the value is the stored code.
 */
package kd.mmc.mrp.model.enums.replace;

public enum GroupRepType {
    MAX_CPS("A");

    private final String value;

    GroupRepType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
