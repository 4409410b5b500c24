/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class BillList extends Control {
    private List<Map<String, Object>> columns = new ArrayList<>();

    public List<Map<String, Object>> getListFieldsControlColumns() {
        return columns;
    }

    public void setListFieldsControlColumns(List<Map<String, Object>> columns) {
        this.columns = columns;
    }

    public void refresh() {
        ((FormView) getView()).refreshList();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        Object focus = ((IListView) getView()).getFocusRowPkId();
        for (ListSelectedRow row : getSelectedRows()) {
            if (row.getPrimaryKeyValue().equals(focus)) {
                return row;
            }
        }
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }
}
