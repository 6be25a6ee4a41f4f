/*
 * Converts values to LocalDate under the LOCAL_DATE type and formats them with DateTimeFormatter
 * patterns. Date and epoch-millisecond Long values are read in the system zone. The class does not
 * override priority.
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

public class LocalDateConverter extends BaseDataConverter<LocalDate> {

	@Override
	public LocalDate convert(Object obj) {
		if(obj instanceof String) {
			obj = ((String) obj).trim();
		}
		if (obj == null || "".equals(obj)) {
			return null;
		}
		if (obj instanceof LocalDate) {
			return (LocalDate) obj;
		}else if(obj instanceof Date) {
			// Date and Long values go through the system default zone, so the same instant can
			// fall on different days on hosts in different zones.
			return ((Date) obj).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		}else if (obj instanceof LocalDateTime) {
            return ((LocalDateTime) obj).toLocalDate();
        }else if(obj instanceof Long){
			return LocalDateTime.ofInstant(Instant.ofEpochMilli((Long) obj), ZoneId.systemDefault()).toLocalDate();
		}else if(obj instanceof String) {
			String str = (String) obj;
			
			// Text after the first space is dropped and slashes become dashes. LocalDate.parse
			// then needs ISO form with two-digit month and day, so single-digit parts throw
			// DateTimeParseException, which is not wrapped.
			int index = str.indexOf(' ');
			if(index > 0) {
				str = str.substring(0, index);
			}
			if(str.indexOf('/') > 0) {
				str = str.replace('/', '-');
			}
			return LocalDate.parse(str);
		}else {
			return null;
		}
	}

	@Override
	public String toStr(LocalDate data) {
		if(data == null) {
			return null;
		}
		return DateTimeFormatter.ofPattern("yyyy-MM-dd").format(data);
	}

	@Override
	public BaseDataTypeEnum applyFor() {
		return BaseDataTypeEnum.LOCAL_DATE;
	}
	

	@Override
	public LocalDate defaultValue() {
		return null;
	}

	@Override
	public String format(LocalDate data, String format) {
		if (data == null) {
			// Null formats as an empty string, and an empty pattern defaults to yyyy-MM-dd.
			return "";
		}
		if (StringUtils.isEmpty(format)) {
			format = "yyyy-MM-dd";
		}
		return DateTimeFormatter.ofPattern(format).format(data);
	}

	@Override
	public boolean styleMatch(Object value) {
		return SWCDateHelper.isDate(value);
	}


}
