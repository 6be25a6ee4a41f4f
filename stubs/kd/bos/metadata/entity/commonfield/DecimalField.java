/* Stand-in for the host platform: a design-time decimal field with its precision and scale. */
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class DecimalField extends Field<BigDecimal> {

    private final int precision;
    private final int scale;

    public DecimalField(int precision, int scale) {
        this.precision = precision;
        this.scale = scale;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }
}
