/*
 * Material attribute codes as text, the form in which the calculation details and the ASS
 * shortage rows carry them. They are the same codes as model.enums.strategy.MaterialAttribute
 * (purchased part 10040; a collaborative part is the supply-network part, 10020).
 */
package kd.mmc.mrp.common.enums;

/**
 * 物料属性
 */
public enum MaterialAttrEnum {
    /** 协作件（按供应网络由其他组织供应） */
    COLLABORATIVEPART("10020"),
    /** 外购件 */
    PURCHASEDPART("10040");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
