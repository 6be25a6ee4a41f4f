/* Stand-in for the host platform: collects rows into a new DataSet. */
package kd.bos.algo;

public interface DataSetBuilder {
    DataSetBuilder append(Row row);

    DataSetBuilder append(Object[] values);

    DataSet build();
}
