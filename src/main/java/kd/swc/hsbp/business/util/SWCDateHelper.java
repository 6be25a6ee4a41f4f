/*
 * Date checks and month arithmetic for the salary applications.
 */
package kd.swc.hsbp.business.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.temporal.Temporal;
import java.util.Calendar;
import java.util.Date;

public final class SWCDateHelper {

    /**
     * Text patterns read as dates, most precise first; a slash may stand for a dash.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private SWCDateHelper() {
    }

    /**
     * True for a date or date-time object, and for text that reads whole as a date in one of the
     * patterns.
     */
    public static boolean isDate(Object value) {
        if (value instanceof Date || value instanceof Temporal) {
            return true;
        }
        if (!(value instanceof String)) {
            return false;
        }
        String text = ((String) value).trim().replace('/', '-');
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            if (format.parse(text, position) != null && position.getIndex() == text.length()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The last moment (23:59:59.999) of the last day of the date's month.
     */
    public static Date lastDateOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
