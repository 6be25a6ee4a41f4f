/* Stand-in for the host platform: a design-time date-time field. */
package kd.bos.metadata.entity.commonfield;

import java.util.Date;

public class DateTimeField extends Field<Date> {
}
