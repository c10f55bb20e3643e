/*
 * Sets up and solves a linear program that distributes supply quantities across demand quantities.
 * SupplyData and DemandData carry current and original quantities, and CalculateService supplies
 * the per-pair matchable cap and the ratio that converts allocated demand into supply consumption.
 * allocation creates one variable per demand-supply pair and maximizes their sum under three kinds
 * of limits: pair caps, supply capacity and demand limits. It then solves with the commons-math
 * SimplexSolver and returns the raw point, which callers decode by index.
 */
package kd.mmc.mrp.calcnode.framework.step.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.model.struct.Fraction;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.OpenMapRealVector;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;

/**
 * 物料分配线性规划计算
 * 
 */
public class MaterialAllocationLinear {
    /**
     * The order of both lists fixes the variable layout, so it must not change between calling
     * allocation and reading its result.
     */
    private final List<SupplyData> supplyDataList;
    private final List<DemandData> demandDataList;
    private final CalculateService calculateService;

    public static class SupplyData implements Cloneable{
        private final Integer id;
        private final String material;
        /**
         * Reduced by subCurQty; origQty changes only through addOrigQty, which raises curQty by
         * the same amount.
         */
        private BigDecimal curQty;
        private BigDecimal origQty;
        public SupplyData(Integer id, BigDecimal qty, String material) {
            this.id = id;
            this.material = material;
            this.curQty = qty;
            this.origQty = qty;
        }
        public Integer getId() {
            return id;
        }
        /**
         * The solver works in double, so BigDecimal quantities lose exactness here.
         */
        public double getQuantity() {
            return curQty.doubleValue();
        }
        public BigDecimal getOrigQty() {
            return origQty;
        }
        public String getMaterial() {
            return material;
        }
        public BigDecimal getCurQty() {
            return curQty;
        }
        public void subCurQty(BigDecimal qty) {
            this.curQty = this.curQty.subtract(qty);
        }
        public void addOrigQty(BigDecimal qty) {
            this.curQty = this.curQty.add(qty);
            this.origQty = this.origQty.add(qty);
        }
        /**
         * The copy takes curQty as both its current and original quantity. For example, original
         * 100 with current 40 clones to original 40, current 40.
         */
        @Override
        public SupplyData clone() {
            return new SupplyData(this.id, this.curQty, this.material);
        }
        
        @Override
        public String toString() {
            return '[' + this.id.toString() + ']';
        }
    }

    public static class DemandData implements Cloneable{
        private final Integer id;
        /**
         * Only the six-argument constructor sets this field; otherwise it stays an empty string.
         */
        private String material = "";
        // 物料到ID的映射
        private final Map<String, Integer> material2Id;
        // 物料分摊比率
        private final Map<String, Fraction> material2Ratio;
        // 后续需求
        private final Map<Integer, List<Integer>> nextRequires;
        private BigDecimal curQty;
        private BigDecimal origQty;
        public DemandData(Integer id, Map<String, Integer> material2Id, BigDecimal qty, Map<String, Fraction> material2Ratio, Map<Integer, List<Integer>> nextRequires) {
            this.id = id;
            this.material2Id = material2Id;
            this.material2Ratio = material2Ratio;
            this.nextRequires = nextRequires;
            this.curQty = qty;
            this.origQty = qty;
        }
        
        public DemandData(Integer id, String material, Map<String, Integer> material2Id, BigDecimal qty, Map<String, Fraction> material2Ratio, Map<Integer, List<Integer>> nextRequires) {
            this.id = id;
            this.material2Id = material2Id;
            this.material2Ratio = material2Ratio;
            this.nextRequires = nextRequires;
            this.curQty = qty;
            this.origQty = qty;
            this.material = material;
        }
        
        public String getMaterial() {
            return material;
        }

        public void setMaterial(String material) {
            this.material = material;
        }

        public double getQuantity() {
            return curQty.doubleValue();
        }
        public BigDecimal getOrigQty() {
            return origQty;
        }
        public void addOrigQty(BigDecimal qty) {
            this.curQty = this.curQty.add(qty);
            this.origQty = this.origQty.add(qty);
        }
        public Map<String, Integer> getMaterial2Id() {
            return material2Id;
        }
        public Map<String, Fraction> getMaterial2Ratio() {
            return material2Ratio;
        }
        public Integer getId() {
            return id;
        }
        public Map<Integer, List<Integer>> getNextRequires() {
            return nextRequires;
        }
        
        public BigDecimal getCurQty() {
            return curQty;
        }
        
        public void subCurQty(BigDecimal qty) {
            this.curQty = this.curQty.subtract(qty);
        }
        
        
        @Override
        public String toString() {
            // Prints the mapped material ids, e.g. [3, 7], when the map is non-empty; otherwise
            // prints [id].
            return this.material2Id.isEmpty() ?
                '[' + this.id.toString() + ']':
                Arrays.toString(this.material2Id.values().toArray(new Integer[0]));
        }
        
