/*
 * Tracking-number timeline adjustment (EDC collaborative inventory) of a run's calculation
 * details. For every material, requirement organization and tracking number, the demands and the
 * supplies of the details are put on one timeline; walking it by date gives the running balance,
 * and where the balance falls short on a demand date, the number of days until supply catches up
 * is the adjustment (the supply should come that many days earlier). One record per timeline date
 * is written through the caller's saver, in batches.
 */
package kd.mmc.mrp.framework.mq.event.edc;

import java.math.BigDecimal;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.utils.MRPUtil;

public final class MRPEdcAdjustCalcUtil {

    /** Entity of the adjustment records. */
    private static final String RESULT_ENTITY = "mrp_edc_adjustdetail";

    private static final int SAVE_BATCH = 1000;

    private MRPEdcAdjustCalcUtil() {
    }

    /** The entity the adjustment records are written to. */
    public static String getResultType() {
        return RESULT_ENTITY;
    }

    /** material id → its base unit (bd_material.baseunit). */
    public static Map<Long, Long> genMaterialBaseUnit(Set<String> materialIds) {
        Map<Long, Long> units = new HashMap<>(materialIds.size());
        if (materialIds.isEmpty()) {
            return units;
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(MRPEdcAdjustCalcUtil.class.getSimpleName(), "bd_material",
                "id,baseunit", new QFilter[] {new QFilter("id", "in", toLongs(materialIds))}, null)) {
            for (Row row : dataSet) {
                units.put(row.getLong("id"), row.getLong("baseunit"));
            }
        }
        return units;
    }

    /**
     * Runs the adjustment for the materials given by materialIds on the details of the run and
     * hands the records to saver in batches (saver empties the set it gets).
     *
     * @param level      log level of the sub-step lines
     * @param logIdSupplier id of the calling step's log, kept on every record
     */
    public static void innerExecuteImpl(IMRPEnvProvider ctx, int level, Supplier<Long> logIdSupplier,
            Supplier<IMRPExecuteLogRecorder> recorderFactory, Supplier<String> resultType,
            Supplier<Set<String>> materialIds, Function<Set<String>, Map<Long, Long>> baseUnits,
            Consumer<Set<DynamicObject>> saver) {
        long start = System.currentTimeMillis();
        Set<String> ids = materialIds.get();
        IMRPExecuteLogRecorder recorder = recorderFactory.get();
        if (ids == null || ids.isEmpty()) {
            return;
        }
        Map<Long, Long> units = baseUnits.apply(ids);
        String entity = resultType.get();
        Long logId = logIdSupplier.get();
        Map<String, Timeline> timelines = readTimelines(ctx, ids);
        Set<DynamicObject> batch = new LinkedHashSet<>(SAVE_BATCH);
        int count = 0;
        for (Timeline timeline : timelines.values()) {
            BigDecimal balance = BigDecimal.ZERO;
            List<Map.Entry<Long, BigDecimal[]>> points = new ArrayList<>(timeline.points.entrySet());
            for (int i = 0; i < points.size(); i++) {
                long date = points.get(i).getKey();
                BigDecimal[] qty = points.get(i).getValue();
                balance = balance.add(qty[1]).subtract(qty[0]);
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
                record.set("runlogno", ctx.getRunLogNumber());
                record.set("logid", logId);
                record.set("material", timeline.material);
                record.set("org", timeline.org);
                record.set("tracknumber", timeline.trackNumber);
                record.set("baseunit", units.get(timeline.material));
                record.set("bizdate", new Date(date));
                record.set("demandqty", qty[0]);
                record.set("supplyqty", qty[1]);
                record.set("balanceqty", balance);
                record.set("adjustdays", balance.signum() < 0 ? daysUntilCovered(points, i, balance) : 0);
                batch.add(record);
                count++;
                if (batch.size() >= SAVE_BATCH) {
                    saver.accept(batch);
                }
            }
        }
        if (!batch.isEmpty()) {
            saver.accept(batch);
        }
        if (recorder != null) {
            recorder.updateSubStepLog(level, "edcadjust", String.format("materials: %s, timelines: %s, records: %s, timecost: %s(ms)",
                ids.size(), timelines.size(), count, System.currentTimeMillis() - start));
            recorder.saveStepLog(false);
        }
    }

