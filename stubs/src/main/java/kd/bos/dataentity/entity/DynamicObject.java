/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.dataentity.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

/** Map-based data object typed by its entity metadata; basedata set by id is resolved from the store on read. */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object o : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if (p.isCollection()) {
                values.put(p.getName(), new DynamicObjectCollection(p.getItemType(), this));
            } else if (p.getDefaultValue() != null) {
                set(p.getName(), p.getDefaultValue());
            } else if ("checkbox".equals(p.getType())) {
                values.put(p.getName(), Boolean.FALSE);
            } else if ("localetext".equals(p.getType())) {
                values.put(p.getName(), new LocaleString());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            Object v = values.get(p.getName());
            if (p.isBasedata() && v != null && !(v instanceof DynamicObject)) {
                v = resolve(p.getRefEntity(), v);
                values.put(p.getName(), v);
            } else if (p.isCollection() && v == null) {
                v = new DynamicObjectCollection(p.getItemType(), this);
                values.put(p.getName(), v);
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(rest);
            }
            return null;
        }
        if (name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && ref.isBasedata()) {
                Object v = values.get(ref.getName());
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : (v == null ? 0L : toLong(v));
            }
        }
        return null;
    }

    private static Object resolve(String entity, Object id) {
        Long pk = toLong(id);
        if (pk == 0L) {
            return null;
        }
        return DataStore.loadOrEmpty(entity, pk);
    }

    /** Long conversion of ids given as Long, Integer, String or DynamicObject. */
    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("property " + name + " not in " + type.getName());
        }
        values.put(p.getName(), convert(p, value));
    }

    private Object convert(DynamicProperty p, Object value) {
        if (value == null) {
            return p.isCollection() ? new DynamicObjectCollection(p.getItemType(), this) : null;
        }
        switch (p.getType()) {
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = toLong(value);
                return id == 0L ? null : id;
            case "localetext":
                return value instanceof LocaleString ? value : new LocaleString(value.toString());
            case "checkbox":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : (value.toString().isEmpty() ? null : Integer.valueOf(value.toString()));
            case "long":
                return toLong(value);
            case "decimal":
                return value instanceof BigDecimal ? value : (value.toString().isEmpty() ? null : new BigDecimal(value.toString()));
            case "combo":
            case "text":
                return value instanceof String ? value : value.toString();
            case "entry":
            case "mulbasedata":
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), this);
                Object[] items = value instanceof Object[] ? (Object[]) value : ((java.util.Collection<?>) value).toArray();
                for (Object item : items) {
                    if (item instanceof DynamicObject && ((DynamicObject) item).type == p.getItemType()) {
                        rows.add((DynamicObject) item);
                    } else if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                        rows.addNew().set("fbasedataid", ((DynamicObject) item).get("fbasedataid"));
                    } else {
                        rows.addNew().set("fbasedataid", item);
                    }
                }
                return rows;
            default:
                return value;
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** An empty decimal field reads as null, so callers can tell it from 0. */
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }

    /** A deep copy; basedata values become ids when flatten is set. */
    public DynamicObject copy(boolean flatten) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ObjectOutputStream os = new ObjectOutputStream(out)) {
                os.writeObject(this);
            }
            DynamicObject c;
            try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray()))) {
                c = (DynamicObject) is.readObject();
            }
            if (flatten) {
                c.flatten();
            }
            return c;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void flatten() {
        for (Object o : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            Object v = values.get(p.getName());
            if (p.isBasedata() && v instanceof DynamicObject) {
                Object pk = ((DynamicObject) v).getPkValue();
                values.put(p.getName(), pk == null ? null : toLong(pk));
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    row.flatten();
                }
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (Object v : values.values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    row.parent = this;
                }
            }
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
