/*
 * Stands in for the host platform's project report forms and for the run's report calls, which
 * the node's events never make. On an input file in CalcNodeHost's format it seeds the database
 * and the cache, then, for the ASS run of the input's first cache entry:
 *   - as a report form: prints the columns ProjectQueryUtil.initColumnList builds for the run's
 *     plan date, and the rows ProjectKittingDateReduceGroupFunction gives for the run's demand
 *     records joined with their detail lines (ProjectQueryUtil's queries, on the bill entry);
 *   - as the run: writes the run's store map with ProjectQueryUtil.setCreqsourcebillnoRedis (and
 *     prints it), and publishes the report events with ProjectQueryUtil.createEvent (J22, per
 *     project) and createMaterialEvent (J24, per product line), which go to the node;
 * then delivers the input's events (CalcNodeHost.deliverEvents) and prints the input's queries.
 */
package host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.report.project.ProjectKittingDateReduceGroupFunction;
import kd.mmc.mrp.report.project.ProjectQueryUtil;

public final class ProjectReportHost {
    private static final String DETAIL = "mrp_materialdetail_before";

    private ProjectReportHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ProjectReportHost <input.json>");
            System.exit(2);
        }
        JSONObject input = CalcNodeHost.read(args[0]);
        CalcNodeHost.seed(input);
        PrintStream out = System.out;
        String contextId = input.getJSONArray("cache").getJSONObject(0).getString("context");
        KDCloudASSEnv ctx = (KDCloudASSEnv) KDCloudCPSEnv.create(contextId);
        DynamicObject runLog = ctx.getASSRunLog();
        long logId = runLog.getLong("id");
        Date planDate = runLog.getDate("plandate");

        // The report form hands the shown dates of the plan date to initColumnList as its custom parameter.
        Map<String, Object> shown = ProjectQueryUtil.getAllShowDateColumns(planDate);
        ReportQueryParam param = new ReportQueryParam();
        param.getCustomParam().put("allShowDateColumns", SerializableUtils.toSerializedString(shown));
        List<AbstractReportColumn> columns = new ArrayList<>();
        ProjectQueryUtil.initColumnList(columns, param, "decimal", true);
        for (AbstractReportColumn column : columns) {
            StringBuilder line = new StringBuilder("column " + column.getFieldKey() + " " + column.getCaption());
            if (column instanceof ReportColumnGroup) {
                String separator = ": ";
                for (AbstractReportColumn week : ((ReportColumnGroup) column).getChildren()) {
                    line.append(separator).append(week.getFieldKey()).append(' ').append(week.getCaption());
                    separator = ", ";
                }
            }
            out.println(line);
        }

        // The report form's rows: the run's demand records, each with the detail lines of its bill entry.
        QFilter[] demandFilter = {new QFilter("runlog", "=", logId), new QFilter("isdependent", "=", false)};
        QFilter[] detailFilter = {new QFilter("runlog", "=", logId), new QFilter("entryentity.independrequire", "=", true)};
        try (DataSet demand = ProjectQueryUtil.queryDemandbillData(demandFilter, ProjectQueryUtil.ENTITYNAME_DEMANDBILL);
                DataSet detail = ProjectQueryUtil.queryDJSubEntryDate(detailFilter, DETAIL)) {
            DataSet kitting = join(demand, detail, "mrp_billentryid", "billentryid")
                    .groupBy(new String[] {"projectnumber", "productionorgunit"})
                    .reduceGroup(new ProjectKittingDateReduceGroupFunction(DETAIL, "A", "A,B,C,D,E,F,G", shown, planDate));
            out.println("kitting rows (cells that are empty left out)");
            List<Map<String, Object>> rows = CalcNodeHost.rows(kitting);
            for (Map<String, Object> row : rows) {
                row.values().removeIf(v -> v == null || "".equals(v));
            }
            CalcNodeHost.printRows(rows, out);
        }

        // The run: its store map of shortage details, then one report event per batch of projects and of product lines.
        ProjectQueryUtil.setCreqsourcebillnoRedis(logId, DETAIL, ctx);
        Set<Long> projects = new TreeSet<>();
        Set<Long> lines = new TreeSet<>();
        Set<String> materials = new TreeSet<>();
        try (DataSet demand = ProjectQueryUtil.queryEntryCreateProjectMaterial(demandFilter, ProjectQueryUtil.ENTITYNAME_DEMANDBILL);
                DataSet components = ProjectQueryUtil.querySubEntryASSDateCmaterial(detailFilter, DETAIL)) {
            for (Row row : demand) {
                projects.add(row.getLong("projectnumber"));
                lines.add(row.getLong("dji_productline"));
            }
            for (Row row : components) {
                materials.add(String.valueOf(row.getLong("cmaterial")));
            }
        }
        out.println("store ASSCreateProjectAssshortStep" + logId + ": " + JSON.toJSONString(MRPCacheManager.getDStore(contextId)
                .mapMGet("ASSCreateProjectAssshortStep" + logId, materials.toArray(new String[0])),
                SerializerFeature.MapSortField, SerializerFeature.WriteDateUseDateFormat));
        out.println("createEvent " + projects + ", createMaterialEvent " + lines);
        ProjectQueryUtil.createEvent(ctx, projects, EnvCfgItem.DETAIL_SAVING_BATCH, "A");
        ProjectQueryUtil.createMaterialEvent(ctx, lines, EnvCfgItem.DETAIL_SAVING_BATCH, "A");

        CalcNodeHost.print(CalcNodeHost.deliverEvents(input), out);
        CalcNodeHost.printQueries(input, out);
    }

    /** The rows of left and right whose key fields are equal, each the left row's values then the right row's. */
    private static DataSet join(DataSet left, DataSet right, String leftKey, String rightKey) {
        List<Field> fields = new ArrayList<>(Arrays.asList(left.getRowMeta().getFields()));
        fields.addAll(Arrays.asList(right.getRowMeta().getFields()));
        List<Row> leftRows = new ArrayList<>();
        left.forEach(leftRows::add);
        int leftCount = left.getRowMeta().getFieldCount();
        List<Object[]> rows = new ArrayList<>();
        for (Row r : right) {
            for (Row l : leftRows) {
                if (l.get(leftKey) != null && Objects.equals(l.getLong(leftKey), r.getLong(rightKey))) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = i < leftCount ? l.get(i) : r.get(i - leftCount);
                    }
                    rows.add(values);
                }
            }
        }
        return new MemoryDataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }
}
