/* Stand-in for the host platform: a design-time field of this kind. */
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<Object> {

    private int precision;
    private int scale;

    public int getPrecision() { return precision; }
    public void setPrecision(int precision) { this.precision = precision; }
    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
}
