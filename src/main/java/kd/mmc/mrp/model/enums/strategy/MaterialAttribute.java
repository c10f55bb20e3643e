/*
 * Material attribute (物料属性) codes as the MATERIALATTR columns hold them; a missing attribute
 * counts as OTHER (10070).
 */
package kd.mmc.mrp.model.enums.strategy;

public enum MaterialAttribute {
    PHANTOMPART(10010),
    STORAGEPART(10020),
    FABRICATEDPART(10030),
    PURCHASEDPART(10040),
    EXTERNALPROCESSINPART(10050),
    OTHER(10070);

    private final int value;

    MaterialAttribute(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
