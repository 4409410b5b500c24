/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final ReportModel reportModel = new ReportModel();
    private final EntryState entryState = new EntryState();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void fireHyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        hyperLinkListeners.forEach(l -> l.hyperLinkClick(e));
    }

    public ReportModel getReportModel() {
        return reportModel;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public static class ReportModel {
        private DynamicObjectCollection rows = new DynamicObjectCollection();

        public DynamicObject getRowData(int row) {
            return rows.get(row);
        }

        public void setRows(DynamicObjectCollection rows) {
            this.rows = rows;
        }
    }

    public static class EntryState {
        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows.clone();
        }
    }
}
