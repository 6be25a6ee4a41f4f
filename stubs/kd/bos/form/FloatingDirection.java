/* Stand-in for the host platform: where a floating page docks. */
package kd.bos.form;

public enum FloatingDirection {
    RightCenter
}
