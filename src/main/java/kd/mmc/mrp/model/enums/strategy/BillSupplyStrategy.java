/*
 * Supply strategy of a requirement (from inventory or by receipt); the value is the code stored in
 * its supply strategy column.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum BillSupplyStrategy {
    INVENTORY("A"),
    RECEIVE("B");

    private final String value;

    BillSupplyStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
