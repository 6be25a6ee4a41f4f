/* Stand-in for the host platform: tells a query whether to drop repeated rows. */
package kd.bos.orm.query;

public interface Distinctable {
    boolean isDistinct();
}
