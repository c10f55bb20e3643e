/*
 * Standard refresh of the data set a resource query fetched: the data set is used as it is.
 */
package kd.mmc.mrp.calcnode.framework.ext;

import kd.bos.algo.DataSet;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * MRP计算取数结果集扩展默认实现
 */
public class UpdateMRPResDataQueryDataSetImpl implements IUpdateMRPResDataQueryDataSet {
    @Override
    public DataSet updateDataSet(IMRPEnvProvider envProvider, DataSet dataset, String entityKey, String rootId) {
        return dataset;
    }
}
