/*
 * A demand merge rule as MRPMergeRule applies it: the cycle type ("A" dynamic cycle of n demand
 * dates, "B" fixed cycle of n days, "C" specified cycles), where in the cycle the merged date
 * falls (merge type "A" start plus offset days, "B" cycle end), the fields that must agree for
 * requirements to merge, whether the requirement source must agree too, and the batch quantity a
 * merged requirement is split into.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MergeDataTable {

    private String cycleType;

    private String mergeType;

    private Integer dateOffsetDay;

    private Integer dynamicCycle;

    private Integer fixedCycle;

    private List<String> mergeFields = new ArrayList<>(4);

    private boolean requireSource;

    private BigDecimal splitBatch;

    private List<ChooseCycleData> chooseCycleDatas = new ArrayList<>(2);

    public String getCycleType() {
        return cycleType;
    }

    public void setCycleType(String cycleType) {
        this.cycleType = cycleType;
    }

    public String getMergeType() {
        return mergeType;
    }

    public void setMergeType(String mergeType) {
        this.mergeType = mergeType;
    }

    public Integer getDateOffsetDay() {
        return dateOffsetDay;
    }

    public void setDateOffsetDay(Integer dateOffsetDay) {
        this.dateOffsetDay = dateOffsetDay;
    }

    public Integer getDynamicCycle() {
        return dynamicCycle;
    }

    public void setDynamicCycle(Integer dynamicCycle) {
        this.dynamicCycle = dynamicCycle;
    }

    public Integer getFixedCycle() {
        return fixedCycle;
    }

    public void setFixedCycle(Integer fixedCycle) {
        this.fixedCycle = fixedCycle;
    }

    /**
     * 合并依据字段（需求表列名）
     */
    public List<String> getMergeFields() {
        return mergeFields;
    }

    public boolean isRequireSource() {
        return requireSource;
    }

    public void setRequireSource(boolean requireSource) {
        this.requireSource = requireSource;
    }

    public BigDecimal getSplitBatch() {
        return splitBatch;
    }

    public void setSplitBatch(BigDecimal splitBatch) {
        this.splitBatch = splitBatch;
    }

    public List<ChooseCycleData> getChooseCycleDatas() {
        return chooseCycleDatas;
    }
}
