/* Stand-in for the host platform: the entry to in-memory data set work under an algorithm key. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.ListDataSet;

public class Algo {
    private final String algoKey;

    protected Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        List<Object[]> rows = new ArrayList<>();
        return new DataSetBuilder() {
            public DataSetBuilder append(Row row) {
                Object[] values = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
                return this;
            }

            public DataSetBuilder append(Object[] values) {
                rows.add(values.clone());
                return this;
            }

            public DataSet build() {
                return new ListDataSet(rowMeta, new ArrayList<>(rows));
            }
        };
    }
}
