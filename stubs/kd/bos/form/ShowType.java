/* Stand-in for the host platform: how a form opens. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, PageDrawer
}
