/*
 * Extension hook for reallocating ASS supply data that lets an implementer name extra sub-entry
 * fields to query and extra field rows to insert.
 */
package kd.mmc.mrp.calcnode.framework.ext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @remark ASS-重新分配供应数据的扩展
 */
public interface IASSReAllocateSupExt {
    
    /**
     * 获取子分录需查询的扩展字段
     */
    default public Set<String> getExtQuerySubEntryFields() {
        // Both defaults return a new empty collection, so they add no fields.
        return new HashSet<String>(0);
    }
    
    /**
     * 获取子分录需插入的扩展字段
     */
    default public List<Object[]> getExtSubEntryInsertFields() {
        return new ArrayList<Object[]>(0);
    }
    
}
