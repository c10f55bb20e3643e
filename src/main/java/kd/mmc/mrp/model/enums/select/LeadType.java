/*
 * Lead-time type of a material (fixed or dynamic); the value is the code stored in the
 * requirement's lead type column.
 */
package kd.mmc.mrp.model.enums.select;

public enum LeadType {
    FIXED("A"),
    DYNAMIC("B");

    private final String value;

    LeadType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
