/* Stand-in for the host platform: kinds of confirm box. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
