/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : ((Number) v).longValue();
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : ((Number) v).intValue();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : new BigDecimal(v.toString());
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