    /**
     * Days from point from until the running balance is no longer short; -1 when the supply never
     * catches up within the timeline.
     */
    private static int daysUntilCovered(List<Map.Entry<Long, BigDecimal[]>> points, int from, BigDecimal balance) {
        BigDecimal running = balance;
        for (int j = from + 1; j < points.size(); j++) {
            BigDecimal[] qty = points.get(j).getValue();
            running = running.add(qty[1]).subtract(qty[0]);
            if (running.signum() >= 0) {
                return (int) ChronoUnit.DAYS.between(MRPUtil.date2LocalDate(new Date(points.get(from).getKey())),
                        MRPUtil.date2LocalDate(new Date(points.get(j).getKey())));
            }
        }
        return -1;
    }

    /** Demands and supplies of the run's details, per material, organization and tracking number. */
    private static Map<String, Timeline> readTimelines(IMRPEnvProvider ctx, Set<String> materialIds) {
        Map<String, Timeline> timelines = new TreeMap<>();
        QFilter[] filters = {new QFilter("caculatelog", "=", ctx.getRunLogNumber()),
            new QFilter("entryentity.material", "in", toLongs(materialIds))};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(MRPEdcAdjustCalcUtil.class.getSimpleName(), "mrp_calcdetail",
                "entryentity.material material,entryentity.requireorg org,entryentity.tracknumber tracknumber,"
                    + "entryentity.suptracknumber suptracknumber,entryentity.demanddate demanddate,"
                    + "entryentity.demandqty demandqty,entryentity.supplydate supplydate,entryentity.supplyqty supplyqty",
                filters, null)) {
            for (Row row : dataSet) {
                Long material = row.getLong("material");
                Long org = row.getLong("org");
                String track = row.getString("tracknumber");
                Date demandDate = row.getDate("demanddate");
                BigDecimal demandQty = MRPUtil.convert(row.getBigDecimal("demandqty"), BigDecimal.ZERO);
                if (demandDate != null && demandQty.signum() > 0) {
                    timeline(timelines, material, org, track).add(demandDate, demandQty, 0);
                }
                String supTrack = row.getString("suptracknumber");
                Date supplyDate = row.getDate("supplydate");
                BigDecimal supplyQty = MRPUtil.convert(row.getBigDecimal("supplyqty"), BigDecimal.ZERO);
                if (supplyDate != null && supplyQty.signum() > 0) {
                    timeline(timelines, material, org, supTrack == null || supTrack.isEmpty() ? track : supTrack)
                        .add(supplyDate, supplyQty, 1);
                }
            }
        }
        return timelines;
    }

    private static Timeline timeline(Map<String, Timeline> timelines, Long material, Long org, String track) {
        String trackNumber = track == null ? "" : track;
        return timelines.computeIfAbsent(material + "\u0001" + org + "\u0001" + trackNumber,
            k -> new Timeline(material, org, trackNumber));
    }

    private static List<Long> toLongs(Set<String> ids) {
        return new ArrayList<>(MRPUtil.setStringParseLong(ids));
    }

    /** Quantities by day: [demand, supply]. */
    private static final class Timeline {
        private final Long material;
        private final Long org;
        private final String trackNumber;
        private final TreeMap<Long, BigDecimal[]> points = new TreeMap<>();

        Timeline(Long material, Long org, String trackNumber) {
            this.material = material;
            this.org = org;
            this.trackNumber = trackNumber;
        }

        void add(Date date, BigDecimal qty, int side) {
            long day = MRPUtil.normalize(date).getTime();
            BigDecimal[] qtys = points.computeIfAbsent(day, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            qtys[side] = qtys[side].add(qty);
        }
    }
}
