/* Stand-in for the host platform: a DataSet over rows held in memory. */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int position;
    private boolean closed;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public DataSet copy() {
        return new ListDataSet(meta, new ArrayList<>(rows.subList(position, rows.size())));
    }

    public boolean isEmpty() {
        return position >= rows.size();
    }

    public boolean hasNext() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
        return position < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(meta, rows.get(position++));
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public void close() {
        closed = true;
    }

    /** One row of values, read by index or by field name. */
    public static class ArrayRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        public ArrayRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        public Object get(int index) {
            return values[index];
        }

        public Object get(String field) {
            int index = meta.getFieldIndex(field);
            if (index < 0) {
                throw new IllegalArgumentException("No field " + field);
            }
            return values[index];
        }

        public String getString(String field) {
            return Values.toStr(get(field));
        }

        public String getString(int index) {
            return Values.toStr(get(index));
        }

        public Long getLong(String field) {
            Object value = get(field);
            return value == null ? null : Values.toLong(value);
        }

        public Long getLong(int index) {
            Object value = get(index);
            return value == null ? null : Values.toLong(value);
        }

        public Integer getInteger(String field) {
            Object value = get(field);
            return value == null ? null : (int) Values.toLong(value);
        }

        public BigDecimal getBigDecimal(String field) {
            Object value = get(field);
            return value == null ? null : Values.toDecimal(value);
        }

        public Date getDate(String field) {
            return Values.toDate(get(field));
        }

        public Boolean getBoolean(String field) {
            Object value = get(field);
            return value == null ? null : Values.toBoolean(value);
        }
    }
}
