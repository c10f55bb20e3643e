/*
 * Allocates supply quantities to demands by solving a linear program with the Apache Commons Math
 * simplex solver. allocation gives each demand/material/supply candidate with a positive matchable
 * quantity an objective index, records it in the caller's map, and then builds constraints. There
 * is one capacity row per supply, weighted by the inverse substitution ratio, and one total row
 * per demand. The solve first maximizes the total matched quantity and then works through the
 * calculate service's priority objectives in order. With a precision context, right-hand sides are
 * scaled up before solving and results scaled down after, and a floor pass runs when non-unit
 * ratios occur. When scaling is impossible or the solver throws, a greedy BigDecimal allocation
 * produces the result; solveWithPriorities and solvePrimaryWithRetry run the staged solves.
 */
package kd.mmc.mrp.calcnode.framework.step.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.model.struct.Fraction;

import org.apache.commons.math3.exception.MathIllegalStateException;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.OpenMapRealVector;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NoFeasibleSolutionException;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.linear.UnboundedSolutionException;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;

public class MaterialAllocationLinearV2 {

    private static final Log logger = LogFactory.getLog(MaterialAllocationLinearV2.class);
    /**
     * Floor for the simplex iteration cap. For example, 300 variables plus 200 constraints gives
     * 500 × 200 = 100,000, exactly this floor.
     */
    private static final int MIN_ITERATION_LIMIT = 100_000;
    /**
     * Per-row multiplier for the iteration cap. 1,000 variables plus 500 constraints gives 1,500 ×
     * 200 = 300,000 iterations.
     */
    private static final int ITERATION_LIMIT_FACTOR = 200;

    /**
     * Supply and demand lists are read only. Their order sets the order of constraint rows and the
     * greedy fallback's visiting order.
     */
    private final List<MaterialAllocationLinear.SupplyData> supplyDataList;
    private final List<MaterialAllocationLinear.DemandData> demandDataList;
    private final CalculateService calculateService;

    /**
     * May be null, in which case no scaling, no result rounding and no greedy fallback happen.
     */
    private final AllocationPrecisionContext precisionContext;

    public MaterialAllocationLinearV2(List<MaterialAllocationLinear.SupplyData> supplyDataList, List<MaterialAllocationLinear.DemandData> demandDataList, CalculateService calculateService) {
        // Passing a null precision context means quantities go to the solver unscaled and solver
        // results are returned as computed.
        this(supplyDataList, demandDataList, calculateService, null);
    }

    public MaterialAllocationLinearV2(List<MaterialAllocationLinear.SupplyData> supplyDataList, List<MaterialAllocationLinear.DemandData> demandDataList, CalculateService calculateService, AllocationPrecisionContext precisionContext) {
        this.supplyDataList = supplyDataList;
        this.demandDataList = demandDataList;
        this.calculateService = calculateService;

        this.precisionContext = precisionContext;
    }

    /**
     * 多物料组匹配
     *
     * @param key2objIdx 候选匹配对的obj结果索引
     * @return 每个候选匹配对的匹配结果
     */
    public double[] allocation(Map<String, Integer> key2objIdx) {
        // Delegates with no group number, so the log prefix carries an empty value.
        return allocation(key2objIdx, null);
    }

