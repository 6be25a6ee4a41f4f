/* Stand-in for the host platform: a split table of an entity, named by the suffix after the main table's name. */
package kd.bos.metadata.entity;

public class SplitTable {

    private final String suffix;

    public SplitTable(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() { return suffix; }
}
