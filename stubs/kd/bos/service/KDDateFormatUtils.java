/* Stand-in for the host platform: the user's date and date-time formats (fixed patterns, a new formatter per call). */
package kd.bos.service;

import java.text.SimpleDateFormat;

public class KDDateFormatUtils {

    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
