/*
 * Actions logged by CPSSupplyStatNode; each count is the slots its entry takes, e.g. addQty4Dep:
 * six arguments plus the marker.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

/**
 * 供给统计节点记录的动作枚举（含各动作占用的参数个数）
 */
public enum ActionType {
    addQty4Dep(7),
    addQty4BOM(7),
    addQty4DepSupply(8);

    private int argCount;
    private ActionType(int argCount) {
        this.argCount = argCount;
    }

    public int getArgCount() {
        return argCount;
    }
}
