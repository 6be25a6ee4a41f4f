/*
 * Date helpers for proration: replaceDateTime keeps the day of a date and sets its time of day
 * from an "HH:mm:ss" text, so "2026-12-16 10:20:00" with "23:59:59" gives "2026-12-16 23:59:59".
 */
package kd.swc.hsbp.business.proration;

import java.util.Calendar;
import java.util.Date;

public class HandleProrationHelper {

    public static Date replaceDateTime(Date date, String time) {
        if (date == null) {
            return null;
        }
        String[] parts = time.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