    /**
     * 多物料组匹配
     *
     * @param key2objIdx      候选匹配对的obj结果索引
     * @param benchMarkGroupNo 基准物料组编号（用于日志记录，可为空）
     * @return 每个候选匹配对的匹配结果
     */
    public double[] allocation(Map<String, Integer> key2objIdx, String benchMarkGroupNo) {
        // Prefix placed in front of every warning logged by this solve and its helpers, so
        // messages from different groups can be told apart.
        String logTag = "[benchMarkGroupNo=" + (benchMarkGroupNo == null ? "" : benchMarkGroupNo) + "] ";

        // 按物料分组供应数据，提高查找效率
        Map<String, List<MaterialAllocationLinear.SupplyData>> m2Supplys = new HashMap<>(4);
        // Group supplies by material once, so each demand material only visits supplies of that
        // material instead of scanning the whole list.
        for (MaterialAllocationLinear.SupplyData sp : supplyDataList) {
            List<MaterialAllocationLinear.SupplyData> list =
                    m2Supplys.computeIfAbsent(sp.getMaterial(), k -> new ArrayList<>(7));
            list.add(sp);
        }

        // objSize counts the decision variables and doubles as the next index handed out.
        // key2objIdx is filled as an output, and the returned array is read through its values.
        int objSize = 0;
        for (MaterialAllocationLinear.DemandData demandData : demandDataList) {
            Map<String, Integer> material2Id = demandData.getMaterial2Id();
            Set<String> mids = new HashSet<>(material2Id.keySet());
            // A demand with no material-to-id entries falls back to its own material as the only
            // candidate.
            if(mids.isEmpty()){
                mids.add(demandData.getMaterial());
            }
            for (String mid : mids) {
                List<MaterialAllocationLinear.SupplyData> spList = m2Supplys.get(mid);
                if (spList != null) {
                    for (MaterialAllocationLinear.SupplyData supplyData : spList) {
                        //最大可匹配数量限制
                        double maxV = calculateService.calculateMatchedQuantity(supplyData, demandData);
                        // Pairs whose matchable quantity is zero or negative get no variable, so
                        // they stay absent from every constraint row and from the result.
                        if (maxV > 0) {
                            String key = String.format("", demandData.getId(), mid, supplyData.getId());
                            // Each new key takes the current count and then increments it, so
                            // issued indices run from 0 to objSize - 1 in discovery order.
                            key2objIdx.put(key, objSize++);
                        }
                    }
                }
            }
        }
        double[] objectiveCoefficients = new double[objSize];
        Arrays.fill(objectiveCoefficients, 1.0);
        // Every variable has weight 1, so maximizing this function maximizes the total matched
        // quantity across all pairs.
        LinearObjectiveFunction f = new LinearObjectiveFunction(new ArrayRealVector(objectiveCoefficients, false), 0.0);
        // Secondary objectives come from the calculate service and are optimized after the primary
        // one in list order. They use the same index space as key2objIdx.
        List<LinearObjectiveFunction> priorityObjectives =
                calculateService.getPriorityObjectives(demandDataList, supplyDataList, key2objIdx, objSize);

        List<LinearConstraint> constraints = new ArrayList<>(demandDataList.size() + supplyDataList.size());


        // 求出供需数据的最大数量 maxQty，用于决定是否启用输入层缩放及 cutOff 按量级放大。precisionContext 为空时保持 0。
        double maxQty = 0.0;
        // maxQty is only gathered when a precision context exists. Otherwise it stays 0, which
        // later keeps cutOff at its 1e-10 base.
        if (precisionContext != null) {
            for (MaterialAllocationLinear.SupplyData sp : supplyDataList) {
                maxQty = Math.max(maxQty, sp.getQuantity());
            }
            for (MaterialAllocationLinear.DemandData dm : demandDataList) {
                maxQty = Math.max(maxQty, dm.getQuantity());
            }
        }
        // The precision context decides from the largest quantity whether scaling up is safe. When
        // it is not, the method later switches to the greedy path.
        boolean inputScaled = precisionContext != null && precisionContext.isInputScalingEnabled(maxQty);
        // 1. 构建供应约束
        // 遍历所有供应点，创建容量约束
        // 决策变量 x(D,S) 代表Demand D的一部分数量，由Supply S提供。
        // 约束：sum(x(D,S) * inverseRatio) <= Supply.quantity
        // inverseRatio =1 / ratio(S,D)
        boolean hasNonUnitRatio = false;
        // One LEQ row per supply: the sum of x times the inverse ratio over its candidate demands
        // must stay within the supply quantity.
        for (MaterialAllocationLinear.SupplyData supply : supplyDataList) {
            RealVector coefficients = new OpenMapRealVector(objSize);

            // 遍历所有需求，找到与当前供应相关的变量
            for (MaterialAllocationLinear.DemandData demandData : demandDataList) {
                String key = String.format(
                        "", demandData.getId(), supply.getMaterial(), supply.getId());
                Integer idx = key2objIdx.get(key);
                if (idx != null) {
                    double invRatio = calculateService.getInverseSubRatio(supply, demandData, 1.0);
                    // Any inverse ratio more than 1e-9 away from 1 marks the problem. Only then
                    // does the post-solve feasibility check run, because unit ratios are
                    // unaffected by rounding through the ratio.
                    if (Math.abs(invRatio - 1.0) > 1e-9) {
                        hasNonUnitRatio = true;
                    }
                    coefficients.setEntry(idx, invRatio);
                }
            }

            // 约束：sum(x * inv_ratio) <= Supply.quantity
            double supplyRhs = inputScaled ? precisionContext.scaleUp(supply.getQuantity()) : supply.getQuantity();
            // A supply with no matching variables still yields an all-zero row, which is trivially
            // satisfied for a non-negative right-hand side.
            constraints.add(new LinearConstraint(coefficients, Relationship.LEQ,supplyRhs));
        }

        // 2. 构建需求约束
        // 遍历所有需求，创建"需求总量"约束
        for (MaterialAllocationLinear.DemandData demandData : demandDataList) {
            // One LEQ row per demand with coefficient 1 per candidate variable, capping the total
            // assigned to a demand at its quantity.
            RealVector coefficients = new OpenMapRealVector(objSize);

            // 遍历所有供应，找到与当前需求相关的变量
            for (MaterialAllocationLinear.SupplyData supply : supplyDataList) {
                String key = String.format(
                        "", demandData.getId(), supply.getMaterial(), supply.getId());
                Integer idx = key2objIdx.get(key);
                if (idx != null) {
                    // 系数为 1
                    coefficients.setEntry(idx, 1.0);
                }
            }

            // 约束：sum(x) <= Demand.quantity
            double demandRhs = inputScaled ? precisionContext.scaleUp(demandData.getQuantity()) : demandData.getQuantity();
            // Right-hand sides are scaled with the same rule as supply rows, so both rows live in
            // the same space as the solver's variables.
            constraints.add(new LinearConstraint(coefficients, Relationship.LEQ,demandRhs));
        }

        // The check comes after the constraints are built, so an empty candidate set returns an
        // empty array without calling the solver.
        if (objSize == 0) {
            return new double[0];
        }

        // 有精度上下文但无法安全缩放时，改用贪心分配保证结果可行
        if (precisionContext != null && !inputScaled) {
            // Reached only when a precision context exists but scaling was refused. The greedy
            // result is returned directly, without any LP solve.
            logger.warn(String.format(
                    "%sMaterialAllocationLinearV2 input scaling disabled (maxQty=%s, scale=%s exceeds safe integer range); "
                    + "falling back to greedy allocation to guarantee a correct feasible result (may not be globally optimal).",
                    logTag, maxQty, precisionContext.getScale()));
            // The greedy routine adds into the array, so it must start all zeros.
            double[] greedyResult = new double[objSize];
            greedyResidualAllocation(greedyResult, key2objIdx);
            return greedyResult;
        }

        // 3. Solve
        double[] result;
        // Records whether the solver returned a point. This decides between scaling the result
        // down and using the greedy fill.
        boolean lpSolved = true;

        // rhsMagnitude 为约束右侧的最大量级（启用输入层缩放时乘以 scale），cutOff 按此量级放大
        double rhsMagnitude = inputScaled ? maxQty * precisionContext.getScale() : maxQty;
        // cutOff grows with the magnitude of the right-hand side. For example, maxQty 5,000 at
        // scale 1,000 gives 5e6 × 1e-12 = 5e-6, while small problems keep the 1e-10 floor.
        double cutOff = 1e-10;
        if (rhsMagnitude > 0) {
            cutOff = Math.max(1e-10, rhsMagnitude * 1e-12);
        }
        double epsilon = 1e-6;
        // 计算动态最大迭代次数，避免大量需求/供应时迭代上限不足
        int problemSize = objSize + constraints.size();
        // Cap scales with problem size but never drops below MIN_ITERATION_LIMIT.
        int maxIter = Math.max(MIN_ITERATION_LIMIT, problemSize * ITERATION_LIMIT_FACTOR);
        try {
            // Maximizes the primary objective first, then each priority objective in turn, and
            // returns the final point with one value per variable index.
            result = MaterialAllocationLinearV2.solveWithPriorities(f, constraints, priorityObjectives, GoalType.MAXIMIZE, epsilon, cutOff, maxIter, logTag).getPoint();
        } catch (MathIllegalStateException e) {
            // The library's infeasible, unbounded and iteration-limit failures all derive from
            // MathIllegalStateException, so each of them lands here.
            logger.warn(String.format(
                    "%sMaterialAllocationLinearV2 LP solving failed (objSize=%d, constraints=%d); "
                    + "falling back to greedy residual allocation.",
                    logTag, objSize, constraints.size()), e);
            // A zero array is kept here. With a precision context it is filled greedily below;
            // without one, the zeros are returned.
            lpSolved = false;
            result = new double[objSize];
        }

        // Without a precision context, the solver result is returned exactly as computed.
        if (precisionContext != null) {
            if (lpSolved) {
                // 将结果从缩放空间转换回原值空间
                for (int i = 0; i < result.length; i++) {
                    // Results come back in the scaled space because the right-hand sides were
                    // scaled up, so each value is mapped back to original units.
                    result[i] = precisionContext.scaleDown(result[i]);
                }

                // 存在非 1 的替代比例时，还原后的结果可能略超约束，需要校验并保守 floor
                if (hasNonUnitRatio) {
                    // Rescaling through non-unit ratios can push a row slightly past its capacity.
                    // The check floors the variables of any such row.
                    enforceFeasibility(result, key2objIdx, logTag);
                }
            } else {
                // LP 求解失败时，按精度最小单位做贪心分配兜底
                greedyResidualAllocation(result, key2objIdx);
            }

        }
        return result;
    }

