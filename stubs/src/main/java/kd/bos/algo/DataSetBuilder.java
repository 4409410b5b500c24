/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Collects rows and builds an in-memory DataSet of them. */
public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(new Row(rowMeta, values.clone()));
        return this;
    }

    public DataSet build() {
        Iterator<Row> it = rows.iterator();
        return new DataSet() {
            @Override
            public RowMeta getRowMeta() {
                return rowMeta;
            }

            @Override
            public Iterator<Row> iterator() {
                return this;
            }

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return it.next();
            }

            @Override
            public void close() {
            }
        };
    }
}
