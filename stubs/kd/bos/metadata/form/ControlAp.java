/* Stand-in for the host platform: a control of a form's design-time metadata, named by its key. */
package kd.bos.metadata.form;

public class ControlAp {

    private final String key;

    public ControlAp(String key) {
        this.key = key;
    }

    public String getKey() { return key; }
}