    /**
     * 贪心残差匹配：LP 求解失败或无法缩放时的兜底。
     * 按需求顺序依次从各供应点的剩余量中分配，分配量向下取整到精度最小单位，
     * 供应消耗量向上取整，低于精度最小单位的分配跳过，保证不超出供需容量。
     */
    private void greedyResidualAllocation(double[] result, Map<String, Integer> key2objIdx) {
        // With no context, allocations go down to 1e-10. With precision 3, the smallest unit is
        // 0.001.
        int precision = precisionContext != null ? precisionContext.getPrecision() : 10;
        // unit is the smallest quantity the greedy routine will assign. Remainders below it are
        // treated as exhausted.
        BigDecimal unit = BigDecimal.ONE.scaleByPowerOfTen(-precision);

        // Remaining supply per supply id, starting from each supply's current quantity and reduced
        // as demands draw from it.
        Map<Integer, BigDecimal> supplyRemain = new HashMap<>(supplyDataList.size());

        for (MaterialAllocationLinear.SupplyData supply : supplyDataList) {
            // Supplies sharing an id share one remaining balance, because the later put replaces
            // the earlier one.
            supplyRemain.put(supply.getId(), supply.getCurQty());
        }

        for (MaterialAllocationLinear.DemandData demandData : demandDataList) {
            BigDecimal demRemain = demandData.getCurQty();
            // Demands whose current quantity is already below one unit get nothing.
            if (demRemain.compareTo(unit) < 0) {
                continue;
            }
            for (MaterialAllocationLinear.SupplyData supply : supplyDataList) {

                // Only pairs that received a variable index in allocation can be served. Other
                // supplies are skipped.
                Integer idx = key2objIdx.get(buildKey(demandData.getId(), supply.getMaterial(), supply.getId()));
                if (idx == null) {
                    continue;
                }
                // Ratio fraction between supply and demand, with one as the fallback passed in. It
                // converts between supply and demand quantities.
                Fraction ratio = calculateService.getSubRatioFraction(supply, demandData, Fraction.ONE);
                BigDecimal supRemain = supplyRemain.get(supply.getId());
                // Remaining supply is converted into demand units, rounded down at the working
                // precision, so the capacity is never overstated.
                BigDecimal supplyCapInDemand = ratio.multiply(supRemain, precision, RoundingMode.FLOOR);
                // Assign the smaller of what the demand still needs and what this supply can
                // cover, floored to the precision.
                BigDecimal add = demRemain.min(supplyCapInDemand).setScale(precision, RoundingMode.FLOOR);
                // A candidate that can give less than one unit is skipped, so tiny residues are
                // never handed out.
                if (add.compareTo(unit) < 0) {
                    continue;
                }
                // The value is added to the slot rather than assigned, because allocation may pass
                // in an array that already has values.
                result[idx] += add.doubleValue();
                demRemain = demRemain.subtract(add);
                // Supply consumption is rounded up, so the balance shrinks by at least the true
                // amount and later demands cannot overdraw it.
                BigDecimal consumed = ratio.dividedBy(add,precision,RoundingMode.CEILING);
                supplyRemain.put(supply.getId(), supRemain.subtract(consumed));
                // 该需求剩余已不足最小单位，无需继续枚举
                if (demRemain.compareTo(unit) < 0) {
                    // Stop scanning supplies once this demand has less than one unit left.
                    break;
                }

            }


        }

    }


