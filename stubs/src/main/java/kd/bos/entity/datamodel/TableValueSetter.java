/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            set(field, values[i], i);
        }
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new Object[fields.size()]);
        }
        Object[] r = rows.get(row);
        if (r.length < fields.size()) {
            r = Arrays.copyOf(r, fields.size());
            rows.set(row, r);
        }
        r[fields.indexOf(field)] = value;
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int row) {
        Object[] r = rows.get(row);
        int i = fields.indexOf(field);
        return i < r.length ? r[i] : null;
    }
}
