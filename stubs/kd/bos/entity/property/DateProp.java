/* Stand-in for the host platform: a date field (a date-time field shown as a date). */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    private static final long serialVersionUID = 1L;
}
