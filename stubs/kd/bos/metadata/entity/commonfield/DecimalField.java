/* Stand-in for the host platform: a design-time field of this kind. */
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<Object> {
}
