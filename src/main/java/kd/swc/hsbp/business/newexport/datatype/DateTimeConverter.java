/*
 * Converts values to java.util.Date for the DATE_TIME type, keeping the time of day, and formats
 * them with SimpleDateFormat patterns. Timestamp maps here through the enum, while Date.class is
 * shared with DateConverter at equal priority.
 */
package kd.swc.hsbp.business.newexport.datatype;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.service.KDDateFormatUtils;
import kd.swc.hsbp.business.util.SWCDateHelper;

public class DateTimeConverter extends BaseDataConverter<Date>{

	@Override
	public Date convert(Object obj) {
		if(obj instanceof String) {
			obj = ((String) obj).trim();
		}
		if (obj == null || "".equals(obj)) {
			return null;
		}
		// A Long is taken as epoch milliseconds.
		if (obj instanceof Long) {
			Long timeStamp = (Long) obj;
			return new Date(timeStamp);
		}else if (obj instanceof Date) {
			return (Date) obj;
		}else if (obj instanceof LocalDate) {
            // A LocalDate becomes midnight in the system zone, while a LocalDateTime keeps its
            // time.
            ZonedDateTime zonedDateTime = ((LocalDate) obj).atStartOfDay(ZoneId.systemDefault());
            return Date.from(zonedDateTime.toInstant());
        } else if (obj instanceof LocalDateTime) {
            ZonedDateTime zonedDateTime = ((LocalDateTime) obj).atZone(ZoneId.systemDefault());
            return Date.from(zonedDateTime.toInstant());
        } else if(obj instanceof String) {
        	String str = (String) obj;
			// Slashes become dashes before the space check.
			if(str.indexOf('/') > 0) {
				str = str.replace('/', '-');
			}
			int index = str.indexOf(' ');
			// A string with no space and no colon gets " 00:00:00" appended so it fits the
			// yyyy-MM-dd HH:mm:ss pattern.
			if(index < 0) {
				if(str.indexOf(':') < 0) {
					str = str + " " + "00:00:00";
				}else {
					str = "00:00:00 " + str;
				}
			}
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				return df.parse(str);
			} catch (ParseException e) {
				// Parse failures become a KDBizException carrying the parser's message.
				throw new KDBizException(
						ResManager.loadKDString("解析异常：{0}", "DateTimeConverter_0", "sit-sitbp-common", e.getMessage()));
			}
		}else {
			return null;
		}
	}

	@Override
	public String toStr(Date data) {
		if(data == null) {
			return null;
		}
		return KDDateFormatUtils.getDateTimeFormat().format(data);
	}

	@Override
	public BaseDataTypeEnum applyFor() {
		return BaseDataTypeEnum.DATE_TIME;
	}
	

	@Override
	public Date defaultValue() {
		return null;
	}

	@Override
	public String format(Date data, String format) {
		// Null formats as an empty string, and an empty pattern defaults to yyyy-MM-dd HH:mm:ss.
		if (data == null) {
			return "";
		}
		if (StringUtils.isEmpty(format)) {
			format = "yyyy-MM-dd HH:mm:ss";
		}
		return new SimpleDateFormat(format).format(data);
	}

	
	/**
	 * Has the same priority as DateConverter, so the Date.class entry goes to whichever of the two
	 * loads first.
	 */
	@Override
	public int priority() {
		return 0;
	}

	@Override
	public boolean styleMatch(Object value) {
		return SWCDateHelper.isDate(value);
	}


}
