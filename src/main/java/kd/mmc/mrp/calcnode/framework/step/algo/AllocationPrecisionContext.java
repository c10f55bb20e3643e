package kd.mmc.mrp.calcnode.framework.step.algo;

/**
 * 提供精度控制机制，将浮点数转换为带设定小数位精度的整数，以近似解决浮点求解器的二进制误差问题。
 *
 */
public class AllocationPrecisionContext {
    /**
     * 能够安全转换的最大数值（1e13），远低于浮点数的精确限制，
     * 同时能够处理实际中非常大的物料需求量。超过此值将无法进行精度控制。
     */
    private static final double MAX_SAFE_SCALED_VALUE = 1e13;

    /**
     * 定义数值可被视为整数的最小安全阈值（即防止把很小的正数误判为整数），
     * 例如 0.0001 不应该被视为 1 的整数倍。
     */
    private static final double SNAP_EPSILON_ABS = 0.0001; // 0.0001 的绝对误差

    /**
     * 定义相对误差阈值，用于处理大浮点数的舍入误差。
     * 1e-6 相当于百万分之一的相对误差。
     * 用于判断大数值是否接近整数值。
     */
    private static final double SNAP_EPSILON_REL = 1e-6; // 0.0001% 的相对误差

    /**
     * 容许对准的最大差值。如果比这个大的差值，就不应该对准。
     * 避免在大数值情况下（如1000000000）被无限放大误差。
     */
    private static final double SNAP_EPSILON_MAX = 0.1; // 允许对准的最大差值

    // 精度位数（小数点后保留的位数）
    private final int precision;

    // 缓存缩放因子，避免重复计算
    private final double scale;

    /**
     * 构造一个新的精度上下文
     *
     * @param precision 小数点后保留的位数，0表示处理整数，2表示处理到分（两位小数）
     * @throws IllegalArgumentException 如果精度位数小于0
     */
    public AllocationPrecisionContext(int precision) {
        if (precision < 0) {
            throw new IllegalArgumentException("precision must be >= 0, but was: " + precision);
        }
        this.precision = precision;
        this.scale = Math.pow(10, precision);
    }

    /**
     * 获取当前的精度位数
     *
     * @return 精度位数
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * 获取当前的缩放因子
     *
     * @return 缩放因子（10^precision）
     */
    public double getScale() {
        return scale;
    }

    /**
     * 检查是否启用数值缩放的条件
     *
     * @param maxQuantity 最大需求量
     * @return 是否启用数值缩放
     */
    public boolean isInputScalingEnabled(double maxQuantity) {
        // 检查是否存在溢出风险
        return maxQuantity * scale <= MAX_SAFE_SCALED_VALUE;
    }

    /**
     * 数值放大，将输入数量乘以精度缩放因子
     * 根据precision设置，将输入转换为定点数表示
     *
     * @param qty 原始数量
     * @return 缩放后的数量
     */
    public double scaleUp(double qty) {
        return qty * scale;
    }

    /**
     * 数值缩小，对接近整数的值先对准到整数，防止由于浮点误差
     * 导致实际应该是整数值的情况被误向下取整。
     *
     * @param scaledValue 已经通过 scaleUp 缩放过的总数值
     * @return 以正确精度小数表示的最终结果
     */
    public double scaleDown(double scaledValue) {
        // 取最接近的整数
        long nearest = Math.round(scaledValue);

        // 基于值的大小动态计算允许的误差上限
        // 对大数值使用相对误差，但确保不会超过最大阈值（避免1e9*1e-6太大）
        double effectiveEpsilon = Math.max(SNAP_EPSILON_ABS, // 始终至少是绝对最小值
                Math.min(Math.abs(scaledValue) * SNAP_EPSILON_REL, // 相对值
                        SNAP_EPSILON_MAX)); // 但不超过最大阈值

        // 如果值非常接近整数，则直接使用该整数
        if (Math.abs(scaledValue - nearest) < effectiveEpsilon) {
            return nearest / scale;
        }

        // 否则使用 floor 向下取整
        // 这保证了实际分配不超过计算值
        return Math.floor(scaledValue) / scale;
    }
}
