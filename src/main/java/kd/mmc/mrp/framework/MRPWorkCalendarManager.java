/*
 * The work calendars of one MRP run, read from the database (entity mpdm_calendar: an
 * organisation's calendar lists its dates in the entry dateentry, workdate with datetype "1" for a
 * work day) and kept once loaded. An organisation without a calendar works every day. A material
 * whose plan info names a calendar uses that one instead of its organisation's.
 */
package kd.mmc.mrp.framework;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

public class MRPWorkCalendarManager {
    private static final String CALENDAR_ENTITY = "mpdm_calendar";

    private final IMRPEnvProvider ctx;
    private final ConcurrentMap<String, OrgBasedCalendarModel> orgCalendars = new ConcurrentHashMap<>();
    private final ConcurrentMap<Long, OrgBasedCalendarModel> calendars = new ConcurrentHashMap<>();

    public MRPWorkCalendarManager(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** The calendar of an organisation. */
    public OrgBasedCalendarModel get(String orgId) {
        String org = isId(orgId) ? orgId : "0";
        return orgCalendars.computeIfAbsent(org, k -> load(new QFilter("createorg", "=", Long.valueOf(k))));
    }

    /** The calendar of the supply organisation, or of the production organisation when there is no supply organisation. */
    public OrgBasedCalendarModel get(String supplyOrgId, String productOrgId) {
        return get(isId(supplyOrgId) ? supplyOrgId : productOrgId);
    }

    /** As get(supplyOrgId, productOrgId), unless the material's plan info there names a calendar of its own. */
    public OrgBasedCalendarModel get(String supplyOrgId, String productOrgId, String materialId) {
        String org = isId(supplyOrgId) ? supplyOrgId : productOrgId;
        if (isId(materialId) && isId(org)) {
            Map<String, Object> info = ctx.getMaterialPlanInfo(materialId, org);
            Object calendar = info == null ? null : info.get("calendar");
            if (calendar instanceof Number && ((Number) calendar).longValue() > 0) {
                long id = ((Number) calendar).longValue();
                return calendars.computeIfAbsent(id, k -> load(new QFilter("id", "=", k)));
            }
        }
        return get(org);
    }

    /** The day sequence of the plan date in the calendar of those organisations. */
    public int getPlanDatePeriod(String supplyOrgId, String productOrgId) {
        return get(supplyOrgId, productOrgId).getWorkDaySeq(ctx.getPlanDate());
    }

    private static boolean isId(String id) {
        if (id == null) {
            return false;
        }
        try {
            return Long.parseLong(id) != 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The dates of the first calendar (lowest id) that the filter finds. */
    private static OrgBasedCalendarModel load(QFilter filter) {
        Map<Long, Boolean> days = new HashMap<>();
        Long calendarId = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet("MRPWorkCalendarManager", CALENDAR_ENTITY,
                "id,dateentry.workdate as workdate,dateentry.datetype as datetype", new QFilter[]{filter}, null)) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                if (calendarId == null || id < calendarId) {
                    calendarId = id;
                    days.clear();
                } else if (id > calendarId) {
                    continue;
                }
                if (row.getDate("workdate") != null) {
                    days.put(OrgBasedCalendarModel.daySeq(row.getDate("workdate")), "1".equals(row.getString("datetype")));
                }
            }
        }
        return new OrgBasedCalendarModel(days);
    }
}
