/*
 * A by-quantity substitution: the quantity of the replacement material still to be allocated
 * (taken down as requirements use it), the total of the definition, and per source requirement
 * row what was left after its dependent requirements took their share.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ByQtyStruct implements Serializable {

    private static final long serialVersionUID = 2916427130846391807L;

    private BigDecimal qty;

    private BigDecimal sumqty;

    private final Map<Integer, BigDecimal> curRemainQtys = new HashMap<>(2);

    public ByQtyStruct(BigDecimal qty) {
        this.qty = qty == null ? BigDecimal.ZERO : qty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setSumqty(BigDecimal sumqty) {
        this.sumqty = sumqty;
    }

    /**
     * Takes qty off the quantity to allocate and returns what is left (negative when over).
     */
    public BigDecimal subQty(BigDecimal qty) {
        this.qty = this.qty.subtract(qty);
        return this.qty;
    }

    public void setCurRemainQtyByIdx(Integer srcIdx, BigDecimal remainQty) {
        curRemainQtys.put(srcIdx, remainQty);
    }
}
