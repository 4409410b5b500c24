/* Stand-in for the host platform's web client: one open form as the user sees and works it. */
package kd.bos.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.Picker;
import kd.bos.report.ReportList;

public class Page {
    private final FormView view;

    public Page(FormView view) {
        this.view = view;
    }

    public FormView view() {
        return view;
    }

    public IDataModel model() {
        return view.getModel();
    }

    public Object get(String key) {
        return view.getModel().getValue(key);
    }

    public Object get(String key, int row) {
        return view.getModel().getValue(key, row);
    }

    /** The value as text: a basedata's name, a multilingual text's value. */
    public String text(String key) {
        String label = view.getText(key);
        if (label != null) {
            return label;
        }
        Object v = get(key);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) v).getString("name");
        }
        return v == null ? null : v.toString();
    }

    /** An entry cell as shown: a basedata value through its field's binding text. */
    public String text(String key, int row) {
        Object v = get(key, row);
        if (v instanceof kd.bos.dataentity.entity.DynamicObject && view.getControl(key) instanceof BasedataEdit) {
            return ((BasedataEdit) view.getControl(key)).bindingText((kd.bos.dataentity.entity.DynamicObject) v);
        }
        return v == null ? null : v.toString();
    }

    public Page set(String key, Object value) {
        view.getModel().setValue(key, value);
        return this;
    }

    public Page set(String key, Object value, int row) {
        view.getModel().setValue(key, value, row);
        return this;
    }

    /** Selects rows of an entry grid (the first becomes the current row). */
    public Page selectRows(String entryKey, int... rows) {
        EntryGrid grid = view.getControl(entryKey);
        grid.selectRows(rows);
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(entryKey, rows[0]);
        }
        return this;
    }

    public Page clickRow(String entryKey, int row) {
        EntryGrid grid = view.getControl(entryKey);
        grid.fireRowClick(row);
        return this;
    }

    public Page clickCardRow(String cardKey, int row) {
        return clickRow(cardKey, row);
    }

    public Page selectListRows(Object... pks) {
        view.selectListRows(pks);
        return this;
    }

    public Page selectReportRows(int... rows) {
        ReportList list = view.getControl("reportlistap");
        list.getEntryState().setSelectedRows(rows);
        return this;
    }

    public Page clickItem(String itemKey) {
        view.clickItem(itemKey);
        return this;
    }

    public Page click(String key) {
        view.click(key);
        return this;
    }

    /** A hyperlink: on a list the row with this pk, on a report the row with this index. */
    public Page clickLink(String fieldName, Object pkOrRow) {
        if (view.isReport()) {
            ReportList list = view.getControl("reportlistap");
            list.fireHyperLinkClick(fieldName, (Integer) pkOrRow);
        } else {
            view.clickListLink(fieldName, pkOrRow);
        }
        return this;
    }

    public Page clickTreeNode(String nodeId) {
        view.clickTreeNode(nodeId);
        return this;
    }

    public Page selectTab(String tabKey, String pageKey) {
        Tab tab = view.getControl(tabKey);
        tab.fireTabSelected(pageKey);
        return this;
    }

    public Page customEvent(String key, String eventName, String eventArgs) {
        view.customEvent(key, eventName, eventArgs);
        return this;
    }

    public Page invoke(String operateKey) {
        view.invokeOperation(operateKey);
        return this;
    }

    /** Opens the field's picker (BasedataEdit.click); null when a listener cancelled it. */
    public Picker pick(String fieldKey) {
        BasedataEdit edit = view.getControl(fieldKey);
        edit.click();
        return view.getPicker();
    }

    public String confirmText() {
        return view.getPendingConfirm();
    }

    public Page answer(MessageBoxResult result) {
        view.answerConfirm(result);
        return this;
    }

    public Page close() {
        view.close();
        return this;
    }

    public boolean isClosed() {
        return view.isClosed();
    }

    public List<String> notifications() {
        return view.getNotifications();
    }

    public String lastNotification() {
        List<String> n = view.getNotifications();
        return n.isEmpty() ? null : n.get(n.size() - 1);
    }

    public boolean visible(String key) {
        return view.isVisible(key);
    }

    public boolean enabled(String key) {
        return view.isEnabled(key);
    }

    public boolean enabled(String key, int row) {
        return view.isEnabled(key, row);
    }

    public boolean required(String key) {
        return view.isMustInput(key);
    }

    public String title() {
        return view.getTitle();
    }

    public Page parent() {
        return view.getParentView() == null ? null : new Page((FormView) view.getParentView());
    }

    /** The open form of this id whose parent is this page, newest first; null if none. */
    public Page child(String formId) {
        List<FormView> pages = FormView.pages();
        for (int i = pages.size() - 1; i >= 0; i--) {
            FormView p = pages.get(i);
            if (p.getParentView() == view && p.getFormId().equals(formId)) {
                return new Page(p);
            }
        }
        return null;
    }

    public List<Object[]> clientActions() {
        return view.getClientActions();
    }

    /** The rows a list or report shows: column key -> shown value (and "id"). */
    public List<Map<String, Object>> listRows() {
        return new ArrayList<>(view.getShownRows());
    }
}
