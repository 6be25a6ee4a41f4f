/* Stand-in for the host platform: the user's date and date-time display formats (fixed ISO patterns here), a new formatter per call. */
package kd.bos.service;

import java.text.SimpleDateFormat;

public class KDDateFormatUtils {

    private KDDateFormatUtils() {
    }

    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
