/*
 * Adjustment suggested for a supply bill: none, advance, delay or cancel. getValue() is the code
 * kept in the supply's __ADJUST_FLAG__ column, getAlias() the code written to a detail entry's
 * "adjustsuggest".
 */
package kd.mmc.mrp.model.enums.strategy;

public enum BillAdjustStrategy {
    NONE(0, "A"),
    ADVANCE(1, "B"),
    DELAY(2, "C"),
    CANCEL(3, "D");

    private final int value;
    private final String alias;

    BillAdjustStrategy(int value, String alias) {
        this.value = value;
        this.alias = alias;
    }

    public int getValue() {
        return value;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * 按调整标识取策略，未知标识视为不调整
     */
    public static BillAdjustStrategy parseInt(int value) {
        for (BillAdjustStrategy strategy : values()) {
            if (strategy.value == value) {
                return strategy;
            }
        }
        return NONE;
    }
}
