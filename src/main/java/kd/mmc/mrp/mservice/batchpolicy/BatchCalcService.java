/*
 * Lot sizing of plan order quantities. The base service has no lot policy: a quantity is one lot
 * as it is. The lot policies (DirectLotBatchService for A and C, FixedBatchService for B) read
 * their lot sizes from the material plan of the requirement's supplying organization (keys
 * minlotsize, lotincrement, maxlotsize, fixedlotsize).
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

public class BatchCalcService {

    protected final IMRPEnvProvider ctx;

    public BatchCalcService(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** The lots (a mutable list) of an order of qty. */
    public List<BigDecimal> calcBatch(BigDecimal qty, RequireRowData require) {
        return splitBatchQty(calcBatchNoSplit(qty, require), require);
    }

    /** The order quantity for qty after lot sizing, as one figure; for qty 0 the smallest lot. */
    public BigDecimal calcBatchNoSplit(BigDecimal qty, RequireRowData require) {
        return qty == null ? BigDecimal.ZERO : qty;
    }

    /** A lot-sized quantity cut into its lots (a mutable list). */
    public List<BigDecimal> splitBatchQty(BigDecimal qty, RequireRowData require) {
        return cut(qty, BigDecimal.ZERO);
    }

    /** A lot size of the requirement's material plan; 0 when not set. */
    protected BigDecimal getLotSize(RequireRowData require, String key) {
        Object org = require.getValue(RequireField.SUPPLYORGUNIT.getName());
        if (org == null) {
            org = require.getValue(RequireField.PRODUCTIONORGUNIT.getName());
        }
        Map<String, Object> info = ctx.getMaterialPlanInfo(String.valueOf((Object) require.getValue(RequireField.MATERIAL.getName())),
            String.valueOf(org));
        BigDecimal size = MRPUtil.getBigDecimal(info, key);
        return size == null || size.signum() < 0 ? BigDecimal.ZERO : size;
    }

    /** qty cut into lots of size and a rest (one lot when size is 0); a mutable list. */
    protected static List<BigDecimal> cut(BigDecimal qty, BigDecimal size) {
        BigDecimal rest = qty == null ? BigDecimal.ZERO : qty;
        List<BigDecimal> lots = new ArrayList<>(2);
        if (size.signum() > 0) {
            while (rest.compareTo(size) > 0) {
                lots.add(size);
                rest = rest.subtract(size);
            }
        }
        lots.add(rest);
        return lots;
    }

    /** qty rounded up to a whole number of steps. */
    protected static BigDecimal roundUp(BigDecimal qty, BigDecimal step) {
        BigDecimal n = qty.divide(step, 0, RoundingMode.CEILING);
        return n.multiply(step);
    }
}
