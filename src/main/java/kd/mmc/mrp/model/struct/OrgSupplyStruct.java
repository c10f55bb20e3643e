/*
 * One supplying organization of a supply network node: the share of the demand it supplies, how
 * it supplies (receive from it, or from inventory) and the transit days to the demanding
 * organization.
 */
package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;

import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;

public class OrgSupplyStruct {

    private final BigDecimal ratio;

    private final BillSupplyStrategy strategy;

    private final int transDays;

    public OrgSupplyStruct(BigDecimal ratio, BillSupplyStrategy strategy, int transDays) {
        this.ratio = ratio;
        this.strategy = strategy;
        this.transDays = transDays;
    }

    public BigDecimal getRatio() {
        return ratio;
    }

    public BillSupplyStrategy getStrategy() {
        return strategy;
    }

    public int getTransDays() {
        return transDays;
    }
}