        /**
         * Restarts from origQty, discarding consumed quantity, and shares the same three map
         * instances with this object. For example, original 50 with current 20 clones to current
         * 50.
         */
        @Override
        public DemandData clone() {
            return new DemandData(this.id, this.material, this.material2Id, this.origQty, this.material2Ratio, this.nextRequires);
        }
    }

    public MaterialAllocationLinear(List<SupplyData> supplyDataList, List<DemandData> demandDataList, CalculateService calculateService) {
        this.supplyDataList = supplyDataList;
        this.demandDataList = demandDataList;
        this.calculateService = calculateService;
    }

    /**
     * 求解线性规划问题的最大值, 约束条件为: 1.单需求单供给的变量值小于等于该供给对该需求的可匹配数量 2.供给的数量约束
     * 3.需求的数量约束
     * 
     * @return 各变量的分配数量, 下标为 需求序号 * 供给数 + 供给序号
     */
    public double[] allocation() {
        // 构建目标函数，目标为最大化所有变量之和
        // 优化变量数量为 需求数 * 供给数
        double[] objectiveCoefficients = new double[this.demandDataList.size() * this.supplyDataList.size()];
        // 目标函数系数均为1
        Arrays.fill(objectiveCoefficients, 1d);
        // The false flag stops the vector from copying the coefficient array.
        ArrayRealVector oneRealVector = new ArrayRealVector(objectiveCoefficients, false);
        LinearObjectiveFunction f = new LinearObjectiveFunction(oneRealVector, 0);

        // 约束数量：需求数 * 供给数(单需求单供给约束) + 需求数(需求约束) + 供给数(供给约束)
        LinearConstraint[] constraints = new LinearConstraint[this.demandDataList.size() * this.supplyDataList.size() + this.demandDataList.size() + this.supplyDataList.size()];
        // Running slot in the constraints array; the three loops fill it in order and together use
        // every slot.
        int lop = 0;
        // 1. 单需求单供给约束：每个变量不超过该供给对该需求的可匹配数量
        int variableIndex = 0;
        for (DemandData demand : this.demandDataList) {
            for (SupplyData supply : this.supplyDataList) {
                // 变量数量 = 需求数 * 供给数
                OpenMapRealVector coefficients = new OpenMapRealVector(this.demandDataList.size() * this.supplyDataList.size());
                coefficients.setEntry(variableIndex, 1);
                constraints[lop++] = new LinearConstraint(coefficients, Relationship.LEQ, calculateService.calculateMatchedQuantity(supply, demand));
                variableIndex++;
            }
        }

        // 2. 循环每个供给构建供给约束, 各需求分配量按比率折算后之和 <= 供给数量
        for (int s = 0; s < this.supplyDataList.size(); s++) {
            SupplyData supply = this.supplyDataList.get(s);
            OpenMapRealVector coefficients = new OpenMapRealVector(this.demandDataList.size() * this.supplyDataList.size());
            for (int d = 0; d < this.demandDataList.size(); d++) {
                DemandData demandData = this.demandDataList.get(d);
                // 按分解比率折算供给消耗
                double ratio = calculateService.getSubRatio(supply, demandData, 1);
                // The coefficient is 1 / ratio. With ratio 2 and supply quantity 10, each
                // allocated unit counts as 0.5, so up to 20 units can be drawn from this supply.
                coefficients.setEntry(d * this.supplyDataList.size() + s, 1 / ratio);
            }

            constraints[lop++] = new LinearConstraint(coefficients, Relationship.LEQ, supply.getQuantity());
        }

        // 3. 循环每个需求构建需求约束
        for (int d = 0; d < this.demandDataList.size(); d++) {
            DemandData demandData = this.demandDataList.get(d);
            OpenMapRealVector coefficients = new OpenMapRealVector(this.demandDataList.size() * this.supplyDataList.size());
            for (int s = 0; s < this.supplyDataList.size(); s++) {
                coefficients.setEntry(d * this.supplyDataList.size() + s, 1);
            }

            // Limited by the demand's current quantity, not its original quantity.
            constraints[lop++] = new LinearConstraint(coefficients, Relationship.LEQ, demandData.getQuantity());
        }

        SimplexSolver solver = new SimplexSolver();
        // 初始解为0，要求非负解
        InitialGuess initialGuess = new InitialGuess(new double[this.demandDataList.size() * this.supplyDataList.size()]);
        NonNegativeConstraint nonNegativeConstraint = new NonNegativeConstraint(true);

        LinearConstraintSet linearConstraintSet = new LinearConstraintSet(constraints);
        constraints = null;
        // The returned array has one entry per demand-supply pair, laid out as d * supplyCount +
        // s.
        return solver.optimize(f, linearConstraintSet, GoalType.MAXIMIZE, initialGuess, nonNegativeConstraint).getPoint();
    }

}
