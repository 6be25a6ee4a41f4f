/* Stand-in for the host platform: a design-time field of this kind. */
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field<Object> {
}
