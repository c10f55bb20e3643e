/*
 * Where the manufacturing strategy of a child comes from; the value is the code of the material
 * plan's isentrymanustrategy.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum ManustrategyConfirm {
    SUPERPARENT("A");

    private final String value;

    ManustrategyConfirm(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
