/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public IListColumn getListColumn(String key) {
        for (IListColumn c : listColumns) {
            if (c.getListFieldKey().equals(key)) {
                return c;
            }
        }
        return null;
    }
}
