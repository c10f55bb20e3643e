package kd.mmc.mrp.calcnode.framework.ext;

import kd.bos.algo.DataSet;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.sdk.annotation.SdkPublic;

/**
 * @remark MRP计算结果查询结果集扩展点
 */
@SdkPublic(scriptName = "MRP\u8ba1\u7b97\u53d6\u6570\u540e\u5237\u65b0\u6570\u636e")
public interface IUpdateMRPResDataQueryDataSet {
    /**
     * 
     * @param envProvider 运算环境
     * @param dataset 查询结果集
     * @param entityKey 实体标识
     * @param rootId 根节点ID
     * @return 更新后的结果集
     */
    DataSet updateDataSet(IMRPEnvProvider envProvider, DataSet dataset, String entityKey, String rootId);
}
