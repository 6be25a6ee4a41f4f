/* Stand-in for the host platform: rows read once, in order; close releases them. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    boolean isEmpty();

    @Override
    void close();

    @Override
    Iterator<Row> iterator();
}
