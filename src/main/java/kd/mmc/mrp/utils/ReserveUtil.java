/*
 * Reservation records written by the calculation through the host's services: the net change
 * records (msplan_net_change_record) and, for records that generate a reservation, the
 * reservation (msmod_reserve_record, same id). Records are built from the cached reserve maps whose
 * keys are the records' property names.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.EnvCfgItem;

public final class ReserveUtil {

    private static final Log logger = LogFactory.getLog(ReserveUtil.class);

    public static final String NET_CHANGE_RECORD = "msplan_net_change_record";
    public static final String RESERVE_RECORD = "msmod_reserve_record";

    private ReserveUtil() {
    }

    /** A new globally unique id. */
    public static long getGlobeLongId() {
        return ID.genLongId();
    }

    /**
     * Removes the reservations whose supply (bal_id) is one of the deleted bills.
     */
    public static void reserveRemoveByBillId(Set<Long> billIds, String runLogNumber) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>(billIds.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ReserveUtil.class.getSimpleName(), NET_CHANGE_RECORD, "id",
                new QFilter[] {new QFilter("bal_id", "in", new ArrayList<>(billIds))}, null)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(NET_CHANGE_RECORD), ids.toArray());
        DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(RESERVE_RECORD), ids.toArray());
        logger.warn(String.format("mrprunner-reserve-remove, run: %s, bills: %s, records: %s", runLogNumber, billIds.size(),
            ids.size()));
    }

    /**
     * Saves the reserve records of the cache as net change records (and reservations when the
     * record generates one). Records with no quantity, and records of plan orders the run
     * removed ("bal_obj-bal_id" in removePlanOrders), are skipped. Returns the records saved.
     */
    public static int createReserveRecord(IMRPEnvProvider ctx, List<Map<String, Object>> records,
            Set<String> removePlanOrders) {
        if (records == null || records.isEmpty()) {
            return 0;
        }
        Set<String> removed = removePlanOrders == null ? new HashSet<>(0) : removePlanOrders;
        EntityType changeType = MetadataServiceHelper.getDataEntityType(NET_CHANGE_RECORD);
        EntityType reserveType = MetadataServiceHelper.getDataEntityType(RESERVE_RECORD);
        List<DynamicObject> changes = new ArrayList<>(records.size());
        List<DynamicObject> reserves = new ArrayList<>(records.size());
        for (Map<String, Object> record : records) {
            BigDecimal qty = MRPUtil.convert(record.get("base_qty"), BigDecimal.ZERO);
            if (qty.compareTo(BigDecimal.ZERO) <= 0
                    || removed.contains(String.format("%s-%s", record.get("bal_obj"), record.get("bal_id")))) {
                continue;
            }
            long id = getGlobeLongId();
            changes.add(newRecord(changeType, record, id));
            if (MRPUtil.convert(record.get("isgenreserve"), Boolean.FALSE)) {
                reserves.add(newRecord(reserveType, record, id));
            }
        }
        if (!changes.isEmpty()) {
            SaveServiceHelper.save(changes.toArray(new DynamicObject[0]));
        }
        if (!reserves.isEmpty()) {
            SaveServiceHelper.save(reserves.toArray(new DynamicObject[0]));
        }
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-reserve-create, records: %s, reserves: %s",
                ctx.getMRPContextId(), changes.size(), reserves.size()));
        }
        return changes.size();
    }

    private static DynamicObject newRecord(EntityType type, Map<String, Object> values, long id) {
        DynamicObject obj = (DynamicObject) type.createInstance();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            setDynamicObjValue(obj, type, entry.getKey(), entry.getValue());
        }
        obj.set("id", id);
        return obj;
    }

    /**
     * Sets the value, converted to the property's type, when the type has a property of that
     * name; other keys are skipped.
     */
    public static void setDynamicObjValue(DynamicObject obj, EntityType type, String key, Object value) {
        IDataEntityProperty prop = type.getProperty(key);
        if (prop == null) {
            return;
        }
        obj.set(key, MRPUtil.convert(value, prop));
    }
}
