/*
 * Optional hook of the run around fetching the rows of a resource model: called before and
 * after the rows are read, it may reject rows and split one source row into several cached rows.
 */
package kd.mmc.mrp.framework;

import java.util.Collection;
import java.util.Map;

import kd.bos.algo.Row;

/**
 * MRP数据源解析器
 */
public interface IMRPDataSourceResolver {
    void beforeDataFetch(IMRPEnvProvider ctx, String resId, String resNumber);

    /**
     * 行数据是否有效，无效的行不缓存
     */
    boolean isValidRowData(String resId, String resNumber, Row row);

    /**
     * 将一行源数据拆分为缓存的多行（按colIdx的列顺序）
     */
    Collection<Object[]> splitRowData(IMRPEnvProvider ctx, String resId, Map<String, Integer> colIdx, Object[] row);

    void endDataFetch(IMRPEnvProvider ctx, String resId, String resNumber);
}