    /**
     * 还原后的可行性校验：
     * 若某供应点或某需求点的约束被突破，对该行上全部变量按精度最小单位保守 floor 并告警。
     *
     * @param result     已完成 scaleDown 还原的匹配结果（原地修正）
     * @param key2objIdx 候选匹配对的obj结果索引
     */
    private void enforceFeasibility(double[] result, Map<String, Integer> key2objIdx, String logTag) {
        // 原值空间的容忍度，随精度缩放
        double effTolEpsilon  = (precisionContext != null ? 1.0 / precisionContext.getScale() : 1e-9) * 1e-6 + 1e-12;
        boolean repaired = false;
        // 供应点行：Σ(res * invRatio) ≤ qty
        for (MaterialAllocationLinear.SupplyData supply : supplyDataList) {
            // Recomputes each supply's usage in original units, with the same inverse ratios used
            // to build the LP row.
            double used = 0.0;
            for (MaterialAllocationLinear.DemandData demandData : demandDataList) {
                Integer idx = key2objIdx.get(buildKey(demandData.getId(), supply.getMaterial(), supply.getId()));
                if (idx != null) {
                    double invRatio = calculateService.getInverseSubRatio(supply, demandData, 1.0);
                    used += result[idx] * invRatio;
                }
            }
            // Tolerance shrinks with scale. At scale 1,000 it is 1e-3 × 1e-6 + 1e-12, about
            // 1.001e-9, so only real overshoot counts.
            if (used - supply.getQuantity() > effTolEpsilon ) {
                repaired = true;
                logger.warn("{}MaterialAllocationLinearV2 supply constraint violated, applying conservative fallback: "
                        + "supplyId={}, used={}, capacity={}", logTag, supply.getId(), used, supply.getQuantity());
                for (MaterialAllocationLinear.DemandData demandData : demandDataList) {
                    Integer idx = key2objIdx.get(buildKey(demandData.getId(), supply.getMaterial(), supply.getId()));
                    if (idx != null) {
                        // Only variables on the offending supply row are floored to the precision;
                        // variables on other rows keep their values.
                        result[idx] = floorToPrecision(result[idx]);
                    }
                }
            }
        }
        // 需求点行：Σ(res) ≤ demand
        for (MaterialAllocationLinear.DemandData demandData : demandDataList) {
            double used = 0.0;
            for (MaterialAllocationLinear.SupplyData supply : supplyDataList) {
                Integer idx = key2objIdx.get(buildKey(demandData.getId(), supply.getMaterial(), supply.getId()));
                if (idx != null) {
                    used += result[idx];
                }
            }
            // Demand rows use the values after any supply-row flooring above, so a demand may no
            // longer be over once its supplies are fixed.
            if (used - demandData.getQuantity() > effTolEpsilon ) {
                repaired = true;
                logger.warn("{}MaterialAllocationLinearV2 demand constraint violated, applying conservative fallback: "
                        + "demandId={}, used={}, demand={}", logTag, demandData.getId(), used, demandData.getQuantity());
                for (MaterialAllocationLinear.SupplyData supply : supplyDataList) {
                    Integer idx = key2objIdx.get(buildKey(demandData.getId(), supply.getMaterial(), supply.getId()));
                    if (idx != null) {
                        //仅处理该需求行自身的变量，不削减其他需求行
                        result[idx] = floorToPrecision(result[idx]);
                    }
                }
            }
        }
        // One summary warning per call, only when at least one row was floored.
        if (repaired) {
            logger.warn("{}MaterialAllocationLinearV2 floored over-allocated variables to enforce feasibility; "
                    + "result no longer exceeds constraints.", logTag);
        }
    }

