/*
 * Result of the plan-order step. The data amount is the number of plan orders created. The
 * number map (original plan-order number -> number to show instead) is what the balance resolver
 * looks purchased-part numbers up in when it writes details; the plan-order step keeps the number
 * each order was given, so it leaves the map empty. The map is never null.
 */
package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.HashMap;
import java.util.Map;

/**
 * 计划订单生成结果
 */
public class PlanOrderCreateResult extends AbstractSubStepResult {

    /** 原计划订单号 -> 最终计划订单号 */
    private final Map<String, String> numMap = new HashMap<>(2);

    public Map<String, String> getNumMap() {
        return numMap;
    }
}
