/*
 * Finds which of a batch of material master ids are marked as key parts in bd_materialmftinfo and
 * passes them to ASSUtil.markKeyPartBatch. The ids arrive as a JSON list in the event, and the
 * count returned by the batch call is written back to the event under KEY_DETAILS.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.ASSUtil;

public class ASSMarkKeyPart4MftResolver implements IEventResolver {

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        String materialIdStr = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
        List<Long> materialIdList = SerializationUtils.fromJsonStringToList(materialIdStr, Long.class);

        QFilter[] filters = new QFilter[]{
                new QFilter("masterid", QCP.in, materialIdList),
                new QFilter("iskeypart", QCP.equals, Boolean.TRUE)
        };
        List<Long> keyPartMaterialIdList = new ArrayList<>();
        try (DataSet srcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_materialmftinfo", "masterid", filters, null);
            // Several manufacturing info rows can share one master id, so duplicates are removed
            // before the batch call. Each material is then passed at most once.
            DataSet dataSet = srcDataSet.distinct()) {
            for (Row row : dataSet) {
                keyPartMaterialIdList.add(row.getLong("masterid"));
            }
        }
        int updateCnt = ASSUtil.markKeyPartBatch(ctx, keyPartMaterialIdList);
        // Only the third slot of the four-element array carries a value, the updated count from
        // markKeyPartBatch; the other three are always zero.
        event.setParam(MultiThreadCacheKey.KEY_DETAILS,
                JSON.toJSONString(new int[]{0, 0, updateCnt, 0}, SerializerFeature.DisableCircularReferenceDetect));
    }
}
