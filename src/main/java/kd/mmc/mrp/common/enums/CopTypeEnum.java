/*
 * Co-product / by-product type of a BOM entry (BOMField.COPTYPE). An entry whose type is none of
 * these is an ordinary component.
 */
package kd.mmc.mrp.common.enums;

/**
 * 联副产品类型
 */
public enum CopTypeEnum {
    /** 联产品 */
    COPRODUCT("A"),
    /** 副产品 */
    BYPRODUCT("B");

    private final String value;

    CopTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The type whose code is value; null (not a co- or by-product) for null, "", "null" or any
     * other code.
     */
    public static CopTypeEnum fromValue(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        for (CopTypeEnum type : values()) {
            if (type.value.equalsIgnoreCase(v)) {
                return type;
            }
        }
        return null;
    }
}
