/* Stand-in for the host platform's database: an in-memory store per entity, seeded from metadata/data/<entity>.json. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Keeps one row map per entity, filled from that entity's JSON seed the first time any method
 * touches the entity and emptied only by reset. Load and query return copy results rather than the
 * stored rows themselves. Before storing, save gives a fresh id to the object and to each
 * collection row whose key is zero, and numbers seq fields in each collection from 1 in row order.
 */
public final class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private DataStore() {
    }

    public static void reset() {
        TABLES.clear();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, DataStore::seed);
    }

    private static Map<Long, DynamicObject> seed(String entity) {
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        JSONObject json = EntityMetadataCache.readJson("metadata/data/" + entity + ".json");
        if (json != null) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            for (Object o : json.getJSONArray("rows")) {
                DynamicObject obj = fromJson(type, (JSONObject) o);
                rows.put((Long) obj.getPkValue(), obj);
            }
        }
        return rows;
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p != null && "entry".equals(p.getType())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object r : (JSONArray) v) {
                    rows.add(fromJson(p.getItemType(), (JSONObject) r));
                }
            } else if (p != null && "mulbasedata".equals(p.getType())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object id : (JSONArray) v) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else if (p != null && "date".equals(p.getType()) && v != null) {
                obj.set(p.getName(), v instanceof Number ? new Date(((Number) v).longValue()) : java.sql.Date.valueOf(v.toString()));
            } else {
                obj.set(e.getKey(), v);
            }
        }
        assignIds(obj);
        return obj;
    }

    public static DynamicObject load(String entity, Object pk) {
        DynamicObject o = table(entity).get(DynamicObject.toLong(pk));
        return o == null ? null : o.copy(false);
    }

    public static DynamicObject loadOrEmpty(String entity, long pk) {
        DynamicObject o = load(entity, pk);
        if (o == null) {
            o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            o.set("id", pk);
        }
        return o;
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(table(entity).values())) {
            if (QFilter.matches(row, filters)) {
                result.add(row.copy(false));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(comparator(orderBy));
        }
        return result;
    }

    public static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.get(field), b.get(field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        return cmp;
    }

    public static Object save(DynamicObject obj) {
        assignIds(obj);
        DynamicObject stored = obj.copy(true);
        table(obj.getDynamicObjectType().getName()).put((Long) stored.getPkValue(), stored);
        return obj.getPkValue();
    }

    public static boolean delete(String entity, Object pk) {
        return table(entity).remove(DynamicObject.toLong(pk)) != null;
    }

    private static void assignIds(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", ID.genLongId());
        }
        for (Object o : obj.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if (p.isCollection()) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                    assignIds(row);
                }
            }
        }
    }
}
