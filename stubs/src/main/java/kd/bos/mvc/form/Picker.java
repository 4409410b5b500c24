/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** The basedata picker a BasedataEdit click opens: the rows its filters allow; choosing sets the field. */
public class Picker {
    private final FormView view;
    private final String fieldKey;
    private final List<DynamicObject> rows;
    private final int row;
    private final boolean multiSelect;

    Picker(FormView view, String fieldKey, List<DynamicObject> rows, int row, boolean multiSelect) {
        this.view = view;
        this.fieldKey = fieldKey;
        this.rows = rows;
        this.row = row;
        this.multiSelect = multiSelect;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public List<DynamicObject> rows() {
        return rows;
    }

    public List<Object> pks() {
        List<Object> pks = new ArrayList<>();
        rows.forEach(r -> pks.add(r.getPkValue()));
        return pks;
    }

    public void choose(Object... pks) {
        List<Object> offered = pks();
        for (Object pk : pks) {
            if (!offered.contains(pk)) {
                throw new IllegalArgumentException("row " + pk + " is not offered by the picker of " + fieldKey);
            }
        }
        view.closePicker(this);
        view.getModel().setValue(fieldKey, multiSelect ? pks : pks[0], row);
    }
}
