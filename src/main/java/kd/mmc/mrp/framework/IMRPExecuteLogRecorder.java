/*
 * Records the execution log of a calculation step: one line per sub-step, then the step log.
 */
package kd.mmc.mrp.framework;

/**
 * 运算执行日志记录器
 */
public interface IMRPExecuteLogRecorder {
    /**
     * 记录子步骤日志
     *
     * @param level 层级
     * @param tag   日志字段标识
     * @param msg   日志内容
     */
    void updateSubStepLog(int level, String tag, String msg);

    /**
     * 保存步骤日志
     *
     * @param isFinished 步骤是否已结束
     */
    void saveStepLog(boolean isFinished);
}
