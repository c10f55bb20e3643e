/*
 * Works out how a supply pairs with a demand in the allocation model. The demand's
 * material-to-ratio map converts the supply quantity into demand units, and the matched amount is
 * capped by the demand's quantity. A null or empty map means no substitution, so the double ratios
 * are 1; otherwise a supply material missing from the map gets the caller's default. The
 * priority-objective hook returns no objectives here and is overridden in MRPCalculateService.
 */
package kd.mmc.mrp.calcnode.framework.step.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.calcnode.framework.step.algo.MaterialAllocationLinear.DemandData;
import kd.mmc.mrp.calcnode.framework.step.algo.MaterialAllocationLinear.SupplyData;
import kd.mmc.mrp.model.struct.Fraction;

import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;

public class CalculateService {

    /**
     * 计算一个需求和供给的匹配数量
     *
     * @return 匹配的结算量
     */
    public double calculateMatchedQuantity(SupplyData supply, DemandData demand) {
        // A default of 0 means a supply whose material is missing from a non-empty ratio map
        // matches nothing. Example: quantity 10 with ratio 1/2 gives 5, and a demand of 8 caps
        // this at min(5, 8) = 5.
        double convertedQty = supply.getQuantity() * getSubRatio(supply, demand, 0D);
        return Math.min(convertedQty, demand.getQuantity());
    }

    /**
     * 替代比例
     *
     * @param def 未找到该供给物料的比例时的默认值
     * @return 替代比例
     */
    public double getSubRatio(SupplyData supply, DemandData demand, double def) {
        Map<String, Fraction> material2Ratio = demand.getMaterial2Ratio();
        if (material2Ratio == null || material2Ratio.isEmpty()) {
            return 1;
        }
        Fraction f = material2Ratio.get(supply.getMaterial());
        // The fraction is rounded half-up to 10 decimal places before it becomes a double.
        return f == null ? def : f.toDecimal(10, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 替代比例
     *
     * @return 替代比例
     */
    public Fraction getSubRatioFraction(SupplyData supply, DemandData demand, Fraction def) {
        Map<String, Fraction> material2Ratio = demand.getMaterial2Ratio();
        // Unlike the double variants, an empty map returns the caller's default here instead of 1.
        if (material2Ratio == null || material2Ratio.isEmpty()) {
            return def;
        }
        Fraction f = material2Ratio.get(supply.getMaterial());
        return f == null ? def : f;
    }

    /**
     * 逆替代比例
     *
     * @return 逆替代比例
     */
    public double getInverseSubRatio(SupplyData supply, DemandData demand, double def) {
        Map<String, Fraction> material2Ratio = demand.getMaterial2Ratio();
        if (material2Ratio == null || material2Ratio.isEmpty()) {
            return 1;
        }
        Fraction f = material2Ratio.get(supply.getMaterial());
        if (f == null) {
            return def;
        }
        // The denominator is divided by the numerator and rounded half-up to 10 places; a zero
        // numerator makes BigDecimal.divide throw ArithmeticException.
        return new BigDecimal(f.getDenominator()).divide(new BigDecimal(f.getNumerator()), 10, RoundingMode.HALF_UP)
            .doubleValue();
    }

    /**
     * 获取优先级目标函数
     */
    public List<LinearObjectiveFunction> getPriorityObjectives(List<DemandData> demandDataList,
        List<SupplyData> supplyDataList, Map<String, Integer> key2objIdx, int objSize) {
        return new ArrayList<>(0);
    }
}
