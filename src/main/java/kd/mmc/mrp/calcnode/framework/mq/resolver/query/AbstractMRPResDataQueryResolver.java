/*
 * Fetches one query model's rows for an MRP event and caches them in groups for later calculation
 * steps. execute reads the model id, custom filter and material-plan flag from the event, fetches
 * a DynamicRowSet and runs saveDatas under a database timeout. It then reports timing and
 * row-count metrics. saveDatas first passes the data set through the update plugin and optionally
 * a data-source resolver. It then splits consecutive rows by the values of the subclass's grouping
 * columns, writes each group as JSON under prefix plus key, and stores metas, group keys,
 * per-group counts, row count, time cost and grouping columns. Subclasses supply the grouping
 * columns and metrics scene, may set prefix, and may hook prepare, visitRow and finish.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.QueryTimeout;
import kd.mmc.mrp.business.helper.IntellExceBizMetricsHelper;
import kd.mmc.mrp.business.info.IntellExceBizMetricsRecord;
import kd.mmc.mrp.calcnode.framework.ext.IUpdateMRPResDataQueryDataSet;
import kd.mmc.mrp.calcnode.framework.ext.UpdateMRPResDataQueryDataSetImpl;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.MRPUtil;

abstract class AbstractMRPResDataQueryResolver implements IEventResolver
{
    protected static final Log logger = LogFactory.getLog(AbstractMRPResDataQueryResolver.class);
    /**
     * 获取按分类进行数据排序的分类字段列表
     *
     * @param ctx
     * @return Set<String>
     */
    protected abstract Set<String> getMetaKeyCols(IMRPEnvProvider ctx);

    /**
     * Appended to the run log number to form the metrics record number.
     */
    protected abstract String getMetricsScene();

    protected String modelId;
    protected IMRPEnvProvider ctx;
    protected MRPEvent event;
    /**
     * Prepended to every group key in the cache; the value "supply-" also switches on the last
     * fetchDatas argument.
     */
    protected String prefix;

    /**
     * Taken at construction, not at execute, so totaltime and the cached time cost count from the
     * moment the instance is created.
     */
    protected long startTs = System.currentTimeMillis();

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx)
    {
        this.ctx = ctx;
        this.event = event;
        this.modelId = event.getParam(MultiThreadCacheKey.KEY_MODEL_ID).toString();
        Object filterStr = event.getParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER);
        // A missing filter stays null instead of becoming the text "null".
        String filter = null == filterStr ? null : filterStr.toString();
        boolean isSelectMaterialPlan = MRPUtil.convert(event.getParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN), Boolean.FALSE);
        Set<String> metaCols = this.getMetaKeyCols(ctx);
        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner evtid: %s, modelid: %s, resolver: %s", ctx.getMRPContextId(), event.getEventId(), event.getEventId(), modelId, this.getClass().getName()));

        Date execStartDate = new Date();
        IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        metricsRecord.setNumber(runLogModel.getNumber() + "_" + this.getMetricsScene());
        long start = System.currentTimeMillis();
        // 执行时间(开始计时)
        metricsRecord.recordStartTime();
        // The last argument is true for the supply prefix or when the event selects material
        // plans.
        DynamicRowSet rs = ctx.createDataFetcher().fetchDatas(modelId, metaCols, filter, "supply-".equals(prefix) || isSelectMaterialPlan);
        long fetchTime = System.currentTimeMillis() - start;
        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner-fetchdatas evtid: %s, timecost: %s, resolver: %s", ctx.getMRPContextId(), event.getEventId(), event.getEventId(), fetchTime, this.getClass().getName()));
        start = System.currentTimeMillis();
        int rowCount;
        // The 1200 timeout covers only saveDatas; any failure is rethrown with the model id and
        // number, and the fetched data set is closed either way.
        try (QueryTimeout timeout = DB.timeout(1200))
        {
            rowCount = saveDatas(rs.getMetas(), rs.getData(), metaCols, ctx.getDataSourceResolver(), rs.getModelId(), rs.getModelNumber());
        } catch (Exception e)
        {
            throw new RuntimeException(String.format("mrprunner-dataset-execute-failed: %s.%s", rs.getModelId(), rs.getModelNumber()), e);
        } finally
        {
            rs.getData().close();
        }
        long saveTime = System.currentTimeMillis() - start;
        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner-savedatas evtid: %s, timecost: %s, resolver: %s", ctx.getMRPContextId(), event.getEventId(), event.getEventId(), saveTime, this.getClass().getName()));
        metricsRecord.setEntity(rs.getSourceEntity());
        // 执行时间(结束计时)
        metricsRecord.calQueryTime();
        // 上报本次查询的指标
        this.addMetricsRecord(metricsRecord, rowCount, fetchTime, saveTime, execStartDate);
    }

    /**
     * totaltime is measured from startTs, while fetchtime and savetime come from execute's own
     * timers.
     */
    protected void addMetricsRecord(IntellExceBizMetricsRecord metricsRecord, int rowCount, long fetchTime, long saveTime, Date execStartDate){
        metricsRecord.setIdcount(String.valueOf(rowCount));
        Map<String, String> labels = metricsRecord.getLabels();
        labels.put("fetchtime", String.valueOf(fetchTime));
        labels.put("savetime", String.valueOf(saveTime));
        labels.put("totaltime", String.valueOf(System.currentTimeMillis() - startTs));
        labels.put("modelid", modelId);
        IntellExceBizMetricsHelper.bizMetrics("mrp_mrpcalculate", execStartDate, labels);
    }

    /**
     * Receives the column labels before any row is read.
     */
    protected void prepare(String[] metas)
    {
    }

    /**
     * Receives each accepted row before it is stored; the same array is what gets cached when no
     * resolver splits it, so changes made here are kept.
     */
    protected void visitRow(Object[] row)
    {
    }

    /**
     * Runs after every cache write in saveDatas.
     */
    protected void finish()
    {
    }

    /**
     * Runs the default implementation through the plugin proxy for MRP_DATA_QUERY_UPDATE and keeps
     * the first data set of the returned list.
     */
    private DataSet updateDataSet(DataSet ds, String resId, String resNumber)
    {
        UpdateMRPResDataQueryDataSetImpl defPlugin = new UpdateMRPResDataQueryDataSetImpl();
        PluginProxy<IUpdateMRPResDataQueryDataSet> pluginProxy = PluginProxy.create(defPlugin, IUpdateMRPResDataQueryDataSet.class, "MRP_DATA_QUERY_UPDATE", null);
        List<DataSet> dataSets = pluginProxy.callReplaceIfPresent(plugin -> plugin.updateDataSet(ctx, ds, resId, resNumber));
        return dataSets.get(0);
    }
    /**
     * Grouping compares each row only with the previous one, so rows sharing a key must arrive
     * adjacent; if a key comes back later, its earlier cached group is written again under the
     * same key.
     */
    private int saveDatas(String[] metas, DataSet ds, Set<String> metaCols, IMRPDataSourceResolver dataResolver, String resId, String resNumber)
    {
        int rowCount = 0;
        ds = updateDataSet(ds, resId, resNumber);
        prepare(metas);
        // Records which event cached this model.
        MRPCacheManager.getInst().putData(ctx, modelId, event.getEventId());
        // 元数据
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getMetaKey(event.getEventId(), modelId), JSON.toJSONString(metas, SerializerFeature.DisableCircularReferenceDetect));
        Set<String> groups = new HashSet<>();
        StringBuilder metaKey = new StringBuilder();
        ArrayList<Object[]> datas = null;
        String lastRowKey = null;
        Map<String, Integer> rcBuffer = new HashMap<>(7);
        // Built only when a resolver is present, because only splitRowData uses the label-to-index
        // map.
        Map<String, Integer>  colIdx = new HashMap<>(0);
        if (null != dataResolver) {
            for (int i = 0; i < metas.length; i++)
            {
                colIdx.put(metas[i], i);
            }
        }
        if (null != dataResolver) {
            dataResolver.beforeDataFetch(ctx, resId, resNumber);
        }
        while (ds.hasNext())
        {
            Row data = ds.next();
            // Rejected rows are skipped before counting, so they never reach any group.
            if (null != dataResolver && !dataResolver.isValidRowData(resId, resNumber, data)) {
                continue;
            }
            rowCount++;
            // 聚合键
            metaKey.setLength(0);
            // 用'\001'连接各分组字段的值
            for (String label : metaCols)
            {
                // Values are joined with '\001'. Example: grouping columns org and material with
                // values 100 and M1 give the key "100\001M1".
                if (metaKey.length() != 0)
                {
                    metaKey.append('\001');
                }
                metaKey.append(data.get(label));
            }
            String rowKey = metaKey.toString();
            // 新的一组
            // 聚合键变化时，将上一组数据写入缓存
            if (datas == null || !rowKey.equals(lastRowKey))
            {
                // 达到此分支，说明此时已经到达下一分组场景
                if (datas != null && !datas.isEmpty())
                {
                    MRPCacheManager.getInst().putSubData(ctx, prefix + lastRowKey, MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""), JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
                    // Stores the cached list size, which can exceed the source row count when the
                    // resolver splits rows.
                    rcBuffer.put(lastRowKey, datas.size());
                }
                datas = new ArrayList<>();
                // 记录当前组因为开始遍历下一分组数据
                lastRowKey = rowKey;
                groups.add(rowKey);
            }
            // 当前行
            Object[] row = new Object[metas.length];
            for (int i = 0; i < row.length; i++)
            {
                // 获取列数据
                String label = metas[i];
                Object val = data.get(label);
                row[i] = val;
            }
            visitRow(row);
            // 有数据源解析器时由其拆分行数据
            if(null != dataResolver){
                // The resolver may turn one source row into several cached rows.
                datas.addAll(dataResolver.splitRowData(ctx, resId, colIdx, row));
            }else{
                datas.add(row);
            }
        }
        // 增加最终数据
        if ((null != datas) && !datas.isEmpty())
        {
            MRPCacheManager.getInst().putSubData(ctx, prefix + lastRowKey, MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""), JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
            rcBuffer.put(lastRowKey, datas.size());
        }
        if (null != dataResolver) {
            dataResolver.endDataFetch(ctx, resId, resNumber);
        }
        // Per-group counts of this model are merged into the context's summarize map.
        MRPCacheManager.getDStore(ctx.getMRPContextId()).mapMSet(MRPRuntimeConsts.getSummarizeKey(ctx.getMRPContextId()), rcBuffer);
        // 分组
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSeparateKey(event.getEventId(), modelId), JSON.toJSONString(groups, SerializerFeature.DisableCircularReferenceDetect));
        // 数量
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(modelId), JSON.toJSONString(rowCount));
        // Stored in minutes: 90000 ms gives 1.5.
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId), JSON.toJSONString((System.currentTimeMillis() - startTs) / 1000.0 / 60.0));
        // 分组字段
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getMetaColsKey(event.getEventId(), modelId), JSON.toJSONString(new ArrayList<>(metaCols), SerializerFeature.DisableCircularReferenceDetect));
        this.finish();
        // Counts accepted source rows, not the rows produced by splitting.
        return rowCount;
    }
}
