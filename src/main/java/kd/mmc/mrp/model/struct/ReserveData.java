/*
 * Reservation amounts of one supply, either for one requirement or for all requirements of the
 * supply: the strong reserve, the weak reserve, the weak reserve the round started with, and the
 * total still reserved. subReserveQty takes a supplied quantity out of the reserve, strong part
 * first, and returns the reserve left over (negative when the quantity exceeds the reserve).
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

public class ReserveData implements Serializable {

    private static final long serialVersionUID = -3580413338613719082L;

    private BigDecimal reserveQty;

    private BigDecimal weakReserveQty;

    private final BigDecimal origWeakReserveQty;

    private BigDecimal allQty;

    public ReserveData(BigDecimal reserveQty, BigDecimal weakReserveQty) {
        this.reserveQty = reserveQty;
        this.weakReserveQty = weakReserveQty;
        this.origWeakReserveQty = weakReserveQty;
        calculateSupplySurplusQty();
    }

    /**
     * 调整预留量（负数为释放）
     */
    public void addReserveQty(BigDecimal delta, boolean weak) {
        if (weak) {
            weakReserveQty = weakReserveQty.add(delta);
        } else {
            reserveQty = reserveQty.add(delta);
        }
    }

    /**
     * 按当前强、弱预留量重算剩余预留总量
     */
    public void calculateSupplySurplusQty() {
        allQty = reserveQty.max(BigDecimal.ZERO).add(weakReserveQty.max(BigDecimal.ZERO));
    }

    /**
     * Takes qty out of the reserve and returns the reserve total before minus qty.
     */
    public BigDecimal subReserveQty(BigDecimal qty) {
        BigDecimal before = allQty;
        BigDecimal take = qty.min(before).max(BigDecimal.ZERO);
        BigDecimal fromStrong = take.min(reserveQty.max(BigDecimal.ZERO));
        reserveQty = reserveQty.subtract(fromStrong);
        weakReserveQty = weakReserveQty.subtract(take.subtract(fromStrong));
        allQty = before.subtract(take);
        return before.subtract(qty);
    }

    public BigDecimal getReserveQty() {
        return reserveQty;
    }

    public BigDecimal getWeakReserveQty() {
        return weakReserveQty;
    }

    public BigDecimal getOrigWeakReserveQty() {
        return origWeakReserveQty;
    }

    public BigDecimal getAllQty() {
        return allQty;
    }
}
