/*
 * Date helpers of the ASS shortage detail: the Monday of a date's week and the day text that
 * names the date columns (custom parameter ASS_SHORTAGE_FIELDS, "fieldname" = yyyy-MM-dd).
 */
package kd.mmc.mrp.common.util;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import kd.mmc.mrp.utils.MRPUtil;

public final class DateUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private DateUtils() {
    }

    /**
     * 00:00 of the Monday of the week that holds date (weeks start on Monday).
     */
    public static Date getMondayDateOfWeek(Date date) {
        return MRPUtil.localDate2Date(MRPUtil.date2LocalDate(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
    }

    /**
     * The day as yyyy-MM-dd; "" for null.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }
}
