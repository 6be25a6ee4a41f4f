/* Stand-in for the host platform: inline size of an opened page. */
package kd.bos.form;

public class StyleCss {

    private String width;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
