/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class ListColumnCompareTypesSetEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String listFieldKey;
    private final List<ComboItem> comboItems;

    public ListColumnCompareTypesSetEvent(Object source, String listFieldKey, List<ComboItem> comboItems) {
        super(source);
        this.listFieldKey = listFieldKey;
        this.comboItems = comboItems;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
