/* Stand-in for the host platform: how an embedded form is shown, its entity, model type and the field it joins on. */
package kd.bos.metadata.form.control.embedform;

public class EmbedFormShowParam {

    private final String refEntityNumber;
    private final String refModelType;
    private final String rightJoinField;

    public EmbedFormShowParam(String refEntityNumber, String refModelType, String rightJoinField) {
        this.refEntityNumber = refEntityNumber;
        this.refModelType = refModelType;
        this.rightJoinField = rightJoinField;
    }

    public String getRefEntityNumber() { return refEntityNumber; }
    public String getRefModelType() { return refModelType; }
    public String getRightJoinField() { return rightJoinField; }
}
