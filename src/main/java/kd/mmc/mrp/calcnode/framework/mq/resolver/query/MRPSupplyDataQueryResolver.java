/*
 * Counts the supply rows it is given and, when finished, writes the total to the MRP cache under
 * the row-count key for the event and model. Unlike the requirement resolver, it keeps nothing
 * from the rows themselves.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

public class MRPSupplyDataQueryResolver extends AbstractMRPResDataQueryResolver {
    private Set<String> cols;
    public MRPSupplyDataQueryResolver() {
        prefix = "supply-";
    }
    @Override
    protected Set<String> getMetaKeyCols(IMRPEnvProvider ctx) {
        if (cols == null) {
            cols = new HashSet<>();
            cols.add("entryentity.material");
            return cols;
        } else {
            return cols;
        }
    }

    @Override
    protected String getMetricsScene() {
        return "supply_data_query";
    }

    int rowCount = 0;
    @Override
    protected void visitRow(Object[] row) {
        // Only the number of rows is used. Their values are ignored.
        rowCount ++;
    }

    @Override
    protected void finish() {
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getRowCountKey(event.getEventId(), modelId),
                JSON.toJSONString(rowCount));
    }
}
