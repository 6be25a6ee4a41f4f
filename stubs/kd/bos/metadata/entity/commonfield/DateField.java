/* Stand-in for the host platform: a design-time date field, a kind of date-time field. */
package kd.bos.metadata.entity.commonfield;

public class DateField extends DateTimeField {
}
