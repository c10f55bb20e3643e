/*
 * Complete-set replacement type of a BOM entry; the value is the stored code.
 */
package kd.mmc.mrp.model.enums.replace;

public enum CpsReplaceType {
    BENCH_MARK_CPS("A");

    private final String value;

    CpsReplaceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
