/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Reads a list's rows from the store with the list's filters and order. */
public class ListDataProvider {
    private String entity;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    public void setContext(String entity, List<QFilter> filters, String orderBy) {
        this.entity = entity;
        this.filters = filters.toArray(new QFilter[0]);
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = DataStore.query(entity, filters, orderBy);
        int to = Math.min(all.size(), start + limit);
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null,
                start >= to ? List.of() : all.subList(start, to));
    }
}
