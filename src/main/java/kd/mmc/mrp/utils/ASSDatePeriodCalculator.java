/*
 * Day, week and month periods counted from the plan date: the period that holds the plan date is
 * number 1, the next one 2, earlier ones 0, -1, ... Weeks run Monday to Sunday, months from the
 * first to the last day. getPeriodDate / getPeriodEndDate give the first and last day of a
 * period, the inverse of the calc*Seq methods.
 */
package kd.mmc.mrp.utils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

public final class ASSDatePeriodCalculator {

    private ASSDatePeriodCalculator() {
    }

    public static int calcDaySeq(Date planDate, Date date) {
        return (int) ChronoUnit.DAYS.between(toLocal(planDate), toLocal(date)) + 1;
    }

    public static int calcWeekSeq(Date planDate, Date date) {
        return (int) ChronoUnit.WEEKS.between(monday(toLocal(planDate)), monday(toLocal(date))) + 1;
    }

    public static int calcMonthSeq(Date planDate, Date date) {
        return (int) ChronoUnit.MONTHS.between(toLocal(planDate).withDayOfMonth(1), toLocal(date).withDayOfMonth(1)) + 1;
    }

    /** First day of period seq of the type D (day), W (week) or M (month). */
    public static Date getPeriodDate(Date planDate, String periodType, int seq) {
        LocalDate plan = toLocal(planDate);
        LocalDate start;
        if ("D".equals(periodType)) {
            start = plan.plusDays(seq - 1L);
        } else if ("W".equals(periodType)) {
            start = monday(plan).plusWeeks(seq - 1L);
        } else {
            start = plan.withDayOfMonth(1).plusMonths(seq - 1L);
        }
        return MRPUtil.localDate2Date(start);
    }

    /** Last day of period seq of the type D, W or M. */
    public static Date getPeriodEndDate(Date planDate, String periodType, int seq) {
        LocalDate start = toLocal(getPeriodDate(planDate, periodType, seq));
        LocalDate end;
        if ("D".equals(periodType)) {
            end = start;
        } else if ("W".equals(periodType)) {
            end = start.plusDays(6);
        } else {
            end = start.plusMonths(1).minusDays(1);
        }
        return MRPUtil.localDate2Date(end);
    }

    private static LocalDate monday(LocalDate date) {
        return date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }

    private static LocalDate toLocal(Date date) {
        return MRPUtil.date2LocalDate(date);
    }
}
