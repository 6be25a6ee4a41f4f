/*
 * Turns cell values into LocalDateTime for export and back into text. convert accepts strings,
 * Date, LocalDate, epoch milliseconds and LocalDateTime. toStr and format print with yyyy-MM-dd
 * HH:mm:ss unless format is given another pattern.
 */
package kd.swc.hsbp.business.newexport.datatype;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.dataentity.utils.StringUtils;
import kd.swc.hsbp.business.util.SWCDateHelper;

/**
 * <本地日期时间>型数据转换器
 */
public class LocalDateTimeConverter extends BaseDataConverter<LocalDateTime> {
    @Override
    public LocalDateTime convert(Object obj) {
        // Trimming first sends whitespace-only strings to the empty check below, which returns
        // null.
        if (obj instanceof String) {
            obj = ((String) obj).trim();
        }
        if (obj == null || "".equals(obj)) {
            return null;
        }
        if (obj instanceof LocalDateTime) {
            return (LocalDateTime) obj;
        }
        if (obj instanceof Date) {
            // Date and Long values are read in the JVM's default time zone.
            return ((Date) obj).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        }
        if (obj instanceof LocalDate) {
            return ((LocalDate) obj).atStartOfDay();
        }
        if (obj instanceof Long) {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli((Long) obj), ZoneId.systemDefault());
        }
        if (obj instanceof String) {
            String str = ((String) obj);
            // A string without a space holds only one part. With a colon it is a time, so
            // "08:30:00" becomes "1970-01-01 08:30:00"; otherwise it is a date and gets "
            // 00:00:00" appended.
            int i = str.indexOf(' ');
            if (i < 0) {
                if (str.indexOf(':') > 0) {
                    str = "1970-01-01 " + str;
                } else {
                    str += ' ' + "00:00:00";
                }
            }
            if (str.indexOf('/') > 0) {
                str = str.replace('/', '-');
            }
            // Slashes have already become dashes. Text in any other shape, such as a one-digit
            // month, makes parse throw DateTimeParseException instead of returning null.
            return LocalDateTime.parse(str, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }
        return null;
    }

    @Override
    public String toStr(LocalDateTime data) {
        if (data == null) {
            return null;
        }
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(data);
    }

    @Override
    public BaseDataTypeEnum applyFor() {
        return BaseDataTypeEnum.LOCAL_DATE_TIME;
    }

    @Override
    public LocalDateTime defaultValue() {
        return null;
    }

    @Override
    public String format(LocalDateTime data, String format) {
        // Unlike toStr, a null value gives an empty string here.
        if (data == null) {
            return "";
        }
        if (StringUtils.isEmpty(format)) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        return DateTimeFormatter.ofPattern(format).format(data);
    }

    @Override
    public boolean styleMatch(Object value) {
        return SWCDateHelper.isDate(value);
    }
}
