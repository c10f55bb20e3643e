/*
 * Fixed lot policy (B): orders are whole lots of the fixed lot size, as many as the quantity
 * needs (one lot for a quantity of 0).
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RequireRowData;

public class FixedBatchService extends BatchCalcService {

    public FixedBatchService(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public BigDecimal calcBatchNoSplit(BigDecimal qty, RequireRowData require) {
        BigDecimal lot = getLotSize(require, "fixedlotsize");
        BigDecimal q = qty == null || qty.signum() < 0 ? BigDecimal.ZERO : qty;
        if (lot.signum() <= 0) {
            return q;
        }
        return q.signum() == 0 ? lot : roundUp(q, lot);
    }

    @Override
    public List<BigDecimal> splitBatchQty(BigDecimal qty, RequireRowData require) {
        return cut(qty, getLotSize(require, "fixedlotsize"));
    }
}
