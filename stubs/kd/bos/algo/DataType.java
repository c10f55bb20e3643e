/*
 * Stand-in for the host platform's dataset engine: the column types of a RowMeta.
 */
package kd.bos.algo;

import java.io.Serializable;

public final class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType LongType = new DataType();
    public static final DataType StringType = new DataType();
    public static final DataType BigDecimalType = new DataType();
    public static final DataType IntegerType = new DataType();
    public static final DataType BooleanType = new DataType();
    public static final DataType DateType = new DataType();
    public static final DataType ObjectType = new DataType();

    private DataType() {
    }
}
