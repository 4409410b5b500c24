/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.list;

import java.util.Map;

/** A list column backed by the column map the list control shows. */
public class ListColumn implements IListColumn {
    private final Map<String, Object> map;

    public ListColumn(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public String getListFieldKey() {
        return (String) map.get("listFieldKey");
    }

    @Override
    public void setFixed(boolean fixed) {
        map.put("fixed", fixed);
    }
}
