/*
 * Converts values to java.util.Date at day precision for the DATE type and formats them with
 * SimpleDateFormat patterns. It shares Date.class with DateTimeConverter at equal priority, so
 * which of the two BaseDataConverter picks for Date depends on load order.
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

public class DateConverter extends BaseDataConverter<Date>{

	@Override
	public Date convert(Object obj) {
		if(obj instanceof String) {
			obj = ((String) obj).trim();
		}
		if (obj == null || "".equals(obj)) {
			return null;
		}
		if (obj instanceof Date) {
			return (Date) obj;
		}else if(obj instanceof Long) {
			Long timeStamp = (Long) obj;
			return new Date(timeStamp);
		}else if (obj instanceof LocalDate) {
            ZonedDateTime zonedDateTime = ((LocalDate) obj).atStartOfDay(ZoneId.systemDefault());
            return Date.from(zonedDateTime.toInstant());
        } else if (obj instanceof LocalDateTime) {
            // The time of day is dropped: the value becomes midnight of its date in the system
            // zone.
            ZonedDateTime zonedDateTime = ((LocalDateTime) obj).toLocalDate().atStartOfDay(ZoneId.systemDefault());
            return Date.from(zonedDateTime.toInstant());
        }else if(obj instanceof String) {
			String str = (String) obj;
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			
			// Anything after the first space, such as a time, is cut off, and slashes become
			// dashes, so text shaped yyyy/MM/dd HH:mm is parsed as yyyy-MM-dd. A slash at index 0
			// leaves the string unchanged.
			int index = str.indexOf(' ');
			if(index > 0) {
				str = str.substring(0, index);
			}
			if(str.indexOf('/') > 0) {
				str = str.replace('/', '-');
			}
			try {
				return df.parse(str);
			} catch (ParseException e) {
				// Parse failures become a KDBizException carrying the parser's message.
				throw new KDBizException(
						ResManager.loadKDString("解析异常：{0}", "DateConverter_0", "sit-sitbp-common", e.getMessage()));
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
		return KDDateFormatUtils.getDateFormat().format(data);
	}

	@Override
	public BaseDataTypeEnum applyFor() {
		return BaseDataTypeEnum.DATE;
	}
	

	@Override
	public Date defaultValue() {
		return null;
	}

	@Override
	public String format(Date data, String format) {
		if (data == null) {
			// Null formats as an empty string, not as null the way the number converters do.
			return "";
		}
		if (StringUtils.isEmpty(format)) {
			format = "yyyy-MM-dd";
		}
		// Creates a new SimpleDateFormat on each call, since instances cannot be shared across
		// threads.
		return new SimpleDateFormat(format).format(data);
	}

	
	@Override
	public int priority() {
		return 0;// 优先级低
	}

	@Override
	public boolean styleMatch(Object value) {
		return SWCDateHelper.isDate(value);
	}


}
