/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/** A basedata field: click() fires beforeF7Select and opens a picker of the referenced entity's rows. */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<BasedataEditListener> basedataEditListeners = new ArrayList<>();
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addBasedataEditListener(BasedataEditListener listener) {
        basedataEditListeners.add(listener);
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public String getRefEntity() {
        return ((DynamicProperty) getModel().getProperty(getKey())).getRefEntity();
    }

    public boolean isMultiSelect() {
        return "mulbasedata".equals(((DynamicProperty) getModel().getProperty(getKey())).getType());
    }

    public void click() {
        FormView view = (FormView) getView();
        // an entry field is picked for its entry's current row
        int row = -1;
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(getRefEntity());
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, parameter, row);
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(e);
            if (e.isCancel()) {
                return;
            }
        }
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.addAll(parameter.getListFilterParameter().getQFilters());
        if (qFilter != null) {
            filters.add(qFilter);
        }
        view.openPicker(this, parameter.getBillFormId(), filters, row);
    }

    /** The text shown for a bound value: the display property a listener chose, else the name. */
    public String bindingText(DynamicObject value) {
        if (value == null) {
            return null;
        }
        AfterBindingDataEvent e = new AfterBindingDataEvent(this, value);
        basedataEditListeners.forEach(l -> l.afterBindingData(e));
        String prop = e.getDisplayProp() == null ? "name" : e.getDisplayProp();
        if (!value.containsProperty(prop.split(",")[0])) {
            return prop;
        }
        StringBuilder text = new StringBuilder();
        for (String p : prop.split(",")) {
            Object v = value.containsProperty(p) ? value.getString(p) : null;
            if (v != null) {
                text.append(text.length() > 0 ? " " : "").append(v);
            }
        }
        return text.toString();
    }
}