    /**
     * 将还原（scaleDown）后的原值保守 floor 到当前求解精度的小数位数。无 precisionContext 时原样返回。
     */
    private double floorToPrecision(double restoredValue) {
        // Without a context there is no precision to floor to.
        if (precisionContext == null) {
            return restoredValue;
        }
        double scale = precisionContext.getScale();
        // Floors to the precision. For example, scale 100 turns 2.3456 into floor(234.56) / 100 =
        // 2.34.
        return Math.floor(restoredValue * scale) / scale;
    }

    /**
     * 变量键构建
     */
    private static String buildKey(Integer demandId, String material, Integer supplyId) {
        // Same call as in allocation, so lookups here hit the entries written there.
        return String.format("", demandId, material, supplyId);
    }

    /**
     * 第一级（primary objective）基准求解，不可行时逐级放大 cutOff（×1/10/100/1000）重试。
     * <p>
     * epsilon 与 MaxIter 不变；全部尝试仍不可行时抛出最后一次的 NoFeasibleSolutionException。
     */
    private static PointValuePair solvePrimaryWithRetry(
            LinearObjectiveFunction primaryObj, LinearConstraintSet constraintSet, GoalType goalType,
            double baseEpsilon,double baseCutOff,
            MaxIter maxIterCtrl, String logTag) {

        // Each retry multiplies the base cutOff by the next factor. A base of 5e-6 is tried as
        // 5e-6, 5e-5, 5e-4 and 5e-3.
        double[] relaxFactors = {1.0, 10.0, 100.0, 1000.0};
        NoFeasibleSolutionException lastNoFeasible = null;

        int attempt = 0;
        while (attempt < relaxFactors.length) {
            double cutOff = baseCutOff * relaxFactors[attempt];
            try {
                // A fresh solver per attempt carries the relaxed cutOff. epsilon and the 10-ulp
                // comparison setting stay fixed.
                SimplexSolver solver = new SimplexSolver(baseEpsilon, 10, cutOff);
                PointValuePair sol = solver.optimize(
                        maxIterCtrl,
                        primaryObj,
                        constraintSet,
                        goalType,
                        new NonNegativeConstraint(true));
                // The warning is logged only when relaxation was needed, that is, from the second
                // attempt onward.
                if (attempt > 0) {
                    logger.warn(String.format(
                            "%sMaterialAllocationLinearV2 primary LP solved after relaxing cutOff "
                                    + "(attempt=%d, cutOff=%s); likely a numerical false-infeasible under scaled RHS.",
                            logTag, attempt + 1, cutOff));
                }
                return sol;
            } catch (NoFeasibleSolutionException e) {
                lastNoFeasible = e;
                attempt++;
            }
        }
        // Every failed attempt stores its exception, so after four infeasible attempts the last
        // one is rethrown. Other solver failures propagate immediately without retry.
        if (lastNoFeasible != null) {
            throw lastNoFeasible;
        }
        throw new NoFeasibleSolutionException();
    }

