/*
 * Turns one supplier capacity record into virtual supply rows, one per working day. The event
 * parameter is JSON carrying material, org, calendar, qty, supplier, id and number. Working dates
 * of the calendar are queried between plan date plus lead time and plan date plus plan outlook,
 * both ends inclusive. Each date becomes a row laid out by the context supply table's column
 * index. The rows are serialized and cached under a key built from the event id and material.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 按工作日历生成供应商产能虚拟供应并写入缓存
 */
public class ASSGetBasedataResolver implements IEventResolver {

    @Override
    public void execute(final MRPEvent event, final IMRPEnvProvider ctx) {
        String json = String.valueOf((Object) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        JSONObject obj = JSON.parseObject(json);
        int leadTime = MRPUtil.getLeadTime(ctx, obj.getString("material"), obj.getString("org"));
        Calendar startInstance = Calendar.getInstance();
        startInstance.setTime(ctx.getPlanDate());
        // Window start example: with lead time 3 the first working date taken is plan date plus 3
        // days. Dates before that are excluded.
        startInstance.add(Calendar.DAY_OF_MONTH, leadTime);

        Calendar endInstance = Calendar.getInstance();
        endInstance.setTime(ctx.getPlanDate());
        endInstance.add(Calendar.DAY_OF_MONTH, ctx.getPlanOutLook());

        QFilter calendarFilter = new QFilter("id", QCP.equals, obj.getLong("calendar"));
        QFilter dateTypeFilter = new QFilter("dateentry.datetype", QCP.equals, "1");
        QFilter startDateFilter = new QFilter("dateentry.workdate", QCP.large_equals, startInstance.getTime());
        QFilter endDateFilter = new QFilter("dateentry.workdate", QCP.less_equals, endInstance.getTime());

        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mpdm_calendar", "dateentry.workdate date",
                new QFilter[]{calendarFilter, dateTypeFilter, startDateFilter, endDateFilter}, null);
        // This table is only used to supply the column index; it never holds the built rows.
        SupplymentDataTable supplyTbl = new SupplymentDataTable(ctx, new HashSet<>());
        // 设置好ColIdx
        supplyTbl.getColIdx().putAll(ctx.supplyDatas().getColIdx());
        List<Object[]> datas = new ArrayList<>(16);
        try {
            for (Row row : dataSet) {
                // A calendar entry with no work date produces no row.
                if (row.get("date") == null) {
                    continue;
                }
                // Columns not set below stay null. Every working day gets the full qty, so three
                // working days in the window give three rows of the same quantity.
                Object[] data = new Object[supplyTbl.getColIdx().size()];
                data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIAL.getName())] = obj.getLong("material");
                data[supplyTbl.getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName())] = obj.getLong("org");
                data[supplyTbl.getColIdx().get(DefaultField.SupplyField.DATE.getName())] = row.getDate("date").getTime();
                data[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())] = obj.getBigDecimal("qty");
                data[supplyTbl.getColIdx().get(DefaultField.SupplyField.SUPPLIER.getName())] = obj.getLong("supplier");
                data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLID.getName())] = obj.getLong("id");
                data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLNUMBER.getName())] = obj.getString("number");
                data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILL_ENTITY.getName())] = "mrp_supcapacity";
                // The virtual flag makes ASSDataBalanceResolver.initSupplyData use its virtual-supply
                // branch for these rows.
                data[supplyTbl.getColIdx().get(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName())] = true;

                datas.add(data);
            }
        } finally {
            dataSet.close();
        }
        // The list is cached even when it is empty, for example when no working day falls inside
        // the window.
        String cacheKey = MRPRuntimeConsts.getDataKey(event.getEventId(), null, obj.getString("material"));
        MRPCacheManager.getInst().putSubData(ctx, "supply-" + obj.getString("material"), cacheKey, JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));

    }

}
