/*
 * Direct lot policy (A, and C for the merged orders of a period): the order quantity is the net
 * quantity raised to the minimum lot and then to the minimum lot plus whole lot increments; above
 * the maximum lot the quantity is cut into maximum lots and a rest.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RequireRowData;

public class DirectLotBatchService extends BatchCalcService {

    public DirectLotBatchService(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public List<BigDecimal> calcBatch(BigDecimal qty, RequireRowData require) {
        // Maximum lots first; only the rest is raised to the minimum lot and the increments,
        // but never past the maximum lot.
        List<BigDecimal> lots = splitBatchQty(qty, require);
        BigDecimal rest = lots.remove(lots.size() - 1);
        BigDecimal max = getLotSize(require, "maxlotsize");
        BigDecimal lot = calcBatchNoSplit(rest, require);
        lots.add(max.signum() > 0 && lot.compareTo(max) > 0 ? max : lot);
        return lots;
    }

    @Override
    public BigDecimal calcBatchNoSplit(BigDecimal qty, RequireRowData require) {
        BigDecimal q = qty == null || qty.signum() < 0 ? BigDecimal.ZERO : qty;
        BigDecimal min = getLotSize(require, "minlotsize");
        BigDecimal increment = getLotSize(require, "lotincrement");
        if (min.signum() > 0 && q.compareTo(min) <= 0) {
            return min;
        }
        if (increment.signum() > 0) {
            // For a quantity of 0 (and no minimum) this is one increment, the smallest lot.
            BigDecimal over = q.subtract(min);
            return min.add(over.signum() == 0 ? increment : roundUp(over, increment));
        }
        return q;
    }

    @Override
    public List<BigDecimal> splitBatchQty(BigDecimal qty, RequireRowData require) {
        return cut(qty, getLotSize(require, "maxlotsize"));
    }
}