    /**
     * Solve the linear programming problem with prioritized objectives.
     *
     * @param primaryObjective The primary objective function.
     * @param initialConstraints The initial constraints.
     * @param priorityObjectives The list of prioritized objective functions.
     * @param goalType The optimization goal (MIN or MAX).
     * @return The point-value pair containing the optimal solution.
     */
    private static PointValuePair solveWithPriorities(
            LinearObjectiveFunction primaryObjective,
            Collection<LinearConstraint> initialConstraints,
            List<LinearObjectiveFunction> priorityObjectives,
            GoalType goalType,
            double solverEpsilon,
            double solverCutOff,
            int maxIter, String logTag) {

        // The same cap applies to each solve in this sequence.
        MaxIter maxIterCtrl = new MaxIter(maxIter);
        // A copy is taken so the equality rows added below do not change the caller's collection.
        List<LinearConstraint> currentConstraints = new ArrayList<>(initialConstraints);
        LinearConstraintSet primaryConstraintSet =
                new LinearConstraintSet(currentConstraints);

        // 第 1 级：基准求解，不可行时内部放大 cutOff 重试
        PointValuePair primarySolution = solvePrimaryWithRetry(
                primaryObjective, primaryConstraintSet, goalType,
                solverEpsilon, solverCutOff, maxIterCtrl, logTag);

        // Priority levels use the base cutOff, even when the primary solve only succeeded after
        // relaxation.
        SimplexSolver solver = new SimplexSolver(solverEpsilon, 10, solverCutOff);

        // 求最优 c * x 的值，并将其作为新的约束
        double optimalValue = primaryObjective.value(primarySolution.getPoint());
        // Pins total matched quantity at its optimum as an equality row, so later priorities can
        // only redistribute and never reduce the total.
        currentConstraints.add(
                new LinearConstraint(
                        primaryObjective.getCoefficients().toArray(),
                        Relationship.EQ,
                        optimalValue));

        // This will hold the best solution found during the priority iterations.
        PointValuePair finalSolution = primarySolution;
        // Iterate through priorities
        int level = 0;
        // Objectives run in list order. Each one is maximized with every earlier optimum held
        // fixed, which gives a lexicographic ordering.
        for (LinearObjectiveFunction priorityObjective : priorityObjectives) {
            level++;
            try {
                // A new constraint set is built each level because the list grows by one equality
                // row per successful level.
                finalSolution = solver.optimize(
                        maxIterCtrl,
                        priorityObjective,
                        new LinearConstraintSet(currentConstraints),
                        goalType,
                        new NonNegativeConstraint(true));

                // After finding an optimum for the current priority, add it as a new constraint
                double priorityValue = priorityObjective.value(finalSolution.getPoint());
                // The optimum is fixed only after a successful solve. A skipped level adds no row
                // and leaves finalSolution unchanged.
                currentConstraints.add(
                        new LinearConstraint(
                                priorityObjective.getCoefficients().toArray(),
                                Relationship.EQ,
                                priorityValue
                        ));
            } catch (NoFeasibleSolutionException e) {
                // 该优先级在已固定的更高优先级约束下无可行解：跳过本级，保留上一级结果继续
                logger.warn(String.format(
                        "%sMaterialAllocationLinearV2 priority objective (level %d) has no feasible solution; "
                                + "keeping previous result and continuing with remaining priorities. constraintCount=%d",
                        logTag, level, currentConstraints.size()), e);
            } catch (UnboundedSolutionException e) {
                // 该优先级无界：跳过本级，保留上一级结果继续
                logger.warn(String.format(
                        "%sMaterialAllocationLinearV2 priority objective (level %d) is unbounded; "
                                + "keeping previous result and continuing with remaining priorities.",
                        logTag, level), e);
            }
        }
        // This is the point from the last level that solved, or the primary solution if none of
        // the priority levels did.
        return finalSolution;
    }

}
