/*
 * The adjustment suggestion for one occupied supply: whether to adjust it, how
 * (BillAdjustStrategy value) and to which plan date (millis, null for none). DataBalanceUtil
 * writes it onto the supply row when the supply is taken.
 */
package kd.mmc.mrp.model.table;

public class AdjustSuggestTable {

    private boolean adjust;

    private int adjustFlag;

    private Long adjustPlanDate;

    public boolean isAdjust() {
        return adjust;
    }

    public void setAdjust(boolean adjust) {
        this.adjust = adjust;
    }

    public int getAdjustFlag() {
        return adjustFlag;
    }

    public void setAdjustFlag(int adjustFlag) {
        this.adjustFlag = adjustFlag;
    }

    public Long getAdjustPlanDate() {
        return adjustPlanDate;
    }

    public void setAdjustPlanDate(Long adjustPlanDate) {
        this.adjustPlanDate = adjustPlanDate;
    }
}
