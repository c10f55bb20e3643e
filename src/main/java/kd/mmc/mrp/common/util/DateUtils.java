/*
 * Date helpers of the ASS shortage detail: the Monday of a date's week and the day text that
 * names the date columns (custom parameter ASS_SHORTAGE_FIELDS, "fieldname" = yyyy-MM-dd).
 */
package kd.mmc.mrp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private DateUtils() {
    }

    /**
     * 00:00 of the Monday of the week that holds date (weeks start on Monday).
     */
    public static Date getMondayDateOfWeek(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1, so Sunday is six days after its Monday.
        int back = dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - Calendar.MONDAY;
        cal.add(Calendar.DATE, -back);
        return cal.getTime();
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
