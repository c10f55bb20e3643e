/*
 * Copies each supply row's QTY into ORIGINQTY and, when yield calculation is enabled, recomputes
 * QTY from the row's yield for rows not flagged as storage data. ORIGINQTY therefore keeps the
 * pre-yield quantity, which the adjustment code reads ahead of QTY.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 
 * 按成品率计算供应数量
 * 
 */
public class MRPYieldCal extends AbstractMRPSubStep {

    private int start = 0;

    private boolean isIgnore = false;

    public MRPYieldCal(final IMRPEnvProvider ctx, int start) {
        super(ctx);
        this.start = start;
    }

    /**
     * The reported amount is the number of supply rows, whether or not any quantity changed.
     */
    @Override
    protected IMRPResult executeImpl() {
        if (this.isIgnore) return null;
        this.yieldCal();
        this.dataAmount = this.ctx.supplyDatas().getSrcDatas().getDatas().size();
        return null;
    }

    public String getDesc() {
        return Tips.getYieldCal();
    }

    private void yieldCal() {
        boolean isYield = this.ctx.isYield();
        for (int i = 0; i < this.ctx.supplyDatas().getSrcDatas().getDatas().size(); i++) {
            RowData rowData = this.ctx.supplyDatas().fetchRow(i);
            Integer qtyIdx = this.ctx.supplyDatas().getColIdx().get(DefaultField.SupplyField.QTY.getName());
            BigDecimal qty = BigDecimal.ZERO;
            // The copy happens before yield is applied, so ORIGINQTY holds the raw quantity; rows
            // with no QTY value keep qty at zero and are never recalculated.
            if (qtyIdx != null && rowData.get(qtyIdx) != null) {
                qty = MRPUtil.toBigDecimal(rowData.get(qtyIdx));
                Integer originQtyIdx = this.ctx.supplyDatas().getColIdx().get(DefaultField.SupplyField.ORIGINQTY.getName());
                if (originQtyIdx != null) {
                    rowData.update(originQtyIdx, qty);
                }
            }
            if (isYield) {
                // Rows flagged as storage data are skipped; if the flag column is missing, every
                // row is treated as non-stock.
                Integer isStockIdx = this.ctx.supplyDatas().getColIdx().get(DefaultField.SupplyField.ISSTORAGEDATA.getName());
                if (isStockIdx == null || !(boolean)MRPUtil.convert(rowData.get(isStockIdx), Boolean.FALSE)) {
                    Integer yieldIdx = this.ctx.supplyDatas().getColIdx().get(DefaultField.SupplyField.YIELD.getName());
                    if (yieldIdx != null && rowData.get(yieldIdx) != null) {
                        BigDecimal yield = MRPUtil.toBigDecimal(rowData.get(yieldIdx));
                        // Only yields below 1 with a non-zero quantity are recalculated; a yield
                        // of 1 or more leaves QTY as it was. The base unit value, or null when
                        // that column is absent, is passed along to calcYield.
                        if (yield.compareTo(BigDecimal.ONE) < 0 && qty.compareTo(BigDecimal.ZERO) != 0) {
                            Integer y = this.ctx.supplyDatas().getColIdx().get(DefaultField.SupplyField.BASEUNIT.getName());
                            qty = MRPUtil.calcYield(yield, y == null ? null : rowData.get(y), qty, this.ctx, true);
                            if (qtyIdx != null) rowData.update(qtyIdx, qty);
                        }
                    }
                }
            }
        }
    }
}
