/* Stand-in for the host platform: a design-time text field with its maximum length (0 = none). */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<String> {

    private final int maxLength;

    public TextField(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }
}
