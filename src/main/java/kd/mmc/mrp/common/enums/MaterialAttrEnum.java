/*
 * Material attribute codes as text, the form in which the calculation details and the ASS
 * shortage rows carry them: purchased part 10040 as in model.enums.strategy.MaterialAttribute, and
 * the collaborative part 10060, a code MaterialAttribute does not name (10020 there is a storage
 * part).
 */
package kd.mmc.mrp.common.enums;

/**
 * 物料属性
 */
public enum MaterialAttrEnum {
    /** 协作件（按供应网络由其他组织供应） */
    COLLABORATIVEPART("10060"),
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
