/* Stand-in for the host platform: a design-time long integer field. */
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field<Long> {
}
