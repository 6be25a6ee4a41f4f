/* Stand-in for the host platform: a design-time field of this kind. */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {

    /** The maximum length (schema "maxLength"), 0 when there is none. */
    private int maxLength;

    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
}
