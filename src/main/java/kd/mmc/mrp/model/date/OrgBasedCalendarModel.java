/*
 * The work calendar of an organisation: which days are work days (工作日) and which are rest days.
 * Days are numbered by their date in the local time zone (the day sequence), so the difference of
 * two sequences counts calendar days; a day the calendar does not list is a work day. A model
 * with no days at all is the natural calendar, where every day is a work day.
 */
package kd.mmc.mrp.model.date;

import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class OrgBasedCalendarModel {
    /** Day sequence -> true for a work day, false for a rest day. */
    private final Map<Long, Boolean> days;

    public OrgBasedCalendarModel(Map<Long, Boolean> days) {
        this.days = days;
    }

    /** The day sequence of a date: days since 1970-01-01 in the local time zone. */
    public static long daySeq(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
    }

    private boolean isWorkDay(long seq) {
        Boolean work = days.get(seq);
        return work == null || work;
    }

    /** The day sequence of a date (工作日序号); two sequences differ by the calendar days between. */
    public int getWorkDaySeq(Date date) {
        return (int) daySeq(date);
    }

    /** The number of rest days from the day of fromMillis up to, not including, the day of toMillis. */
    public int calcRestDays(long fromMillis, long toMillis) {
        long from = daySeq(new Date(fromMillis));
        long to = daySeq(new Date(toMillis));
        int rest = 0;
        for (long seq = from; seq < to; seq++) {
            if (!isWorkDay(seq)) {
                rest++;
            }
        }
        return rest;
    }

    /** The date itself when it is a work day, else the nearest work day before (backward) or after it. */
    public Calendar getDate(Date date, boolean backward) {
        return getDate(date, backward, 0);
    }

    /**
     * The date moved by workDays work days, earlier when backward is true, later otherwise; the
     * result is always a work day and keeps the time of day of the date.
     */
    public Calendar getDate(Date date, boolean backward, int workDays) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int step = backward ? -1 : 1;
        long seq = daySeq(date);
        while (!isWorkDay(seq)) {
            cal.add(Calendar.DAY_OF_MONTH, step);
            seq += step;
        }
        for (int moved = 0; moved < workDays;) {
            cal.add(Calendar.DAY_OF_MONTH, step);
            seq += step;
            if (isWorkDay(seq)) {
                moved++;
            }
        }
        return cal;
    }
}
