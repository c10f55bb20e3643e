/*
 * Role of a requirement in benchmark (标杆) replacement, written to and read from the requirement's
 * __BENCH_TYPE__ column.
 */
package kd.mmc.mrp.model.enums.replace;

public enum BenchType {
    BENCH_MATERIAL("A"),
    BENCH_REPLACE_MATERIAL("B"),
    BENCH_LINK_MATERIAL("C");

    private final String value;

    BenchType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
