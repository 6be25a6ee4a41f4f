/* Stand-in for the host platform: a multi-select drop-down field; its value is the selected item values joined by commas. */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    private static final long serialVersionUID = 1L;
}
